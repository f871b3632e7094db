/*
 * Runs one contact job on a scheduled task: importing contact files, importing from the platform
 * phone store, exporting to CSV or vCard, saving contacts to the phone store, or synchronizing the
 * contact cache. A static factory picks the job by passing a kind byte to the constructor, and
 * execute dispatches on that kind to one private worker. Both import paths share the same pattern:
 * they filter each contact, merge duplicates by lower-cased name into two pending tables, and hand
 * those tables to flushBatch every five contacts and once more at the end. Workers report progress
 * and outcomes through notifyObject and notifyString, and they check isFinished between contacts
 * so the job can stop early.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Imports and exports vCards and internal contacts.
 */
public class ContactTask extends Task
{
    /**
     * Contact cache used for name lookups, room checks and replacing existing contacts; checkStore
     * fetches it again if it is null.
     */
    ContactCache store;
    boolean enabled = true;
    boolean cancelled = false;
    boolean flagged = false;

    /**
     * Supplies the normalized form of each phone-store name; importFromPhone resets it after its
     * loop.
     */
    NameMatcher converter = NameMatcher.getInstance();
    /**
     * Contacts to save or export; set only by forSave and forExport.
     */
    Attribute[] contacts;
    /**
     * Export format selector: 2 selects CSV and any other value selects vCard.
     */
    int mode3;
    String target;
    /**
     * File paths to import; importFiles casts each element to String.
     */
    Vector items;

    /**
     * Scratch vector reused by prepareContact, so that method must not run twice at the same time
     * on one task.
     */
    private Vector tmpList;
    /**
     * Buffer reused by stripInvalidChars; it is reset before and after each use.
     */
    private StringBuffer buffer;

    protected ContactTask(TaskRunner scheduler, byte kind)
    {
        super(scheduler, kind);
        this.store = ContactCache.getInstance();
    }

    /**
     * Builds import work item.
     */
    public static ContactTask forImport(Vector items)
    {
        // Kind 3 makes execute call importFiles on these items.
        ContactTask task = new ContactTask(TaskRunner.getInstance(), (byte) 3);
        task.items = items;
        return task;
    }

    /**
     * Builds save work item.
     */
    public static ContactTask forSave(Attribute[] contacts)
    {
        ContactTask task = new ContactTask(TaskRunner.getInstance(), (byte) 1);
        task.contacts = contacts;
        return task;
    }

    /**
     * Builds export work item.
     */
    public static ContactTask forExport(Attribute[] contacts, int mode3, String target)
    {
        // target is a directory-like prefix for CSV, since exportCsv appends the mail id and
        // ".csv", but it goes to writeVCard unchanged.
        ContactTask task = new ContactTask(TaskRunner.getInstance(), (byte) 2);
        task.contacts = contacts;
        task.mode3 = mode3;
        task.target = target;
        return task;
    }

    /**
     * Builds phone import work item.
     */
    public static ContactTask forPhoneImport()
    {
        // Kind 4 needs no input, because importFromPhone reads everything from ContactStore.
        return new ContactTask(TaskRunner.getInstance(), (byte) 4);
    }

    /**
     * Builds synchronization worker instance.
     */
    public static ContactTask forCheck()
    {
        return new ContactTask(TaskRunner.getInstance(), (byte) 5);
    }

    /**
     * Runs the work selected by the task kind.
     */
    public byte execute()
    {
        // The cases match the kind bytes 1 to 5 passed by the factory methods; any other value
        // does nothing.
        switch (this.mode)
        {
            case 1:
                this.saveContacts();
                break;
            case 2:
                // Only mode3 == 2 takes the CSV path, so 0, 1 or 3 all produce vCards.
                if (this.mode3 == 2)
                {
                    this.exportCsv(this.contacts, this.target);
                    break;
                }
                this.exportVcard(this.contacts, this.target);
                break;
            case 3:
                this.importFiles(this.items);
                break;
            case 4:
                // A SecurityException from the phone store is reported with 5213, the same code
                // importFromPhone sends when the lists cannot be opened.
                try
                {
                    this.importFromPhone();
                    break;
                }
                catch (SecurityException ex)
                {
                    this.notifyString(5213, null);
                    break;
                }
            case 5:
                this.checkStore();
                break;
        }
        // Always 0; success or failure is reported only through notifications.
        return 0;
    }

