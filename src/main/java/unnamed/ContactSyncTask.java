/*
 * Drives a contact synchronization task through numbered states. Once the state is above 2,
 * execute sends the request for the current mode and state, and handleObjectEvent parses the
 * server reply and then advances, repeats or ends the state. Uploads take locally stored contacts
 * in chunks of up to 100, serialize them, optionally deflate them and stream them to a uri given
 * by the server at a running offset. Downloads read a chunked stream, inflate it when needed and
 * import each complete imcontact element in groups of five, matching existing contacts by name.
 * Queries request pages after the highest id seen so far and pass the parsed entries on in groups
 * of five.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Synchronizes contacts with the server. Mode 22 uploads the local contacts in
 * batches of 100, mode 23 downloads the stored contact file and imports it,
 * and mode 24 queries the server's contact list page by page. State
 * transitions are driven by server responses delivered to handleObjectEvent.
 */
public class ContactSyncTask extends EmailTask {

    /**
     * Group size for both paths. importContactXml flushes to the message store every five parsed
     * contacts, and applyAccountResult calls sendBatch every five entries.
     */
    private static final int IMPORT_BATCH = 5;

    /**
     * Most items nextBatchXml moves from pendingItems into one upload chunk. With 250 contacts the
     * chunks are 100, 100 and 50.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Target uri taken from server replies: the si element's uri in the upload path and the fl
     * element's uri in the download path. The upload, get-files and upload-imc requests then use
     * it.
     */
    String url;

    /**
     * Regenerated before the first upload request and before the get-files request.
     * handleAccountsReply and handleAccountChange check replies against it with isSessionMismatch.
     */
    String sessionId;

    /**
     * In the upload path, state 4 sets it before the send-file request. In the download path it is
     * passed to buildGetFiles, and downloadChunks then overwrites it from the reply's nesting
     * depth.
     */
    boolean compress = true;
    
    /**
     * In the download path, the count reported by the server, used as the denominator for import
     * progress. In the query path, a running sum of entries that sendBatch accepted.
     */
    int total = 0;

   
    /**
     * Descriptor for the uploaded file, created in state 3 of the upload path. handleAccountsReply
     * fills in its uri.
     */
    AttachmentItem request;
    /**
     * Set by nextBatchXml once pendingItems is empty. The last chunk's transfer-finish stanza and
     * handleFinalStep's choice between repeating state 5 and moving on both read it.
     */
    boolean finished2;

    /**
     * Contacts still to upload. It is loaded once on the first nextBatchXml call and consumed from
     * the front.
     */
    Vector pendingItems;

    /**
     * Size of pendingItems when it was first loaded. It stays fixed so that processed * 100 /
     * pendingCount gives upload progress.
     */
    int pendingCount = 0;
    int processed = 0;
    /**
     * Position of the next upload chunk, advanced by each chunk's uncompressed length.
     */
    int offset = 0;
    String charset = null;
    /**
     * Highest contact id seen in query replies. It starts at 0, maxId never lowers it, and it is
     * sent with each contact query so the next page starts after it.
     */
    long maxId = 0;
    /**
     * Makes the total-count check in runSendState run only on the first query, not on each later
     * page.
     */
    boolean started = false;

    /**
     * One parser, created lazily and reused for every imcontact element across chunks.
     */
    XmlTreeParser parser;
    /**
     * batch and matchedBatch are reused across importContactXml calls. They are cleared on entry
     * and after each flush.
     */
    Vector batch;
    Vector matchedBatch;
    int importedCount = 0;
    /**
     * Set when an imported contact is neither matched nor added. downloadChunks then reports 5221
     * instead of 5208.
     */
    boolean hasDuplicates = false;

    /**
     * Only the create factory and subclasses construct it. The mode byte selects the upload,
     * download or query path.
     */
    protected ContactSyncTask(TaskRunner scheduler, byte mode) {
        super(scheduler, mode);
    }

    /**
     * Binds the task to the primary TaskRunner, not the background one.
     */
    public static ContactSyncTask create(byte mode) {
        return new ContactSyncTask(TaskRunner.getInstance(), mode);
    }

