/*
 * Runs one of three mail-protocol jobs, chosen by the mode byte given at construction. Mode 5
 * searches for messages, then fetches and stores each part found. Mode 6 fetches one message body
 * and updates the record keyed by uid. Mode 7 downloads a list of attachments to disk one item at
 * a time. The static factories prepare the operation or item list; execute sends each request once
 * the base task is past state 2, and handleObjectEvent routes each response stream by mode and
 * state. Responses are XML elements followed by length-prefixed binary blocks, copied by
 * copyWithProgress, while the shared currentFile is deleted by execute or the error handler when
 * the task ends without a retry.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class MailFetchTask extends EmailTask {

    /**
     * Reused by copyWithProgress for every block, so each read takes at most 4096 bytes: a
     * 10000-byte block is read as 4096, 4096 and 1808.
     */
    private byte[] buffer = new byte[4096];

    /**
     * Written to key 20 of the fetched message in mode 6 so that updateMail targets the existing
     * record.
     */
    public long uid;

    /**
     * values, types and sizes are parallel vectors filled by processAttachmentList and trimmed
     * together, so one index describes one entry in all three; saveAttachments reads them back by
     * the same index.
     */
    Vector values = null;
    Vector types = null;
    Vector sizes = null;

    /**
     * When true, saveAttachments calls runSendState after every part has been saved.
     */
    boolean trimOld;

    /**
     * Mail record whose attachment list (key 22) and encoded list (key 16) are rewritten after
     * each completed download in mode 7.
     */
    IntMap message;

    /**
     * Items are downloaded in list order, with itemIndex as the cursor; the Vector passed to
     * createUploadTask is stored as is, so its items are updated in place.
     */
    Vector attachments;

    /**
     * Item at itemIndex, or null once itemIndex has passed the end of the list; dispatchState
     * resets it on each call.
     */
    AttachmentItem currentItem;

    /**
     * Joined directly to file names with no separator added, so any separator must already end
     * this string.
     */
    String baseDir;

    /**
     * Kept open between responses and across reconnects so that openItemFile can reuse it and a
     * retry appends at currentItem.offset instead of starting over.
     */
    FileHandle currentFile;

    /**
     * applyAccountResult stores the parsed seq of each chunk in seqNumber and compares it with
     * seqRepeats, the count of chunks accepted for the current item; dispatchState resets
     * seqRepeats to 0 for each item.
     */
    int seqNumber = 0;
    int seqRepeats = 0;
    /**
     * Counts reconnects after code 6000 in mode 7: failures one to four each retry and raise it,
     * and the fifth, seen when the count is 4, ends the task with 5162.
     */
    int retryCount = 0;

    int itemIndex = 0;

    /**
     * totalSize is the sum of all item sizes and baseOffset the bytes of the items before the
     * current one, so progress covers the whole batch: with sizes 100 and 300, the second item at
     * offset 50 reports (100 + 50) * 100 / 400 = 37 percent.
     */
    long totalSize = 0;
    long baseOffset = 0;

    /**
     * tempDir is a fresh id per item passed to buildFileGet; sourceUri keeps the item's uri so the
     * acknowledgement sent after saving names the same file.
     */
    String tempDir = "";
    String sourceUri = "";

    /**
     * Callers build tasks through the static factories, which pick the mode byte and prepare the
     * operation or attachment list.
     */
    protected MailFetchTask(TaskRunner scheduler, byte taskMode) {
        super(scheduler, taskMode);
    }

    /**
     * Mode 5: the search request is built now; its reply goes to fetchPartList, which issues a
     * second fetch for the parts it finds.
     */
    public static MailFetchTask createSendTask(boolean trimOld, int searchType, boolean firstOption,
            boolean secondOption, boolean thirdOption, long searchTime, boolean fourthOption, Vector searchTerms) {
        MailFetchTask task = new MailFetchTask(TaskRunner.getInstance(), (byte) 5);
        task.operation = StanzaBuilder.getInstance().buildSearch(searchType, firstOption, secondOption,
                thirdOption, searchTime, fourthOption, searchTerms);
        task.trimOld = trimOld;
        return task;
    }

    /**
     * Mode 6: fetches a single uri with the same size arguments as the second round of mode 5, the
     * screen height less twice the title bar height and the screen width less 10.
     */
    public static MailFetchTask createFetchTask(long uid, String uri) {
        MailFetchTask task = new MailFetchTask(TaskRunner.getInstance(), (byte) 6);
        task.operation = StanzaBuilder.getInstance().buildFetch(new String[] { uri }, false, 0,
                2560L,
                BaseGameCanvas.screenHeight - TitleBar.getInstance().getHeight2() * 2,
                BaseGameCanvas.screenWidth - 10);
        task.uid = uid;
        return task;
    }

    /**
     * Mode 7: offsets are reset to 0 and sizes summed into totalSize, so progress starts at zero
     * for every item; no operation is built here because dispatchState builds one per item.
     */
    public static MailFetchTask createUploadTask(IntMap message, Vector items, String directory) {
        MailFetchTask task = new MailFetchTask(TaskRunner.getInstance(), (byte) 7);
        for (int i = 0; i < items.size(); i++) {
            AttachmentItem item = (AttachmentItem) items.elementAt(i);
            item.offset = 0L;
            task.totalSize += item.size;
        }
        task.message = message;
        task.attachments = items;
        task.baseDir = directory;
        return task;
    }

    /**
     * States up to 2 belong to the base task; after that each call sends the mode's request while
     * the task is not finished and returns 1, or returns 0 once finished. In mode 7, dispatchState
     * sends nothing when no item is left, but the result is still 1.
     */
    public byte execute() {
        byte flag;

        if (state <= 2) {
            flag = super.execute();
        } else if (!isFinished()) {
            switch (mode) {
            case 5:
            case 6:
                writeTo(this.operation, (byte) 2);
                break;
            case 7:
                dispatchState();
                break;
            }
            flag = 1;
        } else {
            flag = 0;
        }

        // A 0 result ends the task, so a partially written attachment is removed here rather than
        // left on disk.
        if (flag == 0) {
            if (currentFile != null) {
                deleteFile(currentFile);
                closeQuietly(currentFile);
                currentFile = null;
            }
        }

        return flag;
    }

    /**
     * Selects the item at itemIndex and sends a file-get request for it; the response is handled
     * by uploadItem through handleObjectEvent in state 3.
     */
    private void dispatchState() {
        currentItem = null;
        seqRepeats = 0;

        if (itemIndex < attachments.size()) {
            currentItem = (AttachmentItem) attachments.elementAt(itemIndex);

            // Each call with a nonzero itemIndex adds the size of the item before it, so
            // baseOffset equals the bytes of all earlier items when items are dispatched once
            // each.
            if (itemIndex > 0) {
                baseOffset += ((AttachmentItem) attachments.elementAt(itemIndex - 1)).size;
            }
        }

        if (currentItem == null) {
            return;
        }

        tempDir = AddressUtil.nextId();
        sourceUri = currentItem.uri;

        // On this platform combination the request carries 122880 instead of -1 as its fourth
        // argument; the same condition, through useChunkedTransfer, makes uploadItem end the item
        // on an empty block.
        if (PlatformFlags.isEmulator() && PlatformFlags.getPlatformId() == 19) {
            operation = StanzaBuilder.getInstance().buildFileGet(tempDir, sourceUri,
                    currentItem, 122880, false, false);
        } else {
            operation = StanzaBuilder.getInstance().buildFileGet(tempDir, sourceUri,
                    currentItem, -1, false, false);
        }

        writeTo(operation, (byte) 2);
    }

    /**
     * Closes and clears currentFile without deleting it, so the next item gets a fresh file from
     * openItemFile instead of reusing the finished one.
     */
    private void runFetchState() {
        if (currentFile != null) {
            try {
                currentFile.close();
            } catch (Exception e) {
            }

            currentFile = null;
        }
    }

    /**
     * Reads one attachment response: a status element, then pairs of a chunk element and a binary
     * block appended to the file at currentItem.offset. Returns 1 with state 3 to fetch the next
     * item, 0 when all items are done or the task was cancelled, or the dispatchString result on
     * error.
     */
    private byte uploadItem(int statusCode, RecordStream in) {
        OutputStream out = null;
        // Returns the existing currentFile after a reconnect, so writing resumes where the last
        // attempt stopped.
        currentFile = openItemFile(currentItem);

        if (currentFile == null) {
            // 5162 covers createTempFile returning null, for example when the directory has less
            // free space than the item size.
            return dispatchString(5162, (String) null);
        }

        try {
            // Opening at the saved offset is what lets a retried download continue rather than
            // overwrite the bytes already written.
            out = currentFile.openOutputStreamAt(currentItem.offset);
            StanzaBuilder stanzaBuilder = StanzaBuilder.getInstance();
            XmlElement element = getCallback().readResource(in);

            if (StanzaBuilder.getInstance().isError(element)) {
                int errorCode = stanzaBuilder.parseErrorCode(element);

                if (out != null) {
                    closeQuietly(out);
                    out = null;
                }

                return dispatchString(errorCode, (String) null);
            }

            int resultCode = -1;

            while (!isFinished()) {
                element = getCallback().readResource(in);

                if (stanzaBuilder.isError(element)) {
                    resultCode = stanzaBuilder.parseErrorCode(element);
                    break;
                }

                // An out-of-order seq is treated as connection failure 6000, which
                // handleStringEvent retries in mode 7.
                if (applyAccountResult(element)) {
                    resultCode = 6000;
                    break;
                }

                // Passing baseOffset plus the item offset makes the percentage cover the whole
                // batch, not just this item.
                int bytesWritten = copyWithProgress(in, out, itemIndex, attachments.size(),
                        totalSize, baseOffset + currentItem.offset);

                if (bytesWritten == -1) {
                    resultCode = 6000;
                    break;
                }

                // Advancing the offset after each block keeps it equal to the bytes on disk, which
                // a reconnect relies on when reopening the file.
                currentItem.offset += bytesWritten;
                sleepQuietly(10);

                // Chunked transfers end on an empty read, others on the end marker
                if (!useChunkedTransfer() && stanzaBuilder.isEnd(element)
                        || useChunkedTransfer() && bytesWritten == 0) {
                    if (out != null) {
                        closeQuietly(out);
                        out = null;
                    }

                    if (currentFile != null) {
                        // The size is taken from the file actually written and replaces the size
                        // the server advertised.
                        currentItem.size = currentFile.size();
                        // Set first to the plain name; saveWithUniqueName overwrites it with the
                        // final renamed path.
                        currentItem.path = new StringBuffer().append(baseDir).append(
                                currentItem.name).toString();

                        String filePath = currentItem.name;
                        saveWithUniqueName(currentFile, filePath, baseDir);

                        // Flag 2 marks the item complete; mergeAttachmentInfo sets the message's
                        // all-done bit only when every entry carries it.
                        currentItem.flags = 2;
                    }

                    mergeAttachmentInfo(message, attachments);

                    // If the record cannot be stored, the downloaded file is removed and the item
                    // reported as failed with 5162.
                    if (!MailService.getInstance().saveMail(message)) {
                        deleteFile(currentFile);
                        currentFile = null;
                        return dispatchString(5162, (String) null);
                    }

                    // Acknowledges the finished file by its source uri; this write uses mode byte
                    // 0 where requests use 2.
                    String[] nameFilter = new String[] { sourceUri };
                    operation = StanzaBuilder.getInstance().buildAttachBatch(nameFilter, false);
                    writeTo(operation, (byte) 0);

                    // Closing the file before advancing itemIndex makes the next item open a new
                    // file.
                    runFetchState();
                    itemIndex++;
                    break;
                }

            }

            if (out != null) {
                closeQuietly(out);
                out = null;
            }

            // On cancellation the partial file is removed and the connection released before
            // ending.
            if (isFinished()) {
                deleteFile(currentFile);
                closeQuietly(currentFile);
                currentFile = null;

                releaseConnection(true);
                return 0;
            }

            // A positive code comes from an error element or from the 6000 set for a bad seq.
            if (resultCode > 0) {
                return dispatchString(resultCode, (String) null);
            }

            if (itemIndex >= attachments.size()) {
                notifyObject(5159, (Object) null);
                return 0;
            }

            // State 3 makes the next execute call dispatchState for the following item.
            setState((byte) 3);
            return 1;
        } catch (Exception e) {
            if (out != null) {
                closeQuietly(out);
                out = null;
            }

            return dispatchString(6000, (String) null);
        } finally {
            if (out != null) {
                closeQuietly(out);
                out = null;
            }
        }
    }

    /**
     * Renames the finished temp file to the item name made unique in baseDir: with report.pdf
     * already present, it becomes report(1).pdf. If that rename throws, it tries "invalid name"
     * plus the original extension, and if that also throws the recorded path is the original name
     * with .tmp appended.
     */
    private void saveWithUniqueName(FileHandle filePath, String originalName, String baseDir) {
        if (originalName == null) {
            return;
        }

        try {
            String finalName = uniqueName(originalName, baseDir);

            filePath.rename(finalName);

            currentItem.path = new StringBuffer().append(baseDir).append(
                    finalName).toString();
        } catch (Exception e) {
            String extension = "";
            // Requiring the dot past position 0 means a name like .profile gives no extension,
            // while a.b.txt gives .txt.
            int dotIndex = originalName.lastIndexOf('.');

            if (dotIndex > 0) {
                extension = originalName.substring(dotIndex);
            }

            String fallbackName = new StringBuffer().append("invalid name").append(
                    extension).toString();

            try {
                String fallbackUnique = uniqueName(fallbackName, baseDir);
                filePath.rename(fallbackUnique);

                currentItem.path = new StringBuffer().append(baseDir).append(
                        fallbackUnique).toString();
            } catch (Exception e1) {
                currentItem.path = new StringBuffer().append(baseDir).append(
                        originalName).append(".tmp").toString();
            }
        }
    }

    /**
     * Returns currentFile when one is open, otherwise a new temp file, or null when createTempFile
     * fails.
     */
    private FileHandle openItemFile(AttachmentItem attachment) {
        FileHandle file = null;

        try {
            if (currentFile != null) {
                file = currentFile;
            } else {
                file = createTempFile(currentItem, baseDir);
            }
        } catch (Exception e) {
            if (file != null) {
                deleteFile(file);
                closeQuietly(file);
                file = null;
            }
        }

        return file;
    }

    /**
     * True on the same platform condition that changes the request in dispatchState; uploadItem
     * then ends an item on a zero-length block instead of an end marker.
     */
    private boolean useChunkedTransfer() {
        return PlatformFlags.isEmulator() && PlatformFlags.getPlatformId() == 19;
    }

    /**
     * In mode 7, code 6000 releases the connection and drops back to state 1 so the base task
     * reconnects, keeping currentFile for resuming. Any other code, or running out of retries,
     * deletes the partial file before reporting.
     */
    public byte handleStringEvent(int code, String text) {
        if (mode == 7 && code == 6000) {
            if (retryCount > 3) {
                if (currentFile != null) {
                    deleteFile(currentFile);
                    closeQuietly(currentFile);
                    currentFile = null;
                }

                notifyString(5162, (String) null);
                return 0;
            }

            releaseConnection(true);
            setState((byte) 1);

            retryCount++;
            return 1;
        }

        if (currentFile != null) {
            deleteFile(currentFile);
            closeQuietly(currentFile);
            currentFile = null;
        }

        return super.handleStringEvent(code, text);
    }

    /**
     * Ignored once finished; states up to 2 go to the base task. Mode 5 reads the part list in
     * state 3 and the bodies in state 4, clearing the mail service's current entry whenever that
     * phase returns 0.
     */
    public byte handleObjectEvent(int code, Object data) {
        if (isFinished()) {
            return 0;
        }

        if (state <= 2) {
            return super.handleObjectEvent(code, data);
        }

        byte r = 0;

        switch (mode) {
        case 5:
            if (state == 3) {
                r = fetchPartList(code, (RecordStream) data);
            } else if (state == 4) {
                r = saveAttachments(code, (RecordStream) data);
            }
            if (r == 0) {
                MailService.getInstance().clearCurrent();
            }
            break;
        case 6:
            r = saveMessage(code, (RecordStream) data);
            break;
        case 7:
            if (state == 3) {
                // Returned directly, so mode 7 skips the finished check below; uploadItem handles
                // cancellation itself.
                return uploadItem(code, (RecordStream) data);
            }
            break;
        }

        // A task cancelled while handling this response releases its connection and reports 0
        // whatever the handler returned.
        if (isFinished()) {
            releaseConnection(true);
            r = 0;
        }

        return r;
    }

    /**
     * Reads search result pages while each has partial="true", adding their parts to values, types
     * and sizes. When a page is not partial it sends one fetch for all collected values and
     * returns 1. Example: a partial page with 3 parts, then a final page with 2, yields one fetch
     * of 5 values; a first page with no parts ends with 5160 and no fetch.
     */
    private byte fetchPartList(int unusedCode, RecordStream in) {
        XmlElement parsedRoot;

        try {
            values = new Vector();
            types = new Vector();
            sizes = new Vector();

            boolean partial = true;
            int partialCount = 0;

            do {
                if (!partial) {
                    if (values == null || values.size() == 0) {
                        notifyObject(5160, (Object) null);
                        return 0;
                    }

                    if (isFinished()) {
                        return 0;
                    }

                    // Parts are requested in the order processAttachmentList sorted them, so
                    // saveAttachments can match each reply to index i.
                    String[] attachmentArray = new String[values.size()];
                    values.copyInto(attachmentArray);

                    operation = StanzaBuilder.getInstance().buildFetch(attachmentArray,
                            SettingsStore.activeStore.isEncrypted(), 0,
                            2560L,
                            BaseGameCanvas.screenHeight - TitleBar.getInstance().getHeight2() * 2,
                            BaseGameCanvas.screenWidth - 10);
                    // Returns 1 so the task continues and the reply to this fetch reaches
                    // saveAttachments.
                    advanceState();
                    return 1;
                }

                if (isFinished()) {
                    return 0;
                }

                parsedRoot = getCallback().readResource(in);

                if (StanzaBuilder.getInstance().isError(parsedRoot)) {
                    return dispatchString(StanzaBuilder.getInstance().parseErrorCode(parsedRoot),
                            (String) null);
                }

                // Only the exact value "true" continues paging; a missing or different attribute
                // marks the last page.
                partial = parsedRoot.getAttribute("partial") != null
                        && parsedRoot.getAttribute("partial").equals("true");

                Vector children = parsedRoot.getChildren();
                if (children == null || children.size() == 0) {
                    notifyObject(5160, (Object) null);
                    return 0;
                }

                // Fails only when a sender address is non-empty and not a valid email.
                if (!processAttachmentList(children)) {
                    return dispatchString(5158, (String) null);
                }

                // A page with no parts is treated as the last one even if it says partial, which
                // ends the paging.
                int partCount = sumPartSizes(parsedRoot);
                if (partCount == 0) {
                    partial = false;
                }
                partialCount += partCount;
            } while (partialCount != 0);

            notifyObject(5160, (Object) null);
            return 0;
        } catch (IOException e) {
            return dispatchString(5158, (String) null);
        }
    }

    /**
     * Reads one element and body per collected value in order, tags it with the sizes and types
     * entries at the same index parsed as longs into keys 7 and 27, and stores it with saveMail.
     * Progress goes out as 5153 at 0 percent and 5154 at 100 percent per part, with a 200 ms pause
     * between parts.
     */
    private byte saveAttachments(int unusedCode, RecordStream in) {
        notifyObject(5152, (Object) null);
        int total = values.size();
        int current = 0;

        try {
            for (int i = 0; i < total; i++) {
                if (isFinished()) {
                    return 0;
                }

                current = i + 1;
                notifyObject(5153, (Object) AddressUtil.formatProgress(total, current, 0));

                IntMap partMap = new IntMap();

                // fetchPart returns 0 when cancelled, and that ends this phase without an error.
                if (fetchPart(in, partMap, current, total) == 0) {
                    return 0;
                }

                partMap.putLong(7,
                        TextUtils.parseLongOrDefault((String) sizes.elementAt(current - 1)));
                partMap.putLong(27,
                        TextUtils.parseLongOrDefault((String) types.elementAt(current - 1)));

                if (isFinished()) {
                    return 0;
                }

                notifyObject(5154,
                        (Object) AddressUtil.formatProgress(total, current, 100));

                if (!MailService.getInstance().saveMail(partMap)) {
                    return dispatchString(5158, (String) null);
                }

                sleepQuietly(200);
            }
        } catch (Exception e) {
            // Errors are reported only for a running task; a cancelled one just returns.
            if (!isFinished()) {
                dispatchString(5158, (String) null);
            }

            return 0;
        }

        if (trimOld) {
            runSendState();
        }

        // 5159 carries the number of parts saved.
        notifyObject(5159, new Integer(total));
        return 0;
    }

    /**
     * Mode 6: reads one part, keys it by uid under 20 and updates the existing record; any error,
     * including a failed update, is reported as 5158.
     */
    private byte saveMessage(int unusedCode, RecordStream in) {
        if (isFinished()) {
            return 0;
        }

        notifyObject(5153,
                (Object) AddressUtil.formatProgress(1, 1, 0));

        try {
            IntMap partMap = new IntMap();

            if (fetchPart(in, partMap, 1, 1) == 0) {
                return 0;
            }

            partMap.putLong(20, uid);

            if (!MailService.getInstance().updateMail(partMap)) {
                return dispatchString(5158, (String) null);
            }
        } catch (Exception e) {
            return dispatchString(5158, (String) null);
        }

        notifyObject(5159, (Object) null);
        return 0;
    }

    /**
     * No-op for null or missing files; delete errors are ignored so cleanup never throws.
     */
    private void deleteFile(FileHandle file) {
        try {
            if (file != null && file.exists()) {
                file.delete();
                file = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends each section returned by applyRoot to its handler by lowercased name: hdp to
     * applyHeaders, main to applyMainPart and amp to applyFileParts; other names are skipped.
     */
    private void applyParts(XmlElement element, IntMap dataMap) {
        Vector relevantPlaceHolders = applyRoot(element, dataMap);
        int count = relevantPlaceHolders == null ? 0 : relevantPlaceHolders.size();

        for (int i = 0; relevantPlaceHolders != null && i < count; i++) {
            XmlElement placeHolder = (XmlElement) relevantPlaceHolders.elementAt(i);
            String name = placeHolder.getName().toLowerCase();

            if (name.equals("hdp")) {
                applyHeaders(placeHolder, dataMap);
            } else if (name.equals("main")) {
                applyMainPart(placeHolder, dataMap);
            } else if (name.equals("amp")) {
                applyFileParts(placeHolder, dataMap);
            }
        }
    }

    /**
     * Walks root, then its first child, which supplies v (key 6) and sz (key 19), then that
     * child's first child, whose children are the sections returned. Returns null when v is absent
     * or the first child has no children; a root without children throws, which the callers' catch
     * blocks report as 5158.
     */
    private Vector applyRoot(XmlElement dataRoot, IntMap mail) {
        if (dataRoot == null) {
            return null;
        }

        XmlElement childElement = (XmlElement) dataRoot.getChildren().elementAt(0);
        String version = childElement.getAttribute("v");

        if (version != null) {
            mail.putString(6, version);

            long size = TextUtils.parseLongOrDefault(childElement.getAttribute("sz"));
            mail.putLong(19, size);

            if (childElement.getChildren() == null) {
                return null;
            }

            return ((XmlElement) childElement.getChildren().elementAt(0)).getChildren();
        }

        return null;
    }

    /**
     * Maps headers by their exact n attribute to keys: From to both 8 and 2, To 9, Subject 0, Cc
     * 10, Bcc 11, reply-to 18 and SentDate 3. Address headers pass through formatAddress, and a
     * missing value becomes an empty string.
     */
    private void applyHeaders(XmlElement headerSection, IntMap headerMap) {
        if (headerSection == null) {
            return;
        }

        Vector headerElements = headerSection.getChildren();

        for (int i = 0; headerElements != null && i < headerElements.size(); i++) {
            XmlElement elementItem = (XmlElement) headerElements.elementAt(i);

            String name = elementItem.getAttribute("n");
            String value = elementItem.getText();

            if (value == null) {
                value = "";
            }

            if (name.equals("From")) {
                String normalized = AddressUtil.formatAddress(value);
                headerMap.putString(8, normalized);
                headerMap.putString(2, normalized);
            } else if (name.equals("To")) {
                headerMap.putString(9, AddressUtil.formatAddress(value));
            } else if (name.equals("Subject")) {
                headerMap.putString(0, value);
            } else if (name.equals("Cc")) {
                headerMap.putString(10, AddressUtil.formatAddress(value));
            } else if (name.equals("Bcc")) {
                headerMap.putString(11, AddressUtil.formatAddress(value));
            } else if (name.equals("reply-to")) {
                headerMap.putString(18, AddressUtil.formatAddress(value));
            } else if (name.equals("SentDate")) {
                // A date that fails to parse, or parses to zero or less, is replaced by the
                // current time so key 3 always holds a positive value.
                long sentDate;
                try {
                    sentDate = new HttpDate().parseMillis(value);
                } catch (RuntimeException e) {
                    sentDate = -1;
                }

                if (sentDate <= 0) {
                    headerMap.putLong(3, System.currentTimeMillis());
                } else {
                    headerMap.putLong(3, sentDate);
                }
            }
        }
    }

    /**
     * Adds bits to the load mode in key 17 without clearing any already set: 2 when big="true", 1
     * when t="html", which also sets key 26. Example: an existing 0 with both attributes gives 3.
     */
    private void applyMainPart(XmlElement mainSection, IntMap metadataMap) {
        if (mainSection == null) {
            return;
        }

        byte existingLoadMode = 0;

        if (metadataMap.getByte(17) != null) {
            existingLoadMode = metadataMap.getByte(17);
        }

        String bigAttr = mainSection.getAttribute("big");
        if (bigAttr != null && bigAttr.toLowerCase().equals("true")) {
            existingLoadMode |= 2;
        }

        String typeAttr = mainSection.getAttribute("t");
        if (typeAttr != null && typeAttr.toLowerCase().equals("html")) {
            existingLoadMode |= 1;
            metadataMap.putBoolean(26, true);
        }

        metadataMap.putByte(17, existingLoadMode);

        // The first child gives the body uri (key 13) and size (key 14, later the progress total
        // in fetchAndStoreBody); a grandchild's count goes to key 28, and a non-numeric count
        // throws, which callers report as 5158.
        if (mainSection.getChildren() != null) {
            XmlElement childElement = (XmlElement) mainSection.getChildren().elementAt(0);

            String uri = childElement.getAttribute("uri");
            if (uri != null) {
                metadataMap.putString(13, uri);
            }

            String sizeAttr = childElement.getAttribute("sz");
            if (sizeAttr != null) {
                metadataMap.putLong(14, TextUtils.parseLongOrDefault(sizeAttr));
            }

            Vector subChildren = childElement.getChildren();
            XmlElement subChild = subChildren == null || subChildren.size() == 0 ? null
                    : (XmlElement) subChildren.elementAt(0);

            if (subChild != null && subChild.getAttribute("count") != null) {
                metadataMap.putInt(28,
                        Integer.parseInt(subChild.getAttribute("count")));
            }
        }
    }

    /**
     * Builds an AttachmentItem for each fl element with a non-blank uri, copying sz, n, cid and t.
     * Only items with a non-empty name are kept, and keys 22 and 16 are written only when at least
     * one is kept, so fetchAndStoreBody can test key 16 for null.
     */
    private void applyFileParts(XmlElement attachmentSection, IntMap attachmentMap) {
        if (attachmentSection == null) {
            return;
        }

        Vector fileElements = attachmentSection.getChildren();
        Vector attachments = new Vector();
        int size = fileElements == null ? 0 : fileElements.size();

        for (int i = 0; fileElements != null && i < size; i++) {
            XmlElement fileElement = (XmlElement) fileElements.elementAt(i);

            if (!fileElement.getName().equals("fl")) {
                continue;
            }

            String uri = fileElement.getAttribute("uri");

            if (uri == null || uri.trim().equals("")) {
                continue;
            }

            AttachmentItem attachmentRecord = new AttachmentItem();

            if (fileElement.getAttribute("sz") != null) {
                attachmentRecord.size = TextUtils.parseIntOrDefault(fileElement
                        .getAttribute("sz"));
            }

            if (fileElement.getAttribute("uri") != null) {
                attachmentRecord.uri = fileElement.getAttribute("uri");
            }

            if (fileElement.getAttribute("n") != null) {
                attachmentRecord.name = fileElement.getAttribute("n");
            }

            if (fileElement.getAttribute("cid") != null) {
                attachmentRecord.contentId = fileElement.getAttribute("cid");
            }

            if (fileElement.getAttribute("t") != null) {
                attachmentRecord.mimeType = fileElement.getAttribute("t");
            }

            if (attachmentRecord.mimeType != null
                    && !attachmentRecord.mimeType.trim().equals("")) {
                attachmentRecord.mimeType = attachmentRecord.mimeType
                        .toLowerCase();

                // A forwarded message takes its display name from settings string 632, so it is
                // kept even without an n attribute.
                if (attachmentRecord.mimeType.equals("message/rfc822")) {
                    attachmentRecord.name = SettingsStore
                            .getString(632);
                }

                // An HTML attachment sets bit 1 of the load mode, the same bit applyMainPart sets
                // for an HTML body.
                if (attachmentRecord.mimeType.equals("text/html")) {
                    byte loadMode = 0;

                    if (attachmentMap.getByte(17) != null) {
                        loadMode = attachmentMap.getByte(17);
                    }

                    attachmentMap.putByte(17, (byte) (loadMode | 1));
                }
            }

            if (attachmentRecord.name != null && !attachmentRecord.name.equals("")) {
                attachments.addElement(attachmentRecord);
            }

            // Set after the item may have been added; the list holds the same object, so the kept
            // entry still gets the flag.
            String previewAttr = fileElement.getAttribute("preview");

            if (previewAttr != null && previewAttr.equals("true")) {
                attachmentRecord.preview = true;
            } else {
                attachmentRecord.preview = false;
            }
        }

        if (attachments.size() > 0) {
            attachmentMap.putObject(22, attachments);
            attachmentMap.putString(16, AddressUtil.encodeList(attachments));
        }
    }

    /**
     * Reads the part's element, applies its sections to the map, then reads its body. Returns 1 on
     * success, 0 if the task was cancelled between steps, or the dispatchString result for an
     * error element.
     */
    private byte fetchPart(RecordStream binaryInput, IntMap mail, int index,
            int count) throws IOException {
        XmlElement parsedNode = getCallback().readResource(binaryInput);

        if (StanzaBuilder.getInstance().isError(parsedNode)) {
            return dispatchString(StanzaBuilder.getInstance().parseErrorCode(parsedNode),
                    (String) null);
        }

        if (isFinished()) {
            return 0;
        }

        applyParts(parsedNode, mail);

        if (isFinished()) {
            return 0;
        }

        fetchAndStoreBody(binaryInput, mail, index, count);
        return 1;
    }

    /**
     * Reads one body block into memory, using key 14 as the progress total (or -1 when absent),
     * and stores it decoded as UTF-8 under key 15 with key 12 cleared. Key 17 always gains bit 1,
     * and gains 16 when there is no attachment list and hasFlag finds no bit 2: a plain 0 becomes
     * 17, a big body with value 2 becomes 3.
     */
    private void fetchAndStoreBody(RecordStream binaryInput, IntMap mail, int index,
            int count) throws IOException {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            long bodySize = -1;

            if (mail.getLong(14) != null) {
                bodySize = mail.getLong(14).longValue();
            }

            copyWithProgress(binaryInput, byteStream, index, count, bodySize, 0);
            mail.putString(15,
                    TextUtils.decodeBytes(byteStream.toByteArray(), "utf-8"));
            mail.putString(12, "");
        } finally {
            closeQuietly(byteStream);
        }

        byte loadMode = 0;

        if (mail.getByte(17) != null) {
            loadMode = mail.getByte(17).byteValue();
        }

        if (mail.getString(16) == null) {
            if (!MailService.getInstance().hasFlag(loadMode, (byte) 2)) {
                loadMode |= 16;
            }
        }

        mail.putByte(17, (byte) (loadMode | 1));
    }

    /**
     * Replaces entries in the message's list by matching uri, re-encodes the list into key 16, and
     * sets bit 32 of key 17 only when every entry has flags 2. The message must already hold a
     * list under key 22; otherwise an exception reaches uploadItem's catch as 6000.
     */
    private void mergeAttachmentInfo(IntMap message, Vector attachmentList) {
        Vector existingAttachments = (Vector) message.getObject(22);

        mergeItems(existingAttachments, attachmentList);
        boolean allCompleted = true;

        for (int i = 0; i < existingAttachments.size(); i++) {
            AttachmentItem item = (AttachmentItem) existingAttachments.elementAt(i);

            if (item.flags != 2) {
                allCompleted = false;
                break;
            }
        }

        message.putString(16, AddressUtil.encodeList(existingAttachments));
        message.putObject(22, existingAttachments);

        if (allCompleted) {
            byte loadMode = 0;

            if (message.getByte(17) != null) {
                loadMode = message.getByte(17);
            }

            message.putByte(17, (byte) (loadMode | 32));
        }
    }

    /**
     * Each new item replaces, at the same position, every existing entry with an equal uri; new
     * items with a null uri or no match are not added.
     */
    private void mergeItems(Vector largerList, Vector smallerList) {
        for (int i = 0; i < smallerList.size(); i++) {
            AttachmentItem newFile = (AttachmentItem) smallerList.elementAt(i);

            for (int j = 0; j < largerList.size(); j++) {
                AttachmentItem currentAttachment = (AttachmentItem) largerList
                        .elementAt(j);

                if (newFile.uri
                        == null
                        || !newFile.uri.equals(currentAttachment.uri)) {
                    continue;
                }

                largerList.removeElement(currentAttachment);
                largerList.insertElementAt(newFile, j);
            }
        }
    }

    /**
     * Returns true, which the caller treats as failure 6000, when a seq is present and neither
     * equals seqRepeats nor is -1; an accepted seq increments seqRepeats. Example: seq 0, 1, 2 are
     * accepted, and a repeated 1 then fails against an expected 3. Chunks without seq are accepted
     * and not counted.
     */
    private boolean applyAccountResult(XmlElement statusElement) {
        String seq = statusElement.getAttribute("seq");

        if (seq != null && seq.length() > 0) {
            seqNumber = TextUtils.parseIntOrDefault(seq);

            if (seqNumber == seqRepeats || seqNumber == -1) {
                seqRepeats++;
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Reads an int length, then exactly that many bytes in buffer-sized pieces, writing and
     * flushing each. It throws IOException if the stream ends early, stops early when cancelled,
     * and returns the bytes copied, 0 for an empty block.
     */
    public int copyWithProgress(RecordStream binaryInput, OutputStream outputStream,
            int index, int count, long totalSize, long offset) throws IOException {
        int inSize = 0;
        int currentProgress = 0;

        int limit = binaryInput.readInt();

        while (!isFinished() && inSize < limit) {
            int blockSize = limit - inSize > buffer.length ? buffer.length : limit - inSize;

            int readSize = binaryInput.readBytes(buffer, 0, blockSize);

            if (readSize == -1) {
                throw new IOException();
            }

            outputStream.write(buffer, 0, readSize);
            outputStream.flush();

            inSize += readSize;

            // Skipped for a zero total to avoid dividing by it; example: offset 2000, 3000 bytes
            // read, total 10000 reports (2000 + 3000) * 100 / 10000 = 50 percent.
            if (totalSize != 0) {
                notifyObject(5154, (Object) AddressUtil.formatProgress(count, index,
                        (int) ((offset + inSize) * 100L / totalSize)));
            }

            sleepQuietly(10);
        }

        return inSize;
    }

    /**
     * Adds the child counts of every child of the page root; fetchPartList treats a zero sum as
     * the last page.
     */
    private int sumPartSizes(XmlElement parser) {
        int size = 0;
        Vector children = parser.getChildren();

        for (int i = 0; i < children.size(); i++) {
            XmlElement temp = (XmlElement) children.elementAt(i);
            size += temp.getChildCount();
        }

        return size;
    }

    /**
     * For each t="ma" child, checks the sender address, resolves it to a contact key, and inserts
     * each component with a non-empty v, keeping the three vectors sorted by the numeric rt.
     * Contacts from getFolders that no sender in this page matched then get 128 under field 13.
     * Returns false only on an invalid sender address.
     */
    private boolean processAttachmentList(Vector attachments) {
        long historyDate = 0;
        String revisionID = "";
        String subject = "";
        Vector messageIds = MailService.getInstance().getFolders(
                SettingsStore.activeStore.getKey());

        for (int i = 0; i < attachments.size(); i++) {
            XmlElement messages = (XmlElement) attachments.elementAt(i);

            String messageType = messages.getAttribute("t");

            if (messageType != null && messageType.equals("ma")) {
                String messageId = messages.getAttribute("v");

                if (messageId != null && messageId.length() > 0
                        && !ContactUtil.isValidEmail(messageId)) {
                    return false;
                }

                long contextId = resolveAttachment(messageId, messageIds);
                Vector components = messages.getChildren();

                if (components != null) {
                    for (int j = 0; j < components.size(); j++) {
                        XmlElement component = (XmlElement) components.elementAt(j);
                        String componentPrincipal = component.getAttribute("rt");

                        // The insert position is found before v is checked, but an empty v skips
                        // the insert, so the vectors stay aligned.
                        int index = findInsertIndex(types, componentPrincipal);

                        String collectionId = component.getAttribute("v");

                        if (collectionId == null || collectionId.length() == 0) {
                            continue;
                        }

                        values.insertElementAt(collectionId, index);
                        types.insertElementAt(componentPrincipal, index);
                        sizes.insertElementAt(contextId + "", index);
                    }
                }
            }
        }

        // resolveAttachment removed every matched contact from messageIds, so only unmatched ones
        // remain for this update.
        for (int i = 0; i < messageIds.size(); i++) {
            MailItem mailItem = (MailItem) messageIds.elementAt(i);
            IntMap changes = new IntMap();

            changes.putShort(13, (short) 128);
            MailService.getInstance().updateContactFields(mailItem, changes);
        }

        int index = -1;

        // Skip everything up to and including the last message already seen
        if (types.size() > 0 && TextUtils.parseLongOrDefault((String) types.elementAt(0))
                <= SettingsStore.activeStore.getMessageSize()) {
            // The last entry whose value equals the stored display name is the cut point. Example:
            // types 5, 7, 9, values a, b, c, stored size 6 and name b removes the first two and
            // keeps c.
            String selectedValue = SettingsStore.activeStore.getDisplayName();

            for (int i = 0; i < values.size(); i++) {
                String item = (String) values.elementAt(i);

                if (item.equals(selectedValue)) {
                    index = i;
                }
            }
        }

        if (index >= 0) {
            for (int i = 0; i <= index; i++) {
                types.removeElementAt(0);
                values.removeElementAt(0);
                sizes.removeElementAt(0);
            }
        }

        return true;
    }

    /**
     * Returns the first position whose parsed entry is at least the new value, so equal values go
     * before existing ones and the list stays ascending. Example: entries 3, 5, 8 and value 5
     * gives 1; value 9 gives 3.
     */
    private int findInsertIndex(Vector list, String value) {
        int size = list.size();

        for (int i = 0; i < size; i++) {
            String entry = (String) list.elementAt(i);
            long parsedValue = TextUtils.parseLongOrDefault(value);

            if (parsedValue <= TextUtils.parseLongOrDefault(entry)) {
                return i;
            }
        }

        return size;
    }

    /**
     * Returns the contact key for an address, defaulting to lastLoginId when the address is empty
     * or a new contact cannot be added. A known contact marked spam gets 1 under field 13 and is
     * removed from existingList so processAttachmentList does not mark it again.
     */
    private long resolveAttachment(String address, Vector existingList) {
        long id = SettingsStore.lastLoginId;

        if (address != null && address.length() > 0) {
            MailItem existing = MailService.getInstance().getContact(address);

            if (existing == null) {
                MailItem contact = new MailItem();
                contact.mailId = SettingsStore.activeStore.mailId;
                contact.fullName = address;
                contact.address = "";

                // The domain part is split with AddressUtil into the new contact's email address
                // and, parsed as an int, its message count.
                String localAddress = AddressUtil.getMailDomain(address);

                contact.emailAddress = AddressUtil.getServerHost(localAddress);
                contact.messageCount = TextUtils.parseIntOrDefault(AddressUtil
                        .getServerPort(localAddress));
                contact.timestamp = SettingsStore.activeStore.getKey();

                if (MailService.getInstance().addContact(contact)) {
                    id = contact.getKey();
                }
            } else {
                id = existing.getKey();

                if (existing.isSpam()) {
                    IntMap updates = new IntMap();

                    updates.putShort(13, (short) 1);
                    MailService.getInstance().updateContactFields(existing, updates);
                }

                existingList.removeElement(existing);
            }
        }

        return id;
    }

    /**
     * Runs the reminder after a mode-5 save. On the emulator, remind 4 pauses the canvas instead;
     * otherwise remind 1 runs the send tick, 2 the receive tick, 3 both, and any other value
     * nothing, only inside the configured time window.
     */
    private void runSendState() {
        int remind = SettingsStore.remind;

        if (PlatformFlags.isEmulator() && remind == 4) {
            BaseGameCanvas.getInstance().onPause();
            return;
        }
        // Minutes since the epoch after adding the time offset; the hour and minute below come
        // from it.
        long now = (System.currentTimeMillis() + AddressUtil
                .getTimeOffset()) / 60000;

        int minutes = (int) (now % 60);
        int hours = (int) (now / 60 % 24);
        // Hours go in the high 16 bits and minutes in the low bits, so values compare in time
        // order: 13:45 is (13 << 16) | 45 = 852013.
        int timeValue = (hours << 16) | minutes;

        // Only remind inside the configured time window, which may wrap past midnight
        boolean inWindow = SettingsStore.reminderTimerEnd > SettingsStore.reminderTimerStart
                ? !(timeValue < SettingsStore.reminderTimerStart || timeValue > SettingsStore.reminderTimerEnd)
                : !(timeValue < SettingsStore.reminderTimerStart && timeValue > SettingsStore.reminderTimerEnd);

        // With end above start, times inside that range inclusive pass; otherwise a time is
        // outside only when it is both before start and after end. Example: start 22:00, end
        // 06:00, 03:00 passes, 12:00 does not.
        if (!inWindow) {
            return;
        }

        if (remind == 1) {
            AddressUtil.runSendTick();
        } else if (remind == 2) {
            AddressUtil.runReceiveTick();
        } else if (remind == 3) {
            AddressUtil.runSendTick();
            AddressUtil.runReceiveTick();
        }
    }

    /**
     * Closes a FileHandle, InputStream or OutputStream, ignoring IOException; null and other types
     * are left alone.
     */
    private void closeQuietly(Object streamObj) {
        if (streamObj == null) {
            return;
        }

        try {
            if (streamObj instanceof FileHandle) {
                ((FileHandle) streamObj).close();
            }

            if (streamObj instanceof InputStream) {
                ((InputStream) streamObj).close();
            }

            if (streamObj instanceof OutputStream) {
                ((OutputStream) streamObj).close();
            }

            if (streamObj instanceof ByteArrayOutputStream) {
                ((ByteArrayOutputStream) streamObj).close();
            }
        } catch (IOException e) {
        }

        streamObj = null;
    }

    /**
     * Short pauses between blocks and parts; an interruption is ignored and the pause just ends
     * early.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Checks the directory (creating parents if it is missing) and its free space, a known space
     * smaller than the item size throwing 5161 so null is returned. Then it cleans the name, opens
     * a unique name.tmp in the directory, and falls back to a unique "invalid name" plus extension
     * plus .tmp when that handle comes back closed. It creates the file if needed and records its
     * path with offset 0.
     */
    private FileHandle createTempFile(AttachmentItem item, String directory) {
        FileHandle folder = null;
        FileHandle file = null;

        try {
            folder = FileHandle.openFile(directory, false);

            if (!folder.exists()) {
                folder.createParentDirs();
            }

            long available = folder.availableSize();

            // An available size of -1 means the size is unknown, and the check is skipped.
            if (available != -1 && item.size > available) {
                throw new IOException("5161");
            }

            folder.close();
            folder = null;

            // Line breaks and both slash characters become underscores so the name stays a single
            // entry in the directory, and the names . and .. become _ and __.
            if (item.name != null) {
                item.name = item.name.replace('\r', '_');
                item.name = item.name.replace('\n', '_');
                item.name = item.name.replace('/', '_');
                item.name = item.name.replace('\\', '_');

                if (item.name.equals(".") || item.name.equals("..")) {
                    item.name = item.name.replace('.', '_');
                }
            }

            file = FileHandle.openFile(new StringBuffer().append(directory).append(
                    uniqueName(new StringBuffer().append(item.name).append(".tmp")
                            .toString(), directory)).toString(), false);

            if (file.isClosed()) {
                String extension = "";

                if (item.name != null) {
                    int dotIndex = item.name.lastIndexOf('.');

                    if (dotIndex > 0) {
                        extension = item.name.substring(dotIndex);
                    }
                }

                file = FileHandle.openFile(new StringBuffer().append(directory).append(
                        uniqueName(new StringBuffer().append("invalid name").append(
                                extension).append(".tmp").toString(), directory))
                                .toString(), false);
            }

            if (!file.exists()) {
                file.create();
            }

            item.path = file.getPath();
            item.offset = 0;

            return file;
        } catch (IOException e) {
            closeQuietly(folder);
            closeQuietly(file);
            return null;
        }
    }

    // Appends "(n)" before the extension until no file of that name exists
    private String uniqueName(String name, String directory) throws IOException {
        // The counter is always applied to the original name, not to the last candidate: with
        // photo.jpg and photo(1).jpg present the result is photo(2).jpg. The last dot splits off
        // the extension, so a.b.c becomes a.b(1).c and notes becomes notes(1); each probed handle
        // is closed before the next one opens.
        int counter = 0;
        String candidate = name;
        String dir = directory;
        FileHandle file = FileHandle.openFile(new StringBuffer().append(dir).append(candidate)
                .toString(), true);

        while (file != null && file.exists()) {
            counter++;
            file.close();
            file = null;

            if (name.indexOf(".") != -1) {
                String base = new StringBuffer().append(
                        name.substring(0, name.lastIndexOf('.'))).append("(")
                        .append(counter).append(")").toString();

                candidate = new StringBuffer().append(base).append(
                        name.substring(name.lastIndexOf('.'))).toString();
            } else {
                candidate = new StringBuffer().append(name).append("(").append(counter).append(")")
                        .toString();
            }

            file = FileHandle.openFile(new StringBuffer().append(dir).append(candidate)
                    .toString(), true);
        }

        if (file != null) {
            file.close();
            file = null;
        }

        return candidate;
    }
}