    /**
     * Synchronizes the contact store.
     */
    private void checkStore()
    {
        if (this.store == null)
        {
            this.store = ContactCache.getInstance();
        }
        try
        {
            // A result of 0 is reported through notifyObject with 5210; any other result or a
            // SecurityException is reported through notifyString with 5211.
            if (this.store.synchronize() == 0)
            {
                this.notifyObject(5210, null);
            }
            else
            {
                this.notifyString(5211, null);
            }
        }
        catch (SecurityException ex)
        {
            this.notifyString(5211, null);
        }
    }

    /**
     * Imports contacts from the platform phone store.
     */
    private void importFromPhone()
    {
        // slot counts the store places requested in the current batch, starting at 1, and is
        // passed to hasRoom; batchCount counts contacts pending in the two tables; totalCount adds
        // up the flushed batches for the final report.
        int slot = 1;
        int batchCount = 0;
        int totalCount = 0;
        Hashtable newByName = new Hashtable();
        Hashtable existingByName = new Hashtable();
        boolean roomFull = false;

        ContactStore contactStore = ContactStore.getInstance();
        // Only a 0 from openLists proceeds; otherwise control falls to the 5213 notification at
        // the end.
        if (contactStore.openLists() == 0)
        {
            Enumeration entries = contactStore.listItems();
            if (entries == null)
            {
                this.notifyString(5213, null);
                return;
            }

            // The totalItems > 0 condition also keeps the percentage division below from dividing
            // by zero.
            int totalItems = contactStore.countItems();
            int processed = 0;
            while (totalItems > 0 && entries.hasMoreElements())
            {
                ContactData entry = (ContactData) entries.nextElement();
                // isValidEntry also removes bad emails and phones from the entry, so the vectors
                // read next hold only the survivors.
                if (!this.isValidEntry(entry))
                {
                    processed++;
                    continue;
                }

                Vector emails = entry.emails;
                Vector phones = entry.phones;
                Attribute attribute = new Attribute();
                // Phone numbers are stored as the attribute's names with byte 0 and emails as its
                // values; prepareContact and saveContacts use the same mapping.
                if (phones != null)
                {
                    for (int idx = 0; idx < phones.size(); idx++)
                    {
                        attribute.addName((String) phones.elementAt(idx), (byte) 0);
                    }
                }

                if (emails != null)
                {
                    for (int idx = 0; idx < emails.size(); idx++)
                    {
                        attribute.addValue((String) emails.elementAt(idx));
                    }
                }

                String name = entry.name.trim();
                // On the emulator, disallowed characters are stripped from the name, and an entry
                // left with an empty name is skipped.
                if (PlatformFlags.isEmulator())
                {
                    name = this.stripInvalidChars(name);
                    if (name.length() == 0)
                    {
                        processed++;
                        continue;
                    }
                }

                // The display name and its normalized form are set together, and start and type
                // are then reset for an entry that is not yet stored.
                attribute.setNameAndValue(name, this.converter.normalize(name));
                attribute.start = -1L;
                attribute.type = 1;

                // The cache lookup uses the name as given, while the merge key is trimmed and
                // lower-cased, so "Ann " and "ann" share one pending entry.
                Attribute existing = this.store.getByName(attribute.getName());
                String key = attribute.getName().trim().toLowerCase();
                // A name already in the cache is merged into a clone of the cached contact, so the
                // cached object itself is not modified here.
                if (existing != null)
                {
                    if (existingByName.containsKey(key))
                    {
                        Attribute match = (Attribute) existingByName.get(key);
                        MessageManager.getInstance().copyMessageData(match, attribute);
                        batchCount++;
                    }
                    else
                    {
                        Attribute match = MessageManager.getInstance().cloneMessage(existing);
                        // A cached contact of type 2 is converted to type 1 with start -1, which
                        // takes one more slot; other types are merged without using a slot.
                        if (match.type == 2)
                        {
                            if (this.store.hasRoom(slot, 1))
                            {
                                roomFull = true;
                            }
                            else
                            {
                                match.type = 1;
                                match.start = -1L;
                                MessageManager.getInstance().copyMessageData(match, attribute);
                                existingByName.put(key, match);
                                slot++;
                                batchCount++;
                            }
                        }
                        else
                        {
                            MessageManager.getInstance().copyMessageData(match, attribute);
                            existingByName.put(key, match);
                            batchCount++;
                        }
                    }
                }
                else if (newByName.containsKey(key))
                {
                    Attribute match = (Attribute) newByName.get(key);
                    MessageManager.getInstance().copyMessageData(match, attribute);
                    batchCount++;
                }
                else if (this.store.hasRoom(slot, 1))
                {
                    roomFull = true;
                }
                else
                {
                    newByName.put(key, attribute);
                    slot++;
                    batchCount++;
                }

                processed++;
                // Example: after 3 of 12 entries, percent is 25. Skipped invalid entries advance
                // processed but send no progress event.
                int percent = (processed * 100) / totalItems;
                this.notifyObject(5220, new Integer(percent));
                // Every fifth merged contact triggers a flush, after which both tables, batchCount
                // and slot start again from empty, 0 and 1.
                if (batchCount == 5)
                {
                    this.flushBatch(existingByName, newByName);
                    existingByName.clear();
                    newByName.clear();
                    totalCount += batchCount;
                    batchCount = 0;
                    slot = 1;
                }

                // The check sits after the flush so that a stop request leaves at most four
                // contacts pending for the final flush below.
                if (this.isFinished())
                {
                    break;
                }

                // Sleeps 10 ms per contact, so 100 contacts add at least one second; an
                // interruption is only printed.
                try
                {
                    Thread.sleep(10L);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Flushes the remainder, even after a stop request, before the lists are closed.
            if (batchCount > 0)
            {
                this.flushBatch(existingByName, newByName);
                existingByName.clear();
                newByName.clear();
                totalCount += batchCount;
            }

            this.converter.reset();
            ContactStore.getInstance().closeLists();
            // A stopped import sends no completion notification.
            if (this.isFinished())
            {
                return;
            }

            if (roomFull)
            {
                this.notifyObject(5221, new Integer(totalCount));
                return;
            }

            this.notifyObject(5212, null);
            return;
        }

        this.notifyString(5213, null);
    }

    /**
     * Rejects names that are blank or longer than 25 characters after trimming. It then prunes the
     * entry's emails and phones in place and accepts the entry only if at least one of either
     * remains.
     */
    private boolean isValidEntry(ContactData entry)
    {
        if (entry.name == null || entry.name.trim().length() == 0)
        {
            return false;
        }

        if (entry.name != null && entry.name.trim().length() > 25)
        {
            return false;
        }

        if (entry.emails != null && entry.emails.size() > 0)
        {
            // Walks backwards so removeElementAt does not shift elements that have not yet been
            // visited.
            for (int idx = entry.emails.size() - 1; idx >= 0; idx--)
            {
                String value = (String) entry.emails.elementAt(idx);
                if (value.length() > 63)
                {
                    entry.emails.removeElementAt(idx);
                }
                else if (!ContactUtil.isEmailAddress(value))
                {
                    entry.emails.removeElementAt(idx);
                }
            }
        }

        if (entry.phones != null && entry.phones.size() > 0)
        {
            for (int idx = entry.phones.size() - 1; idx >= 0; idx--)
            {
                String value = (String) entry.phones.elementAt(idx);
                if (ContactUtil.classifyContact(value) == -1)
                {
                    entry.phones.removeElementAt(idx);
                }
                else if (value.indexOf(124) != -1 || value.indexOf(35) != -1)
                {
                    entry.phones.removeElementAt(idx);
                }
            }
        }

        if (entry.emails != null && entry.emails.size() > 0)
        {
            return true;
        }

        if (entry.phones != null && entry.phones.size() > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Imports each path in order and feeds every parsed contact through the same merge-and-batch
     * logic as the phone import. A file that throws IOException is logged and skipped. A null list
     * returns without any notification.
     */
    private void importFiles(Vector files)
    {
        if (files == null)
        {
            return;
        }

        Hashtable existingByName = new Hashtable();
        Hashtable newByName = new Hashtable();
        int slot = 1;
        int batchCount = 0;
        int totalCount = 0;
        boolean roomFull = false;
        // One parser and one result vector serve all files; parsed is emptied by the inner loop
        // before the next file is read.
        ContactFormat format = ContactFormat.create();
        Vector parsed = new Vector();
        for (int fileIndex = 0; fileIndex < files.size(); fileIndex++)
        {
            if (this.isFinished())
            {
                return;
            }

            // Base percentage for this file: with 4 files, file index 2 starts at 50.
            int percent = (fileIndex * 100) / files.size();
            String path = (String) files.elementAt(fileIndex);
            try
            {
                format.readContacts(path, parsed);
                int parsedCount = parsed.size();
                int parsedIndex = 0;
                // Contacts are taken from the front and removed, so parsed is empty when the loop
                // ends, even when prepareContact rejects a contact.
                while (!parsed.isEmpty())
                {
                    Attribute attribute = (Attribute) parsed.firstElement();
                    parsed.removeElementAt(0);

                    // prepareContact cleans the attribute in place; rejected contacts are dropped
                    // without a progress event.
                    if (!this.prepareContact(attribute))
                    {
                        continue;
                    }

                    Attribute existing = this.store.getByName(attribute.getName());
                    String key = attribute.getName().trim().toLowerCase();
                    if (existing != null)
                    {
                        if (existingByName.containsKey(key))
                        {
                            Attribute match = (Attribute) existingByName.get(key);
                            MessageManager.getInstance().copyMessageData(match, attribute);
                            batchCount++;
                        }
                        else
                        {
                            Attribute match = MessageManager.getInstance().cloneMessage(existing);
                            if (match.type == 2)
                            {
                                if (this.store.hasRoom(slot, 1))
                                {
                                    roomFull = true;
                                }
                                else
                                {
                                    match.type = 1;
                                    match.start = -1L;
                                    MessageManager.getInstance().copyMessageData(match, attribute);
                                    existingByName.put(key, match);
                                    slot++;
                                    batchCount++;
                                }
                            }
                            else
                            {
                                MessageManager.getInstance().copyMessageData(match, attribute);
                                existingByName.put(key, match);
                                batchCount++;
                            }
                        }
                    }
                    else if (newByName.containsKey(key))
                    {
                        Attribute match = (Attribute) newByName.get(key);
                        MessageManager.getInstance().copyMessageData(match, attribute);
                        batchCount++;
                    }
                    else if (this.store.hasRoom(slot, 1))
                    {
                        roomFull = true;
                    }
                    else
                    {
                        newByName.put(key, attribute);
                        slot++;
                        batchCount++;
                    }

                    parsedIndex++;
                    // Example: with 2 files and 4 contacts in the second file, the progress after
                    // the fourth contact is 50 + 400 / 8 = 100.
                    int progress = percent + (((parsedIndex * 100) / (parsedCount * files.size())));
                    this.notifyObject(5220, new Integer(progress));
                    if (batchCount >= 5)
                    {
                        this.flushBatch(existingByName, newByName);
                        existingByName.clear();
                        newByName.clear();
                        totalCount += batchCount;
                        batchCount = 0;
                        slot = 1;
                    }

                    try
                    {
                        Thread.sleep(10L);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    // Returns at once, without the final flush, the parser release or a completion
                    // notification.
                    if (this.isFinished())
                    {
                        return;
                    }
                }

                if (this.isFinished())
                {
                    return;
                }
            }
            catch (IOException ex)
            {
                Log.write("ContactMgr:importContactFile()", 0);
                ex.printStackTrace();
            }
        }

        if (batchCount > 0)
        {
            this.flushBatch(existingByName, newByName);
            existingByName.clear();
            newByName.clear();
            totalCount += batchCount;
        }

        format.release();
        format = null;
        if (this.isFinished())
        {
            return;
        }

        // 5225 reports that some contacts were skipped by the room check, and 5224 reports a full
        // import; both carry the merged count.
        if (roomFull)
        {
            this.notifyObject(5225, new Integer(totalCount));
        }
        else
        {
            this.notifyObject(5224, new Integer(totalCount));
        }
    }

    /**
     * Writes one batch. Merged existing contacts go to the cache's replaceContacts, and new ones
     * go to MessageManager.updateMessageStates. A 0 result fires 5217 or 5216 for each contact.
     * The two tables are copied into one reused vector, in Hashtable enumeration order, which is
     * unspecified.
     */
    private void flushBatch(Hashtable existingByName, Hashtable newByName)
    {
        Vector batch = new Vector();
        Enumeration values = existingByName.elements();
        while (values.hasMoreElements())
        {
            batch.addElement(values.nextElement());
        }

        if (this.store.replaceContacts(batch) == 0)
        {
            for (int idx = 0; idx < batch.size(); idx++)
            {
                // The event carries the cache's own copy, found by the batch item's position,
                // rather than the clone that was submitted.
                Attribute contact = this.store.getByLocalId(((Attribute) batch.elementAt(idx)).getPosition());
                MessageManager.getInstance().fireEvent(5217, contact);
            }
        }

        batch.removeAllElements();
        Enumeration moreValues = newByName.elements();
        while (moreValues.hasMoreElements())
        {
            batch.addElement(moreValues.nextElement());
        }

        // New contacts are written only after the existing ones, whatever the first call returned.
        if (MessageManager.getInstance().updateMessageStates(batch) == 0)
        {
            for (int idx = 0; idx < batch.size(); idx++)
            {
                MessageManager.getInstance().fireEvent(5216, (Attribute) batch.elementAt(idx));
            }
        }

        batch.removeAllElements();
    }

    /**
     * Applies the phone-import rules to an attribute read from a file, rewriting its values and
     * names in place. Unlike isValidEntry it does not trim the name, so leading or trailing spaces
     * count toward the 25-character limit.
     */
    private boolean prepareContact(Attribute attribute)
    {
        if (this.tmpList == null)
        {
            this.tmpList = new Vector();
        }
        else
        {
            this.tmpList.removeAllElements();
        }

        if (attribute.getName() == null)
        {
            return false;
        }

        // On the emulator the cleaned name replaces the stored name directly.
        if (PlatformFlags.isEmulator())
        {
            String cleaned = this.stripInvalidChars(attribute.getName());
            if (cleaned.length() == 0)
            {
                return false;
            }
            attribute.name = cleaned;
        }

        if (attribute.getName() == null || attribute.getName().length() == 0)
        {
            return false;
        }

        if (attribute.getName() != null && attribute.getName().length() > 25)
        {
            return false;
        }

        // Values are moved out and cleared, then only emails of at most 63 characters that pass
        // isEmailAddress are added back.
        attribute.addValuesTo(this.tmpList);
        attribute.clearValues();
        if (this.tmpList.size() > 0)
        {
            for (int idx = 0; idx < this.tmpList.size(); idx++)
            {
                String value = (String) this.tmpList.elementAt(idx);
                if (value.length() <= 63 && ContactUtil.isEmailAddress(value))
                {
                    attribute.addValue(value);
                }
            }
        }

        this.tmpList.removeAllElements();
        // Names, which hold phone numbers, are rebuilt the same way, keeping those that
        // classifyContact accepts and that contain neither '|' nor '#'.
        attribute.addNamesTo(this.tmpList);
        attribute.clearNames();
        if (this.tmpList.size() > 0)
        {
            for (int idx = 0; idx < this.tmpList.size(); idx++)
            {
                String value = (String) this.tmpList.elementAt(idx);
                if (ContactUtil.classifyContact(value) != -1)
                {
                    if (value.indexOf(124) == -1 && value.indexOf(35) == -1)
                    {
                        attribute.addName(value, (byte) 0);
                    }
                }
            }
        }

        // A contact survives only if at least one phone or one email remains.
        if (attribute.getNameCount() <= 0 && attribute.getValueCount() <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Gathers every contact's values, names and display name into three parallel vectors and
     * writes them as one CSV file. Nothing is written and nothing is reported when there are no
     * contacts or the path is blank.
     */
    private void exportCsv(Attribute[] contacts, String path)
    {
        if (contacts != null && contacts.length > 0 && path.trim().length() > 0)
        {
            Vector valueRows = new Vector();
            Vector nameRows = new Vector();
            Vector contactNames = new Vector();
            Vector scratch = new Vector();
            for (int idx = 0; idx < contacts.length; idx++)
            {
                if (this.isFinished())
                {
                    break;
                }
                Attribute contact = contacts[idx];
                scratch.removeAllElements();
                contact.addValuesTo(scratch);
                String[] valueArray = new String[scratch.size()];
                scratch.copyInto(valueArray);
                valueRows.addElement(valueArray);
                scratch.removeAllElements();

                contact.addNamesTo(scratch);
                String[] nameArray = new String[scratch.size()];
                scratch.copyInto(nameArray);
                nameRows.addElement(nameArray);
                contactNames.addElement(contact.getName());
                scratch.removeAllElements();

                // Reported before the write, so 4 contacts give 0, 25, 50 and 75, never 100.
                int percent = (100 * idx) / contacts.length;
                this.notifyObject(5219, new Integer(percent));
            }

            ContactFormat format = ContactFormat.create();
            // The file name is the given path plus the active store's mail id plus ".csv".
            format.writeCsv(valueRows, nameRows, contactNames, path + SettingsStore.activeStore.mailId + ".csv");
            format.release();
            format = null;
            // The count is the full array length even if a stop request ended the loop early.
            this.notifyObject(5214, new Integer(contacts.length));
        }
    }

    /**
     * Writes each contact separately through writeVCard with the same param, reusing the two
     * vectors for every contact.
     */
    private void exportVcard(Attribute[] contacts, String param)
    {
        if (contacts != null && contacts.length > 0 && param.trim().length() > 0)
        {
            Vector values = new Vector();
            Vector namesList = new Vector();
            ContactFormat format = ContactFormat.create();
            int idx = 0;
            while (idx < contacts.length)
            {
                if (this.isFinished())
                {
                    break;
                }
                Attribute contact = contacts[idx];

                values.removeAllElements();
                namesList.removeAllElements();
                contact.addValuesTo(values);
                contact.addNamesTo(namesList);
                // A -1 result from writeVCard leaves the loop unaffected.
                if (format.writeVCard(values, namesList, contact.getName(), param) == -1)
                {
                }

                int percent = (100 * idx) / contacts.length;
                this.notifyObject(5219, new Integer(percent));
                ++idx;
            }

            format.release();
            format = null;
        }
        // This notification sits outside the guard, so it is sent even when the guard skipped the
        // export.
        this.notifyObject(5214, new Integer(contacts.length));
    }

    /**
     * Writes each contact into the platform phone store as a new ContactData, with names as phones
     * and values as emails. A failure to open the lists, a rejected save or an exception is
     * reported with 5215. The lists are closed afterwards in every case that opened them.
     */
    private void saveContacts()
    {
        if (this.contacts == null || this.contacts.length < 0)
        {
            return;
        }

        ContactStore contactStore = ContactStore.getInstance();
        if (contactStore.openLists() != 0)
        {
            this.notifyString(5215, null);
            return;
        }

        // The same two vectors are assigned to every entry and cleared for the next contact, so
        // each save must use their contents before the next iteration.
        Vector names = new Vector();
        Vector values = new Vector();
        try
        {
            for (int idx = 0; idx < this.contacts.length; idx++)
            {
                if (this.isFinished())
                {
                    break;
                }
                Attribute attribute = this.contacts[idx];
                ContactData entry = new ContactData(contactStore);
                entry.name = attribute.getName();

                values.removeAllElements();
                names.removeAllElements();
                attribute.addValuesTo(values);
                attribute.addNamesTo(names);
                entry.phones = names;
                entry.emails = values;

                // A rejected save stops the loop, but control still reaches the 5214 notification
                // after it.
                if (!ContactStore.getInstance().saveContacts(entry))
                {
                    this.notifyString(5215, null);
                    break;
                }

                // Counts from 1, so the last contact reports 100: with 4 contacts the reports are
                // 25, 50, 75 and 100.
                int progress = ((idx + 1) * 100) / this.contacts.length;
                this.notifyObject(5219, new Integer(progress));

                try
                {
                    Thread.sleep(10L);
                }
                catch (Exception ex)
                {
                }
            }
            this.notifyObject(5214, new Integer(this.contacts.length));
        }
        catch (Exception ex)
        {
            this.notifyString(5215, null);
        }

        // Reached after both normal completion and a caught exception, so the lists opened above
        // are closed either way.
        contactStore.closeLists();
        contactStore = null;
    }

    /**
     * The callbacks ignore every event; the two returning handlers always return 0.
     */
    public void handleEvent(int event, Object arg)
    {
    }

    public byte handleStringEvent(int event, String value)
    {
        return 0;
    }

    public byte handleObjectEvent(int event, Object value)
    {
        return 0;
    }

    /**
     * Keeps only the characters that AddressUtil.isAllowedChar accepts, in their original order. A
     * name with no allowed characters becomes the empty string, which both callers treat as a
     * reason to skip the contact.
     */
    private String stripInvalidChars(String value)
    {
        if (this.buffer == null)
        {
            this.buffer = new StringBuffer();
        }
        else
        {
            this.buffer.setLength(0);
        }

        char[] chars = value.toCharArray();
        for (int idx = 0; idx < chars.length; idx++)
        {
            if (AddressUtil.isAllowedChar(chars[idx]))
            {
                this.buffer.append(chars[idx]);
            }
        }

        // The buffer is cleared after toString so that the next call starts empty.
        String result = this.buffer.toString();
        this.buffer.setLength(0);
        return result;
    }
}