    /**
     * The 0 or 1 return tells the scheduler whether to drop or keep the task. In TaskRunner.run, 0
     * removes it. Cancellation is checked both before and after the step, so a task finished
     * during the step is torn down in the same call.
     */
    public byte execute() {
        if (isFinished()) {
            releaseConnection(true);
            notifyListeners(5223, null);
            return 0;
        }
        // States 0 to 2 belong to the EmailTask base. Only higher states run the mode-specific
        // request builders.
        if (state <= 2) {
            super.execute();
        } else {
            switch (mode) {
            case 22:
                dispatchState();
                break;
            case 23:
                applyConfig();
                break;
            case 24:
                runSendState();
                break;
            }
        }
        if (isFinished()) {
            releaseConnection(true);
            notifyListeners(5223, null);
            return 0;
        }
        return 1;
    }

    /**
     * Sends the upload request for the current state. handleRegisterReply moves the state on when
     * the matching reply arrives.
     */
    private void dispatchState() {
        switch (state) {
        case 3:
            notifyObject(5204, (Object) null);
            request = new AttachmentItem();
            request.name = "contact.txt";
            // A size of -1 is sent in the first stanza, because the total upload length is not
            // known until all batches have been serialized.
            request.size = -1;
            sessionId = AddressUtil.nextId();
            writeTo(
                    StanzaBuilder.getInstance().buildPpSend(request, sessionId),
                    (byte) 1);
            break;
        case 4:
            // Compression is chosen only when more than 20 type-1 messages are stored and
            // GatewayDetector reports a direct route. Otherwise the send-file request declares
            // uncompressed data.
            if (MessageManager.getInstance().countByType(1) > 20
                    && GatewayDetector.getInstance().isDirect()) {
                compress = true;
            } else {
                compress = false;
            }
            writeTo(StanzaBuilder.getInstance().buildSendFile(request,
                    sessionId, compress, false), (byte) 1);
            break;
        case 5:
            runFetchState();
            break;
        case 6:
            writeTo(StanzaBuilder.getInstance().buildUploadImc(url),
                    (byte) 1);
            break;
        }
    }

    /**
     * Sends one chunk per call. handleFinalStep keeps the state at 5 until finished2 is set, so
     * each reply triggers the next chunk.
     */
    private void runFetchState() {
        try {
            String batch = nextBatchXml();
            // Null only when the first load finds no contacts, so 5205 then reports a count of 0
            // and nothing is sent.
            if (batch == null) {
                notifyObject(5205, new Integer(
                        pendingCount));
                return;
            }
            // finished2 is written by the nextBatchXml call just above, so only the stanza for the
            // final chunk carries the finished flag.
            writeTo(
                    StanzaBuilder.getInstance().buildTransferFinish(request,
                            sessionId, finished2, true), (byte) 0);
            byte[] bytes = batch.getBytes("utf-8");
            int originalSize = bytes.length;
            if (compress) {
                bytes = CompressUtil.deflate(bytes);
            }
            HttpRequest packet = HttpRequest.createStream(
                    new ByteArrayInputStream(bytes), offset, bytes.length,
                    url, null, compress, 518);
            // The offset moves by the uncompressed length while the packet declares the compressed
            // length. For example, a 4000-byte chunk deflated to 900 bytes is sent as 900 bytes,
            // and the next chunk starts at offset 4000.
            offset += originalSize;
            writeTo(packet, (byte) 1);
            // Progress uses items taken, not items confirmed. After the first of three chunks for
            // 250 contacts, 100 * 100 / 250 reports 40.
            notifyObject(5204, new Integer(
                    processed * 100 / pendingCount));
        } catch (Exception e) {
            e.printStackTrace();
            dispatchString(5206,
                    (String) null);
        }
    }

    /**
     * Download path: ask for the count, then the list, then the file. handleStored advances the
     * state after each reply.
     */
    private void applyConfig() {
        switch (state) {
        case 3:
            notifyObject(5207, (Object) null);
            writeTo(StanzaBuilder.getInstance().buildCountImc(),
                    (byte) 1);
            break;
        case 4:
            writeTo(StanzaBuilder.getInstance().buildListImc(),
                    (byte) 1);
            break;
        case 5:
            // This local shadows the field total, which keeps the server count stored by
            // handleDownloadResult. A value of -1 aborts with 5209 before any file is requested.
            int total = MessageManager.getInstance().getTotalCount();
            if (total == -1) {
                dispatchString(5209,
                        (String) null);
            } else {
                sessionId = AddressUtil.nextId();
                writeTo(StanzaBuilder.getInstance().buildGetFiles(
                        new String[] { url }, sessionId, compress),
                        (byte) 2);
            }
            break;
        }
    }

