/*
 * Sends a message's flagged attachments one at a time, then sends the message itself, as a state
 * machine that runs on top of EmailTask. States up to 2 go to the superclass; state 3 announces
 * the next attachment, state 4 sends the file header, state 5 uploads chunks of up to 32768 bytes,
 * and state 6 sends or forwards the message. Each execute call writes one request, and the reply
 * arrives through handleObjectEvent, which picks the next state. The current item, its open stream
 * and the running byte counts live in fields shared across these calls, so each item is announced,
 * prepared and uploaded in that order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class AttachmentDownloader extends EmailTask {

    /**
     * Message fields keyed by number: 22 holds the attachment Vector, 24 the send flags, 20 the id
     * passed to moveEmail, and 9 to 11 the recipient strings.
     */
    IntMap message;
    Vector items;
    AttachmentItem currentItem;
    InputStream input;
    FileHandle reader;
    int itemIndex;
    String pathName;
    /**
     * Counts string events since the last chunk reply; handleRegisterReply resets it to 0.
     */
    int retryCount = 0;
    /**
     * Sum of the sizes of flagged items, set once in forMessage and used as the progress total.
     */
    int totalBytes = 0;
    /**
     * Bytes of items already sent, added in runFetchState each time it enters with itemIndex above
     * 0.
     */
    long completedBytes = 0;

    protected AttachmentDownloader(TaskRunner scheduler, byte b, IntMap info) {
        super(scheduler, b);
        message = info;
    }

    /**
     * Builds the task and primes every item that has flag bit 4 by clearing its uri and offset and
     * adding its size to totalBytes. For example, flagged items of 1000 and 2500 bytes give
     * totalBytes 3500. Items without the bit are kept in the Vector but skipped later by
     * runFetchState.
     */
    public static AttachmentDownloader forMessage(IntMap info) {
        if (info == null) {
            return null;
        }
        AttachmentDownloader sendEmail = new AttachmentDownloader(TaskRunner.getInstance(), (byte) 4, info);
        Object attachments = info.getObject(22);
        if (attachments != null && ((Vector) attachments).size() > 0) {
            sendEmail.items = (Vector) attachments;
            sendEmail.itemIndex = 0;
            for (int i = 0; i < sendEmail.items.size(); i++) {
                AttachmentItem item = (AttachmentItem) sendEmail.items.elementAt(i);
                if (item != null && (item.flags & 4) != 0) {
                    item.uri = "";
                    item.offset = 0;
                    sendEmail.totalBytes = (int) (sendEmail.totalBytes + item.size);
                }
            }
        }
        return sendEmail;
    }

    public byte execute() {
        if (state <= 2) {
            return super.execute();
        }
        // Once finished, every state returns 0 without writing anything.
        if (isFinished()) {
            return 0;
        }
        switch (state) {
            case 3:
                runFetchState();
                return 1;
            case 4:
                writeTo(StanzaBuilder.getInstance().buildSendFile(currentItem, pathName, false, true),
                        (byte) 1);
                return 1;
            case 5:
                transferChunk(pathName);
                return 1;
            case 6:
                // Key 24 is optional, so a missing value counts as no flags.
                byte fl = 0;
                if (message.getByte(24) != null) {
                    fl = message.getByte(24).byteValue();
                }
                // Forwarding needs bit 4 together with bit 1 or bit 2; for example flags 5 forward
                // and flags 4 alone send.
                if ((fl & 4) != 0 && ((fl & 1) != 0 || (fl & 2) != 0)) {
                    writeTo(StanzaBuilder.getInstance().buildForward(message),
                            (byte) 1);
                    return 1;
                }
                writeTo(StanzaBuilder.getInstance().buildSend(message), (byte) 1);
                return 1;
            default:
                return 0;
        }
    }

    public byte handleObjectEvent(int what, Object obj) {
        if (state <= 2) {
            return super.handleObjectEvent(what, obj);
        }
        byte ret = 0;
        switch (state) {
            case 3:
                ret = handleSiResponse(what, (XmlElement) obj, currentItem);
                break;
            case 4:
                ret = handleAccountsReply(what, (XmlElement) obj);
                break;
            case 5:
                ret = handleRegisterReply(what, (XmlElement) obj);
                break;
            case 6:
                applyAccountResult((XmlElement) obj);
                break;
        }
        // The connection is released only after the reply handler has moved the task to its
        // finished state.
        if (isFinished()) {
            releaseConnection(true);
        }
        return ret;
    }

    public byte handleStringEvent(int what, String text) {
        // Every string event counts toward the limit of 5, including the 6000 case that restarts
        // from state 1.
        retryCount++;
        if (retryCount > 5) {
            applyConfig();
            return 0;
        } else if (what == 6000) {
            // The streams are closed and the state is set back to 1, so the superclass handshake
            // runs again before the transfer resumes.
            releaseConnection(true);
            applyConfig();
            setState((byte) 1);
            return 1;
        } else {
            return super.handleStringEvent(what, text);
        }
    }

    /**
     * Moves itemIndex past items that are null or lack flag bit 4 and sends the announcement for
     * the first item that has the bit. pathName is created only when null, so one id serves all
     * the requests for an item until handleRegisterReply clears it. If no flagged item is left,
     * the task goes to state 6 to send the message.
     */
    private void runFetchState() {
        if (items != null) {
            while (itemIndex < items.size()) {
                AttachmentItem item = (AttachmentItem) items.elementAt(itemIndex);
                if (item != null && (item.flags & 4) != 0) {
                    break;
                }
                itemIndex++;
            }
            if (itemIndex > 0) {
                completedBytes += ((AttachmentItem) items.elementAt(itemIndex - 1)).size;
            }
            if (itemIndex < items.size()) {
                currentItem = (AttachmentItem) items.elementAt(itemIndex);
                if (pathName == null) {
                    pathName = AddressUtil.nextId();
                }
                writeTo(StanzaBuilder.getInstance().buildPpSend(currentItem, pathName), (byte) 1);
                return;
            }
        }
        setState((byte) 6);
    }

    /**
     * A "proceed" reply moves on without changes. Otherwise the si element must hold exactly one
     * child. Its uri is taken only when its "n" attribute matches the item name, and its "lack"
     * child's "off" value sets where the upload resumes, or 0 when that child is absent.
     */
    private byte handleSiResponse(int what, XmlElement elem, AttachmentItem i) {
        if (elem.getName().equals("proceed")) {
            advanceState();
            return 1;
        }
        XmlElement mime = elem.findChildByName("si");
        Vector details = mime.getChildren();
        if (details == null || details.size() != 1) {
            return 0;
        }
        XmlElement detail = (XmlElement) details.elementAt(0);
        String s1 = detail.getAttribute("n");
        String s2 = detail.getAttribute("uri");
        if (s2 != null && i.name.equals(s1)) {
            i.uri = s2;
        }
        XmlElement lack = detail.findChildByName("lack");
        if (lack != null) {
            i.offset = lack.getLongAttribute("off");
        } else {
            i.offset = 0;
        }
        advanceState();
        return 1;
    }

    /**
     * The file is opened only on the first chunk of an item. Later calls reuse the open stream, so
     * each chunk continues where the last one stopped.
     */
    private void transferChunk(String pathname) {
        if (currentItem == null) {
            return;
        }
        if (reader == null) {
            try {
                reader = FileHandle.openFile(currentItem.path, true);
                if (reader == null || !reader.exists()) {
                    applyConfig();
                    // Closes any handles and reports the missing file's name with code 5105. The
                    // state is left unchanged.
                    dispatchString(5105, currentItem.name);
                    return;
                }
                input = reader.openInputStream();
                if (currentItem.offset > 0) {
                    skipTo(input, currentItem.offset);
                }
            } catch (IOException e) {
                applyConfig();
                // After an open failure the item is skipped: the task goes back to state 3 with
                // the next index, or moves on when no items are left.
                if (itemIndex >= items.size()) {
                    advanceState();
                    return;
                }
                itemIndex++;
                setState((byte) 3);
                return;
            }
        }
        writeTo(StanzaBuilder.getInstance().buildTransferFinish(currentItem, pathname, false, true),
                (byte) 0);
        // upload at most 32 KB per chunk
        long send = currentItem.size - currentItem.offset;
        // The chunk is the unsent remainder, capped. For example, size 100000 at offset 65536
        // leaves 34464, which is capped to 32768.
        if (send > 32768) {
            send = 32768;
        }
        operation = StanzaBuilder.getInstance().buildUploadStream(currentItem, input, (int) send);
        writeTo(operation, (byte) 1);
        // Progress text is "task|sent|total|percent". Sent adds this request's length, the earlier
        // items' bytes and the current offset. The percent comes from this chunk's size over
        // totalBytes: for example 32768 of 65536 gives 50.
        StringBuffer progress = new StringBuffer();
        progress.append("task|");
        progress.append(operation.length + completedBytes + currentItem.offset);
        progress.append("|");
        progress.append(totalBytes);
        progress.append("|");
        progress.append(((int) (100 * send)) / totalBytes);
        notifyObject(5102, (Object) progress.toString());
    }

    /**
     * Works out the new offset from the reply. A plain "proceed", or an iq without si, adds the
     * request length. An "fl" element can supply a new uri, end the item with finish="true", or
     * give the server's byte count in "sz".
     */
    private byte handleRegisterReply(int what, XmlElement elem) {
        String name = elem.getName();
        boolean needsContinue = false;
        if (name.equals("proceed")) {
            currentItem.offset += operation.length;
        } else if (name.equals("iq")) {
            XmlElement lack = elem.findChildByName("si");
            if (lack == null) {
                currentItem.offset += operation.length;
            } else {
                XmlElement fl = lack.findChildByName("fl");
                if (fl != null) {
                    String uri = fl.getAttribute("uri");
                    currentItem.uri = uri;
                    String fin = fl.getAttribute("finish");
                    if (fin != null && fin.equals("true")) {
                        needsContinue = true;
                    }
                    long sz = fl.getLongAttribute("sz");
                    if (sz > 0) {
                        // If the server's count differs from what was sent, the file is reopened
                        // from sz on the next chunk and the task returns to state 4 to send the
                        // header again.
                        if (currentItem.offset + operation.length != sz) {
                            applyConfig();
                            currentItem.offset = sz;
                            setState((byte) 4);
                            return 1;
                        }
                        currentItem.offset = sz;
                    }
                }
            }
        }
        retryCount = 0;
        // The item continues with another chunk until its offset reaches its size, unless the
        // server marked it finished.
        if (currentItem.offset < currentItem.size && !needsContinue) {
            setState((byte) 5);
        } else {
            pathName = null;
            applyConfig();
            // When itemIndex is at the last position the attachments are done. Otherwise the next
            // index goes back to state 3, which again skips unflagged items.
            if (itemIndex >= items.size() - 1) {
                advanceState();
            } else {
                itemIndex++;
                setState((byte) 3);
            }
        }
        return 1;
    }

    /**
     * Closes and clears the stream and the file handle, so the next transferChunk opens the file
     * again. It is used after each item, after errors and on restart.
     */
    private void applyConfig() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            input = null;
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            reader = null;
        }
    }

    /**
     * The header is accepted on "proceed", or on an iq whose "t" is "si" and whose first child's
     * "t" is "ready". Any other reply returns 0 and leaves the state unchanged.
     */
    private byte handleAccountsReply(int what, XmlElement elem) {
        String name = elem.getName();
        if (name.equals("proceed")) {
            advanceState();
            return 1;
        } else if (!name.equals("iq") || !elem.getAttribute("t").equals("si")) {
            return 0;
        } else {
            if (!elem.getChild(0).getAttribute("t").equals("ready")) {
                return 0;
            }
            advanceState();
            return 1;
        }
    }

    /**
     * Reads the server time from the first child's "st" attribute, using the local clock when it
     * is missing or not a number. It then passes that time with the message id to moveEmail,
     * records the recipients, and reports 100 percent and code 5106.
     */
    private void applyAccountResult(XmlElement elem) {
        if (message != null) {
            XmlElement syncml = (XmlElement) elem.getChildren().elementAt(0);
            long last = System.currentTimeMillis();
            if (syncml != null) {
                try {
                    last = Long.parseLong(syncml.getAttribute("st"));
                } catch (Exception e) {
                }
            }
            Long l = message.getLong(20);
            if (l != null) {
                MailService.getInstance().moveEmail(l.longValue(), last);
            }
            saveFileInfo(message);
            notifyObject(5102, new Integer(100));
            notifyObject(5106, (Object) null);
        }
    }

    /**
     * Joins the to, cc and bcc strings, each followed by ";", and skips empty ones. For example to
     * "A", empty cc and bcc "B" give "A;B;". Nothing is passed on when all three are empty.
     */
    private void saveFileInfo(IntMap info) {
        StringBuffer path = new StringBuffer();
        String to = info.getString(9);
        if (to != null && to.length() > 0) {
            path.append(to);
            path.append(";");
        }
        String cc = info.getString(10);
        if (cc != null && cc.length() > 0) {
            path.append(cc);
            path.append(";");
        }
        String bcc = info.getString(11);
        if (bcc != null && bcc.length() > 0) {
            path.append(bcc);
            path.append(";");
        }
        if (path.length() > 0) {
            MailService.getInstance().handleRecipients(path.toString());
        }
    }

    public IntMap dispatchState() {
        return message;
    }

    /**
     * Positions the stream at the resume offset with a single skip call before the first chunk is
     * read.
     */
    private void skipTo(InputStream input2, long offset) throws IOException {
        input2.skip(offset);
    }
}
