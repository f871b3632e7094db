/*
 * Keeps up to ten socket-backed RecordStream slots and does all blocking open, send and close work
 * on one background worker thread. The public calls check or reserve a slot under a lock on the
 * channels array. They then pack their arguments into a Result with code 4096, 4097 or 4098 and
 * put it on the queue. enqueue starts the worker on first use, and run routes each event to its
 * handler. A stream must go through handleOpen (addRecord, openInput, openOutput) before
 * handleSend writes to it. Outcomes reach the caller's DataListener only as numeric codes.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ChannelManager implements Runnable {

    /**
     * Loop condition for run; enqueue resets it to false just before it starts a worker.
     */
    boolean stopped = false;
    MessageQueue queue = new MessageQueue();
    Thread worker;
    /**
     * Ten slots. A non-null entry means the id is reserved, whether or not its stream has been
     * opened yet. Every access synchronizes on this array except getChannel.
     */
    RecordStream[] channels = new RecordStream[10];
    static ChannelManager instance;
    /**
     * Scratch text for progress messages in handleSend. It is cleared with setLength(0) before
     * each message, and only the worker thread reaches it.
     */
    StringBuffer buffer = new StringBuffer();

    private ChannelManager() {
    }

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    /**
     * Reserves the lowest free slot at once and queues code 4096 so the worker does the blocking
     * open. Returns the slot id, or -1 when all ten are taken. Because the slot is filled before
     * this returns, sendData and closeChannel accept the id right away.
     */
    public int openChannel(String host, int port, HttpRequest request, DataListener listener) {
        synchronized (channels) {
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] == null) {
                    channels[i] = RecordStream.wrap(new SocketStreamConnection());
                    Object[] args = new Object[5];
                    args[0] = listener;
                    args[1] = host;
                    args[2] = new Integer(port);
                    args[3] = new Integer(i);
                    args[4] = request;
                    // The order of the array entries must match the indexes handleOpen reads back.
                    enqueue(Result.ofObject(4096, args, null));
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only queues code 4097; the slot stays occupied until the worker runs handleClose.
     * Out-of-range or free ids are ignored silently.
     */
    public void closeChannel(int channelId) {
        synchronized (channels) {
            if (channelId >= 0 && channelId < channels.length && channels[channelId] != null) {
                enqueue(Result.ofObject(4097, new Integer(channelId), null));
            }
        }
    }

    /**
     * Returns false without queuing when the id is out of range or free. True only means code 4098
     * was queued, not that any data was written.
     */
    public boolean sendData(int channelId, HttpRequest request, DataListener listener) {
        synchronized (channels) {
            if (channelId < 0 || channelId >= channels.length || channels[channelId] == null) {
                return false;
            }
            Object[] args = new Object[3];
            args[0] = listener;
            args[1] = new Integer(channelId);
            args[2] = request;
            enqueue(Result.ofObject(4098, args, null));
            return true;
        }
    }

    /**
     * Starts the worker on the first event. worker is assigned only here and is never cleared, so
     * later events reuse that same thread.
     */
    private void enqueue(Result event) {
        queue.put(event);
        if (worker == null) {
            stopped = false;
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Worker loop: takes each queued Result and routes it by code, skipping unknown codes. An
     * exception thrown by a handler is dropped, so the loop goes on with the next event.
     */
    public void run() {
        while (!stopped) {
            Result event = (Result) queue.take();
            try {
                switch (event.code) {
                    case 4096:
                        handleOpen(event);
                        break;
                    case 4097:
                        handleClose(event);
                        break;
                    case 4098:
                        handleSend(event);
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every open outcome is reported with serial -1: 8001 if the request was cancelled, 6105 on
     * success, 6005 on SecurityException and 6001 on IOException.
     */
    private void handleOpen(Result event) {
        Object[] args = (Object[]) event.getValue();
        DataListener listener = (DataListener) args[0];
        String host = (String) args[1];
        int port = ((Integer) args[2]).intValue();
        int channelId = ((Integer) args[3]).intValue();
        HttpRequest request = (HttpRequest) args[4];
        if (request.isCancelled()) {
            notifyText(listener, -1, 8001, null);
            return;
        }
        RecordStream stream = null;
        // Checks the slot again because a close queued before this event may already have emptied
        // it; in that case nothing is reported.
        synchronized (channels) {
            if (channelId < 0 || channelId >= channels.length || channels[channelId] == null) {
                return;
            }
            stream = channels[channelId];
        }
        if (stream != null) {
            // Host "h" and port 80 give the record name "h:80".
            String name = new StringBuffer().append(host).append(":").append(port).toString();
            try {
                stream.addRecord(name, GatewayDetector.getInstance().getType(), GatewayDetector.getInstance().getCurrentApn());
                // Both directions are opened here so that handleSend can write without further
                // setup.
                stream.openInput();
                stream.openOutput();
                notifyValue(listener, -1, 6105, (Object) null);
            } catch (SecurityException e) {
                notifyText(listener, -1, 6005, null);
            } catch (IOException e) {
                notifyText(listener, -1, 6001, null);
            }
        }
    }

    private void handleSend(Result event) {
        Object[] args = (Object[]) event.getValue();
        DataListener listener = (DataListener) args[0];
        int channelId = ((Integer) args[1]).intValue();
        HttpRequest request = (HttpRequest) args[2];
        if (request.isCancelled()) {
            notifyText(listener, request.getSerial(), 8001, null);
            return;
        }
        RecordStream stream = null;
        synchronized (channels) {
            if (channelId < 0 || channelId >= channels.length || channels[channelId] == null) {
                return;
            }
            stream = channels[channelId];
        }
        if (stream != null) {
            try {
                if (request.hasStream()) {
                    InputStream in = request.stream;
                    int totalRead = 0;
                    byte[] readBuf = new byte[1024];
                    // The body length goes first as an int, and then up to that many bytes follow.
                    stream.writeInt(request.length);
                    // copy the body in chunks, reporting progress after each one
                    while (totalRead < request.length) {
                        // Each chunk is the smaller of 1024 and the bytes left; a length of 2500
                        // gives reads of at most 1024, 1024 and 452.
                        int chunkSize = request.length - totalRead > readBuf.length ? readBuf.length : request.length - totalRead;
                        int bytesRead = in.read(readBuf, 0, chunkSize);
                        // A read of 0 writes nothing and the loop asks again. A read of -1 ends
                        // the copy early, and the send then goes on as if complete.
                        if (bytesRead > 0) {
                            stream.writeBytes(readBuf, 0, bytesRead);
                            stream.flushOutput();
                            totalRead += bytesRead;
                            if (listener != null) {
                                // Progress goes out as code 5102, for example
                                // "channel|1024|2500|0" after the first chunk of a 2500-byte body.
                                buffer.setLength(0);
                                buffer.append("channel|");
                                buffer.append(totalRead);
                                buffer.append("|");
                                buffer.append(request.length);
                                buffer.append("|");
                                buffer.append("0");
                                listener.onValue(request.getSerial(), 5102, (Object) buffer.toString());
                            }
                        } else if (bytesRead == -1) {
                            break;
                        }
                    }
                } else {
                    stream.writeBytes(request.data);
                    stream.flushOutput();
                }
                // After the whole body is flushed, the listener receives the stream itself under
                // the request serial.
                if (listener != null) {
                    listener.onSelect(request.getSerial(), stream);
                }
                MailService.getInstance().setState(1002);
            } catch (EOFException e) {
                notifyText(listener, request.getSerial(), 6002, null);
            } catch (IOException e) {
                notifyText(listener, request.getSerial(), 6002, null);
            }
        }
    }

    /**
     * Closes the stream, ignoring any error, then frees the slot so openChannel can reuse the id.
     */
    public void handleClose(Result event) {
        int channelId = ((Integer) event.getValue()).intValue();
        synchronized (channels) {
            if (channelId >= 0 && channelId < channels.length && channels[channelId] != null) {
                try {
                    channels[channelId].closeAll();
                } catch (Exception e) {
                }
                channels[channelId] = null;
            }
        }
    }

    /**
     * Reads without the lock; returns null for an id that is out of range or free.
     */
    public RecordStream getChannel(int id) {
        if (id >= 0 && id < channels.length) {
            return channels[id];
        }
        return null;
    }

    /**
     * Both notify helpers do nothing when the listener is null.
     */
    private void notifyValue(DataListener listener, int serial, int code, Object value) {
        if (listener != null) {
            listener.onValue(serial, code, value);
        }
    }

    private void notifyText(DataListener listener, int serial, int code, String text) {
        if (listener != null) {
            listener.onText(serial, code, text);
        }
    }
}