    /**
     * Query path. Each call sends one page request, and handleCountStep either resets the state to
     * 3 for another page or ends the task.
     */
    private void runSendState() {
        switch (state) {
        case 3:
            notifyObject(5201, (Object) null);
            if (!started) {
                // Shadows the field pendingCount, so it is only a gate here: -1 aborts with 5202,
                // and started is left false.
                int pendingCount = MessageManager.getInstance().getTotalCount();
                if (pendingCount == -1) {
                    dispatchString(5202, (String) null);
                    return;
                }
                started = true;
            }
            // maxId grows as replies are applied, so each later query asks for entries past the
            // last id seen.
            writeTo(StanzaBuilder.getInstance().buildContactQuery(maxId,
                    20480L), (byte) 1);
            break;
        }
    }

    /**
     * Moves up to BATCH_SIZE items from the front of pendingItems into a new vector, counting each
     * in processed, and returns their serialized, encoded text. After the first call, an empty
     * pendingItems yields the encoding of an empty list rather than null.
     */
    private String nextBatchXml() {
        if (pendingItems == null) {
            pendingItems = new Vector();
            MessageManager.getInstance().updateMessages(
                    1, pendingItems);
            pendingCount = pendingItems.size();
            if (pendingCount == 0) {
                return null;
            }
        }
        Vector batch = new Vector();
        for (int i = 0; i < BATCH_SIZE && pendingItems.size() > 0; i++) {
            batch.addElement(pendingItems.firstElement());
            pendingItems.removeElementAt(0);
            processed++;
        }
        if (pendingItems.size() == 0) {
            finished2 = true;
        }
        String result = AddressUtil.encodeText(StanzaBuilder.getInstance()
                .serializeList(batch));
        batch = null;
        return result;
    }

