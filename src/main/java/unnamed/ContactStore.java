/*
 * Bridges the app's contact data and the device's PIM contact lists. openLists must run first: it
 * fills the shared lists array, which every other method reads. saveContacts writes new contacts
 * into the first list, spreading a ContactData's e-mails and phones over as many contacts as each
 * list's per-field limits require. countItems and listItems read across all lists, and the static
 * helpers expose the private readers (display name, e-mails, phones) to other code in the package.
 * A SecurityException from the PIM closes the lists, shows a prompt through MessageBox and is
 * rethrown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public class ContactStore {
    /**
     * One open list per contact list name the PIM reports; saving always targets the first entry,
     * while counting and listing walk them all.
     */
    PIMList[] lists;
    static ContactStore instance;

    /**
     * Lazily creates one shared store; later calls return the same object with whatever lists it
     * currently holds.
     */
    public static ContactStore getInstance() {
        if (ContactStore.instance == null) {
            ContactStore.instance = new ContactStore();
        }

        return ContactStore.instance;
    }

    /**
     * Returns true once every e-mail and phone in data has been written; the vectors in data are
     * emptied as a side effect because addEmails and addPhones remove what they store.
     */
    public boolean saveContacts(ContactData data) {
        if (lists == null || lists.length < 0) {
            return false;
        }

        PIMList list = lists[0];
        // Each pass builds one contact; when a list caps a field, leftovers spill into further
        // contacts that repeat the name, e.g. 5 e-mails with a cap of 3 give one contact with 3
        // and a second with 2.
        while (data.emails.size() > 0 || data.phones.size() > 0) {
            Contact c = ((ContactList) list).createContact();

            // Parse: Name
            if (data.name != null)
                addNameField(c, data.name);

            // Parse: E-Mails
            if (data.emails != null && data.emails.size() > 0)
                addEmails(c, data.emails);

            // Parse: Phones
            if (data.phones != null && data.phones.size() > 0)
                addPhones(c, data.phones);

            // Save
            try {
                ((PIMItem) c).commit();
            } catch (PIMException pe) {
                // Contacts committed on earlier passes stay saved; false reports only that this
                // pass failed.
                return false;
            } catch (SecurityException se) {
                // Lists are closed before prompting and the exception is rethrown so the caller
                // still sees the denial; the other PIM-reading methods follow the same pattern.
                closeLists();
                MessageBox.getInstance().sendPrompt();
                throw se;
            }
        }

        return true;
    }

    /**
     * Totals items over all open lists by walking each enumeration, since PIMList offers no size
     * call.
     */
    public int countItems() {
        if (lists.length <= 0) {
            return 0;
        }

        int counter = 0;
        try {
            for (int i = 0; i < lists.length; i++) {
                Enumeration items = lists[i].items();
                while (items.hasMoreElements()) {
                    items.nextElement();
                    counter++;
                }
            }
        } catch (SecurityException se) {
            closeLists();
            MessageBox.getInstance().sendPrompt();
            throw se;
        } catch (Exception e) {
            // Any non-security failure yields 0 rather than a partial count.
            counter = 0;
        }

        return counter;
    }

    /**
     * Copies every item from all lists into one Vector and wraps it in a ContactEnumeration bound
     * to this store; returns null on an empty list array or a non-security failure.
     */
    public Enumeration listItems() {
        if (lists.length <= 0) {
            return null;
        }

        Vector items = new Vector();
        try {
            for (int i = 0; i < lists.length; i++) {
                Enumeration list = lists[i].items();
                while (list.hasMoreElements()) {
                    items.addElement(list.nextElement());
                }
            }
            // The enumeration is over the copied Vector, so later list changes do not show through
            // it.
            Enumeration contacts = items.elements();
            ContactEnumeration e = new ContactEnumeration(this, contacts);
            return e;
        } catch (SecurityException se) {
            closeLists();
            MessageBox.getInstance().sendPrompt();
            throw se;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens every contact list read-write and returns 0 on success or -1 on a non-security
     * failure.
     */
    public int openLists() {
        try {
            String listArray[] = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

            // The array is sized before any list is opened, so if opening fails midway the
            // remaining slots stay null.
            lists = new PIMList[listArray.length];
            for (int i = 0; i < listArray.length; i++) {
                lists[i] = (PIMList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, listArray[i]);
            }
        } catch (SecurityException se) {
            closeLists();
            MessageBox.getInstance().sendPrompt();
            throw se;
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Each list is closed in its own try so one failure does not stop the rest; closed slots are
     * set to null but the array keeps its length.
     */
    public void closeLists() {
        if (lists != null) {
            for (int i = 0; i < lists.length; i++) {
                try {
                    lists[i].close();
                    lists[i] = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores name both as the formatted name and as the family part of the structured name, each
     * only if the first list supports that field.
     */
    private void addNameField(Contact c, String name) {
        if (c == null || name == null) {
            return;
        }
        if (lists == null || lists.length < 0) {
            return;
        }
        PIMList list = lists[0];

        if (list.isSupportedField(Contact.FORMATTED_NAME)) {
            ((PIMItem) c).addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, name);
        }
        if (list.isSupportedField(Contact.NAME)) {
            // The array length comes from the list itself; only the family slot is filled and the
            // others stay null.
            String names[] = new String[(list).stringArraySize(Contact.NAME)];
            names[Contact.NAME_FAMILY] = name;

            ((PIMItem) c).addStringArray(Contact.NAME, 4, names);
        }
    }

    /**
     * Moves addresses from the front of the vector onto the contact, stopping at the list's
     * per-field limit; consumed entries are removed so the caller can carry the rest to another
     * contact.
     */
    private void addEmails(Contact c, Vector addresses) {
        if (c == null || addresses == null) {
            return;
        }
        if (lists == null || lists.length < 0) {
            return;
        }
        PIMList list = lists[0];

        if (list.isSupportedField(Contact.EMAIL)) {
            int maxAddresses = list.maxValues(Contact.EMAIL);
            int index = 0;

            // A limit of -1 means no cap, so the loop runs until the vector is empty; with a limit
            // of 2 and three addresses, two are added and one is left.
            while (addresses.size() != 0 && !(index >= maxAddresses && -1 != maxAddresses)) {
                ((PIMItem) c).addString(Contact.EMAIL, PIMItem.ATTR_NONE, (String) addresses.firstElement());
                addresses.removeElementAt(0);
                index++;
            }
        }
    }

    /**
     * Same consume-from-front rule as addEmails, applied to telephone numbers and the TEL field
     * limit.
     */
    private void addPhones(Contact c, Vector phoneNumbers) {
        if (c == null || phoneNumbers == null) {
            return;
        }
        if (lists == null || lists.length < 0) {
            return;
        }
        PIMList list = lists[0];

        if (list.isSupportedField(Contact.TEL)) {
            int maxAddresses = list.maxValues(Contact.TEL);
            int index = 0;

            while (phoneNumbers.size() != 0 && !(index >= maxAddresses && -1 != maxAddresses)) {
                ((PIMItem) c).addString(Contact.TEL, PIMItem.ATTR_NONE, (String) phoneNumbers.firstElement());
                phoneNumbers.removeElementAt(0);
                index++;
            }
        }
    }

    /**
     * Picks a display name by falling back from the formatted name to a name built from family and
     * given parts, then to the nickname; returns "" when none yields text.
     */
    private String displayNameOf(PIMList list, PIMItem contact) {
        if (list == null || lists.length < 0) {
            return null;
        }
        String name = "";

        try {
            if (list.isSupportedField(Contact.FORMATTED_NAME)) {
                if (contact.countValues(Contact.FORMATTED_NAME) != 0)
                    name = contact.getString(Contact.FORMATTED_NAME, 0);
                if (name != null && name.length() > 0)
                    return name;
            }

            if (list.isSupportedField(Contact.NAME)) {
                StringBuffer nameBuffer = new StringBuffer();
                if (contact.countValues(Contact.NAME) != 0) {
                    String[] names = contact.getStringArray(Contact.NAME, 0);
                    if (names != null) {
                        // Index checks guard against structured-name arrays shorter than the
                        // standard slot positions.
                        if (Contact.NAME_FAMILY < names.length && names[Contact.NAME_FAMILY] != null)
                            nameBuffer.append(names[Contact.NAME_FAMILY]);

                        if (Contact.NAME_GIVEN < names.length && names[Contact.NAME_GIVEN] != null) {
                            if (nameBuffer.length() > 0)
                                nameBuffer.append(" ");
                            nameBuffer.append(names[Contact.NAME_GIVEN]);
                        }
                    }
                }
                // Family "Smith" and given "Ann" give "Smith Ann"; if only one part exists it is
                // used alone.
                name = nameBuffer.toString().trim();
                if (name != null && name.length() > 0)
                    return name;
            }

            if (list.isSupportedField(Contact.NICKNAME) && contact.countValues(Contact.NICKNAME) != 0)
                name = contact.getString(Contact.NICKNAME, 0);
        } catch (Exception e) {
            // Any read failure returns "" rather than a partially chosen name.
            e.printStackTrace();
            name = "";
        }
        return name;
    }

    /**
     * Appends the contact's e-mail values to addresses and returns 0, or -1 on null arguments or a
     * read error, in which case values added before the error stay in the vector.
     */
    private int collectEmails(PIMList list, PIMItem contact, Vector addresses) {
        if (list == null || addresses == null)
            return -1;
        try {
            if (list.isSupportedField(Contact.EMAIL)) {
                int i = contact.countValues(Contact.EMAIL);
                for (int j = 0; j < i; j++) {
                    String address = contact.getString(Contact.EMAIL, j);
                    if (address != null && address.trim().length() > 0)
                        addresses.addElement(address.trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Same contract as collectEmails, for the TEL field.
     */
    private int collectPhones(PIMList list, PIMItem contact, Vector phones) {
        if (list == null || phones == null)
            return -1;
        try {
            if (list.isSupportedField(Contact.TEL)) {
                int i = contact.countValues(Contact.TEL);
                for (int j = 0; j < i; j++) {
                    String phone = contact.getString(Contact.TEL, j);
                    if (phone != null && phone.trim().length() > 0)
                        phones.addElement(phone.trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Package-level static entry points that forward to the private readers of the given store.
     */
    static String displayNameOfStatic(ContactStore w, PIMList list, PIMItem contact) {
        return w.displayNameOf(list, contact);
    }

    static int collectEmailsStatic(ContactStore w, PIMList list, PIMItem contact, Vector addresses) {
        return w.collectEmails(list, contact, addresses);
    }

    static int collectPhonesStatic(ContactStore w, PIMList list, PIMItem contact, Vector phones) {
        return w.collectPhones(list, contact, phones);
    }
}