    /**
     * Maps both null and non-numeric text to -1. downloadChunks treats -1 as a missing size.
     */
    private int parseIntOrNegative(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Imports every complete imcontact element in the given text and returns
     * the number of characters consumed.
     */
    private int importContactXml(String xml) {
        if (xml == null) {
            return -1;
        }
        int totalConsumed = 0;
        if (parser == null) {
            parser = new XmlTreeParser();
        }
        if (batch == null) {
            batch = new Vector();
        } else {
            batch.removeAllElements();
        }
        if (matchedBatch == null) {
            matchedBatch = new Vector();
        } else {
            matchedBatch.removeAllElements();
        }
        // Passed to isFlagSet for each contact not found by name. It goes up only when such a
        // contact is added to batch and is reset to 1 after each flush.
        int count = 1;
        int open = -1;
        String close = "</imcontact>";
        int closeLength = close.length();
        NameMatcher storage = NameMatcher.getInstance();
        int index;
        // Each pass cuts one element through its closing tag off the front of xml. For example,
        // "<imcontact id=\"7\">…</imcontact><imcon" consumes up to and including the closing tag
        // and leaves "<imcon" unconsumed.
        while ((index = xml.indexOf(close)) != -1) {
            totalConsumed += (index + closeLength);
            String item = xml.substring(0, index + closeLength);
            xml = xml.substring(index + closeLength);
            XmlElement xmlTree = null;

            // Only an encoding failure is caught here. It leaves xmlTree null, so the item is
            // skipped but still counted as consumed.
            try {
                InputStream stream = new ByteArrayInputStream(
                        item.getBytes("UTF-8"));
                xmlTree = parser.parse(stream);
            } catch (UnsupportedEncodingException e) {
            }

            if (xmlTree != null) {
                Attribute info = new Attribute();
                String id = xmlTree.getAttribute("id");
                if (id == null) {
                    // This continue, like the empty-name one below, also skips the flush check and
                    // the 10 ms pause for this item.
                    continue;
                }
                info.start = Long.parseLong(id);
                Vector properties = xmlTree.getChildren();
                String name = null;
                String phone = null;
                String email = null;
                String phoneCategory = null;
                for (int j = 0; j < properties.size(); j++) {
                    XmlElement property = (XmlElement) properties.elementAt(j);
                    if (property.getName().equals("dsc")) {
                        // Only dsc children are read, and their n attribute selects the field.
                        // When a key repeats, the last value wins.
                        String key = property.getAttribute("n");
                        if (key.equals("friendName")) {
                            name = AddressUtil
                                    .decode(property.getText());
                        }
                        if (key.equals("friendTel")) {
                            phone = property.getText();
                        }
                        if (key.equals("email")) {
                            email = property.getText();
                        }
                        if (key.equals("friendstate")) {
                            phoneCategory = property.getText();
                        }
                    }
                }
                if (name == null || name.trim().length() == 0) {
                    continue;
                }
                name = name.trim();
                info.setNameAndValue(name, storage.normalize(name));

                if (email != null) {
                    email = AddressUtil.normalizeList(email);
                    String[] emailList = TextUtils.split(email, ',');
                    if (emailList != null) {
                        for (int j = 0; j < emailList.length; j++) {
                            info.addValue(emailList[j]);
                        }
                    }
                }

                // Phones are imported only when a category list is present, and the two
                // comma-separated lists are paired by position.
                if (phone != null && phoneCategory != null) {
                    phone = AddressUtil.normalizeList(phone);
                    phoneCategory = AddressUtil.normalizeList(phoneCategory);
                    String[] phones = TextUtils.split(phone, ',');
                    String[] categories = TextUtils.split(phoneCategory, ',');
                    if (phones != null && categories != null) {
                        for (int j = 0; j < phones.length; j++) {
                            info.addName(phones[j], Byte
                                    .parseByte(categories[j]));
                        }
                    }
                }
                info.type = 1;
                // A contact already stored under the same name is kept in matchedBatch, and its
                // data is merged into the new record before both are saved.
                Attribute existing = MessageManager.getInstance()
                        .getMessageByAddress(name);
                if (existing != null) {
                    matchedBatch.addElement(existing);
                    MessageManager.getInstance().copyMessageData(info, existing);
                    batch.addElement(info);
                } else if (MessageManager.getInstance().isFlagSet(count, 1)) {
                    hasDuplicates = true;
                    importedCount++;
                } else {
                    batch.addElement(info);
                    count++;
                }
            }

            // Flush every five records: re-insert the matched originals, then update states for
            // the whole group. For example, with total 40 after the second flush, importedCount 10
            // reports 25 percent.
            if (batch.size() == IMPORT_BATCH) {
                if (matchedBatch.size() > 0) {
                    MessageManager.getInstance().insertMessages(matchedBatch);
                }
                MessageManager.getInstance().updateMessageStates(batch);
                importedCount += batch.size();                                
                if (isFinished()) {
                    return -2;
                }
                notifyObject(5207,new Integer(total > 0 ? importedCount*100/total : 0));
                matchedBatch.removeAllElements();
                batch.removeAllElements();
                count = 1;
            }
            // The 10 ms pause after each element is skipped for elements dropped by continue.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Flushes the last group of fewer than five records so that no parsed contact is left
        // unsaved when the text runs out.
        if (batch.size() > 0) {            
            if (matchedBatch.size() > 0) {
                MessageManager.getInstance().insertMessages(matchedBatch);
            }
            MessageManager.getInstance().updateMessageStates(batch);
            importedCount += batch.size();
            if (isFinished()) {
                return -2;
            }
            notifyObject(5207,new Integer(total > 0 ? importedCount*100/total : 0));
            matchedBatch.removeAllElements();
            batch.removeAllElements();
        }
        if (isFinished()) {
            return -2;
        }
        notifyObject(5207,new Integer(total > 0 ? importedCount*100/total : 0));
        return totalConsumed;
    }

    /**
     * Returns -2 only if the task is finished part-way. Otherwise it returns 0 and adds the number
     * of entries sendBatch accepted to total, so the query path reports a running sum across
     * pages.
     */
    private byte applyAccountResult(XmlElement result) {
        Vector batch = new Vector();
        int count = 0;
        Vector items = result.getChildren();
        if (items == null) {
            return 0;
        }
        for (int i = 0; items != null && i < items.size(); i++) {
            XmlElement item = (XmlElement) items.elementAt(i);
            batch.addElement(toFieldMap(item));
            // maxId is updated for every entry, including entries in a group that sendBatch later
            // rejects.
            maxId = maxId(item, maxId);
            if (batch.size() == IMPORT_BATCH) {
                if (isFinished()) {
                    return -2;
                }
                int result1 = MessageManager.getInstance().sendBatch(batch);
                // Only a 0 result counts a full group of five. -2 stops processing the remaining
                // entries, and any other result just drops the group.
                if (result1 == 0) {
                    count += IMPORT_BATCH;
                } else if (result1 == -2) {
                    break;
                }
                batch.removeAllElements();
            }
        }
        if (isFinished()) {
            return -2;
        }
        if (batch.size() > 0) {
            int result1 = MessageManager.getInstance().sendBatch(batch);
            if (result1 == 0) {
                count += batch.size();               
            }
        }
        batch.removeAllElements();
        batch = null;
        total += count;              
        return 0;
    }

    /**
     * Builds an IntMap with the FN name under key 3 and the phone and email vectors under keys 6
     * and 7. A key is omitted when nothing was found for it, so an entry without known fields
     * gives an empty map.
     */
    private IntMap toFieldMap(XmlElement element) {
        Vector records = element.getChildren();
        String name = null;
        Vector phones = new Vector();
        Vector emails = new Vector();
        for (int i = 0; records != null && i < records.size(); i++) {
            XmlElement record = (XmlElement) records.elementAt(i);
            if (record.getName().equals("dsc")) {
                String key = record.getAttribute("n").trim();
                String value = record.getText();
                if (key == null || key.equals("")) {
                    continue;
                }
                // Exact key matching: only the three listed EMAIL and three listed TEL variants
                // are collected, and other vCard-style keys are ignored.
                if (key.equals("FN")) {
                    name = value;
                } else if (key.equals("EMAIL;PREF")
                        || key.equals("EMAIL;BAK1")
                        || key.equals("EMAIL;BAK2")) {
                    emails.addElement(value);
                } else if (key.equals("TEL;HOME;VOICE")
                        || key.equals("TEL;CELL") || key.equals("TEL;WORK;VOICE")) {
                    phones.addElement(value);
                }
            }
        }
        IntMap fields = new IntMap();

        if (name != null) {
            fields.putString(3, name);
        }
        if (phones != null && phones.size() > 0) {
            fields.putObject(6, phones);
        }

        if (emails != null && emails.size() > 0) {
            fields.putObject(7, emails);
        }
        return fields;
    }

    /**
     * Returns the larger of current and the element's id. A missing or empty id counts as 0 and an
     * unparsable one as -1, so neither lowers the running maximum.
     */
    private long maxId(XmlElement element, long current) {
        long result = current;
        String attribute = element.getAttribute("id");
        long value = 0;
        if (attribute != null && !attribute.equals("")) {
            value = parseLongSafe(attribute);
        }
        if (value > result) {
            result = value;
        }
        return result;
    }

    /**
     * A null or unparsable value gives -1 rather than an exception.
     */
    private long parseLongSafe(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Maps each path's result codes to the scheduler's keep-or-drop byte. 0 from a handler means
     * more steps remain, so 1 is returned. -1 reports the path's error code through
     * dispatchString. -2 tears the task down. Any other result reports completion and returns 0.
     */
    public byte handleObjectEvent(int eventType, Object value) {
        byte result = 0;
        if (isFinished()) {
            releaseConnection(true);
            notifyListeners(5223,
                    null);
            return 0;
        }
        if (state <= 2) {
            result = super.handleObjectEvent(eventType, value);
        } else {
            switch (mode) {
            case 22:
                result = handleRegisterReply(eventType, (XmlElement) value);
                if (result == -1) {
                    return dispatchString(
                            5206, (String) null);
                }
                if (result == 0) {
                    return 1;
                }
                notifyObject(5205, new Integer(pendingCount));
                return 0;
            case 23:
                result = handleStored(eventType, value);
                if (result == -2) {
                    releaseConnection(true);
                    notifyListeners(5223,
                            null);
                    return 0;
                }
                if (result == -1) {
                    return dispatchString(5209,
                            (String) null);
                }
                if (result == 0) {
                    return 1;
                }
                return 0;
            case 24:
                result = handleCountStep(eventType, (XmlElement) value);
                if (result == -2) {
                    releaseConnection(true);
                    notifyListeners(5223,
                            null);
                    return 0;
                }
                if (result == -1) {
                    return dispatchString(
                            5202, (String) null);
                }
                if (result == 0) {
                    return 1;
                }
                notifyObject(5203, new Integer(
                        total));
                return 0;
            }
        }
        if (isFinished()) {
            releaseConnection(true);
            notifyListeners(5223,
                    null);
            return 0;
        }
        return result;
    }

    /**
     * Only state 6 returns 1, which ends the upload and reports 5205. States 3 and 4 advance after
     * their checks, and state 5 leaves the state change to handleFinalStep.
     */
    private byte handleRegisterReply(int event, XmlElement result) {
        switch (state) {
        case 3:
            if (handleAccountsReply(event, result) == -1) {
                return -1;
            }
            advanceState();
            break;
        case 4:
            if (handleAccountChange(event, result) == -1) {
                return -1;
            }
            advanceState();
            break;
        case 5:
            if (handleFinalStep(event, result) == -1) {
                return -1;
            }
            break;
        case 6:
            if (handleEmpty(event, result) == -1) {
                return -1;
            }
            return 1;
        default:
            return -1;
        }
        return 0;
    }

    /**
     * A null reply or a proceed element is accepted without change, and the caller still advances
     * the state. A full reply must match sessionId, be ready, and carry a uri in its first
     * grandchild.
     */
    private byte handleAccountsReply(int event, XmlElement result) {
        if (result == null) {
            return 0;
        }
        if (result.getName().equals("proceed")) {
            return 0;
        }
        XmlElement fl = (XmlElement) result.getChildren().elementAt(0);
        if (StanzaBuilder.getInstance().isSessionMismatch(fl, sessionId)) {
            return -1;
        }
        if (StanzaBuilder.getInstance().isNotReady(fl)) {
            return -1;
        }
        // The uri is stored both on the request descriptor and in url, which the chunk streams in
        // runFetchState post to.
        XmlElement si = (XmlElement) fl.getChildren().elementAt(0);
        if (si == null) {
            return -1;
        }
        String uri = si.getAttribute("uri");
        if (uri == null) {
            return -1;
        }
        request.uri = uri;
        url = uri;
        return 0;
    }

    private byte handleAccountChange(int event, XmlElement result) {
        if (result == null) {
            return 0;
        }
        if (result.getName().equals("proceed")) {
            return 0;
        }
        XmlElement fl = (XmlElement) result.getChildren().elementAt(0);
        if (StanzaBuilder.getInstance().isSessionMismatch(fl, sessionId)) {
            return -1;
        }
        if (StanzaBuilder.getInstance().isNotReady(fl)) {
            return -1;
        }
        return 0;
    }

    /**
     * Unlike the earlier steps, a null reply here is an error. A proceed element keeps the state
     * at 5 so execute sends the next chunk.
     */
    private byte handleFinalStep(int event, XmlElement result) {
        if (result == null) {
            return -1;
        }
        if (result.getName().equals("proceed")) {
            setState((byte) 5);
            return 0;
        }
        Vector children = result.getChildren();
        if (children != null) {
            XmlElement fl = (XmlElement) children.elementAt(0);
            if (StanzaBuilder.getInstance().isNotReady(fl)) {
                return -1;
            }
            XmlElement si = (XmlElement) fl.getChildren().elementAt(0);
            if (si == null) {
                return -1;
            }
            String uri = si.getAttribute("uri");
            if (uri == null) {
                return -1;
            }
            // The reply may carry a new uri for later chunks. When the last chunk has gone
            // (finished2), the state advances to 6 for the upload-imc request; otherwise it stays
            // at 5.
            url = uri;
            if (finished2) {
                advanceState();
            } else {
                setState((byte) 5);
            }
        } else {
            advanceState();
        }
        return 0;
    }

    private byte handleEmpty(int event, XmlElement result) {
        return 0;
    }

    /**
     * Download-path reply handler. States 3 and 4 advance after storing count and uri. State 5
     * consumes the whole file stream and returns 1 on success, -1 on error or -2 on cancellation.
     */
    private byte handleStored(int event, Object result) {
        switch (state) {
        case 3:
            if (handleDownloadResult(event, result) == -1) {
                return -1;
            }
            advanceState();
            break;
        case 4:
            if (handleFetchResult(event, result) == -1) {
                return -1;
            }
            advanceState();
            break;
        case 5:
            byte downloadResult = downloadChunks(event, (RecordStream) result);
            if (downloadResult == -1) {
                return -1;
            }
            if (downloadResult == -2) {
                return -2;
            }
            return 1;
        default:
            return -1;
        }
        return 0;
    }

    /**
     * The reply's first child must be a dsc element whose n attribute is count. Its text becomes
     * total, the denominator for import progress.
     */
    private byte handleDownloadResult(int event, Object result) {
        if (!(result instanceof XmlElement)) {
            return -1;
        }
        XmlElement fl = (XmlElement) result;
        Vector children = fl.getChildren();
        if (children.size() < 1) {
            return -1;
        }
        XmlElement dsc = (XmlElement) children.elementAt(0);
        if (!dsc.getName().equals("dsc")
                || !dsc.getAttribute("n").trim().equals("count")) {
            return -1;
        }
        String value = dsc.getText();
        try {
            total=Integer.parseInt(value);
        } catch (NumberFormatException e) {           
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Stores the file uri and the cs attribute from the first child fl element. A missing uri is
     * treated as failure.
     */
    private byte handleFetchResult(int event, Object result) {
        if (!(result instanceof XmlElement)) {
            return -1;
        }
        XmlElement fl = (XmlElement) result;
        if (StanzaBuilder.getInstance().isError(fl)) {
            return -1;
        }
        XmlElement si = (XmlElement) fl.getChildren().elementAt(0);
        if (si == null || !si.getName().equals("fl")) {
            return -1;
        }
        url = si.getAttribute("uri");
        charset = si.getAttribute("cs");
        if (url == null) {
            return -1;
        }
        return 0;
    }

    /**
     * Reads a header element, then loops over chunks, each a header element followed by a payload
     * read with readAll. Payloads are inflated if needed, appended to a text buffer and passed to
     * importContactXml.
     */
    private byte downloadChunks(int event, RecordStream result) {
        try {
            int expectedSize = 0;
            XmlElement fl = getCallback().readResource(result);
            if (StanzaBuilder.getInstance().isError(fl)) {
                return dispatchString(StanzaBuilder
                        .getInstance().parseErrorCode(fl), (String) null);
            }
            // the payload is compressed when the header is nested three levels deep
            compress = false;
            Vector children = fl.getChildren();
            XmlElement dsc = null;
            if (children != null) {
                dsc = (XmlElement) children.elementAt(0);
                children = null;
            }
            if (dsc != null) {
                children = dsc.getChildren();
                dsc = null;
            }
            if (children != null) {
                dsc = (XmlElement) children.elementAt(0);
                children = null;
            }

            if (dsc != null) {
                children = dsc.getChildren();
                dsc = null;
            }
            if (children != null) {
                dsc = (XmlElement) children.elementAt(0);
                children = null;
            }
            if (dsc != null) {
                compress = true;
            }

            XmlElement si = (XmlElement) fl.getChildren().elementAt(0);
            // expectedSize is read only from a ready si reply's sz attribute. Otherwise it stays
            // 0, so the loop below stops after the first non-empty chunk because consumed at once
            // reaches 0.
            if (fl.getAttribute("t").equals("si")
                    && !StanzaBuilder.getInstance().isNotReady(si)) {
                dsc = (XmlElement) si.getChildren().elementAt(0);
                expectedSize = parseIntOrNegative(dsc.getAttribute("sz"));
            }
            if (expectedSize == -1) {
                return -1;
            }
            int consumed = 0;
            StringBuffer buffer = new StringBuffer();

            while (true) {
                if (isFinished()) {
                    return -2;
                }
                XmlElement bi = getCallback().readResource(result);
                if (StanzaBuilder.getInstance().isError(bi)) {
                    return dispatchString(StanzaBuilder
                            .getInstance().parseErrorCode(bi), (String) null);
                }
                byte[] buffer2 = getCallback().readAll(result);
                if (compress) {
                    buffer2 = CompressUtil.inflate(buffer2);
                }
                // read is the length after inflating, so consumed is compared with sz in
                // decompressed bytes.
                int read = buffer2.length;
                if (read == 0) {
                    break;
                }
                buffer.append(new String(buffer2, "utf-8"));
                buffer2 = null;
                String xml = buffer.toString();
                // The whole buffer, including the tail carried over from the previous chunk, is
                // re-parsed. The returned count is in characters, matching StringBuffer.delete.
                int result2 = importContactXml(xml);
                xml = null;
                if (result2 == -1) {
                    return -1;
                }
                if (result2 == -2) {
                    return -2;
                }
                // keep the unfinished tail for the next chunk
                buffer.delete(0, result2);
                consumed += read;
                if (read == -1 || consumed >= expectedSize) {
                    break;
                }
                if (StanzaBuilder.getInstance().isEnd(bi)) {
                    break;
                }
            }
            // Matcher state is cleared once per download, after all chunks have been imported.
            NameMatcher.getInstance().reset();            
            if (hasDuplicates) {
                notifyObject(5221,
                        (Object) null);
            }else{
                notifyObject(5208, new Integer(
                        total));
            }
        } catch (IOException e) {
            // Any stream failure drops the connection here, and handleObjectEvent then reports
            // 5209.
            e.printStackTrace();
            releaseConnection(true);
            return -1;
        }
        return 0;
    }

    /**
     * Query-path reply handler. checkPartial's 0 resets the state to 3 so execute sends the next
     * page, and its 1 falls through to return 1, which ends the task with a 5203 report of total.
     */
    private byte handleCountStep(int event, XmlElement result) {
        switch (state) {
        case 3:
            byte checkResult = checkPartial(event, result);
            if (checkResult == -2) {
                return -2;
            }
            if (checkResult == -1) {
                return -1;
            }
            if (checkResult == 0) {
                setState((byte) 3);
                return 0;
            }
            break;
        default:
            return -1;
        }
        return 1;
    }

    /**
     * Applies the page, then decides whether to continue. Another page is requested only when the
     * reply is marked partial="true" (case-insensitive, trimmed), maxId is positive, and
     * isFlagSet(5, 8) is false.
     */
    private byte checkPartial(int event, XmlElement result) {
        byte applyResult = applyAccountResult(result);
        if (applyResult == -1) {
            return -1;
        }
        if (applyResult == -2) {
            return -2;
        }
        if (isFinished()) {
            return -2;
        }
        String partial = result.getAttribute("partial");
        if (partial != null && partial.trim().toLowerCase().equals("true")
                && maxId > 0) {
            boolean isDiff = MessageManager.getInstance().isFlagSet(5, 8);
            if (isDiff) {
                return 1;
            }
            return 0;
        }
        if (maxId < 0) {
            return -1;
        }
        return 1;
    }

    /**
     * Finished tasks only notify listeners here and do not release the connection, unlike the
     * other entry points.
     */
    public byte handleStringEvent(int i, String s) {
        if (isFinished()) {
            notifyListeners(5223,
                    null);
            return 0;
        }

        return super.handleStringEvent(i, s);
    }

    /**
     * Wraps the event once per registered listener and queues it on EventQueue, so delivery
     * happens later and not on this thread. A null listeners vector sends nothing.
     */
    private void notifyListeners(int event, Object value) {
        if (listeners != null) {
            for (int j = 0; j < listeners.size(); j++) {
                Result result = Result.ofObject(event, value,
                        (EventSink) listeners.elementAt(j));
                EventQueue.getInstance().enqueue(result);
            }
        }
    }
}
