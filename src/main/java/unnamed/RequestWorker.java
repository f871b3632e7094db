/*
 * Runs queued HTTP requests one at a time on a single background thread, started by the first
 * enqueue and shared through a lazily created singleton. For each message, run opens a connection
 * and checks the status and content type. It then either hands the open stream to the listener
 * (keep-alive) or reads the whole body and passes the bytes on. Results and failures go back
 * through the message's DataListener with numeric codes, and a message with no listener is
 * processed but reports nothing. Setting stopped or marking the message done ends the retries and
 * the body read early.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class RequestWorker implements Runnable {
  MessageQueue queue;
  Thread worker;
  /**
   * Once true, run leaves its loop after the current message, and reads and retries stop early.
   */
  boolean stopped = false;
  static RequestWorker instance;
  /**
   * Starts at 0; each nextId call returns the current value and then increments it.
   */
  static int idCounter = 0;

  private RequestWorker() {
    queue = new MessageQueue();
  }

  /**
   * Created on first call; every caller then shares one queue and one worker thread.
   */
  public static RequestWorker getInstance() {
    if (instance == null) {
      instance = new RequestWorker();
    }
    return instance;
  }

  /**
   * The worker thread is started only on the first enqueue; later messages just join the queue.
   */
  public void enqueue(HttpMessage message) {
    queue.put(message);
    if (worker == null) {
      worker = new Thread(this);
      worker.start();
    }
  }

  /**
   * Takes messages in queue order and skips a null from take. Each message gets up to three
   * attempts, but only an IOException or a WML response with no listener loops again. Every other
   * outcome leaves after one pass through the final break.
   */
  public void run() {
    while (!stopped) {
      Object item = queue.take();
      if (item != null) {
        HttpMessage msg = (HttpMessage) item;
        int attempt;

        for (attempt = 0; attempt < 3 && !isAborted(msg); attempt++) {
          RecordStream stream = null;
          try {
            stream = openConnection(msg);

            HttpConnector connector = (HttpConnector) stream.getStore();
            // The response message is read before the abort check and is passed as the error text
            // on status failures.
            String responseMsg = connector.getResponseMessage();

            if (isAborted(msg)) {
              break;
            }

            int code = connector.getResponseCode();
            // Any non-200 status ends the attempts: 405 reports 8405, while redirects and all
            // other codes report 6003. Only codes other than 302 and 303 are logged.
            if (code != 200) {
              if (code == 302 || code == 303) {
                notifyError(msg, 6003, responseMsg);
                break;
              }

              System.out.println(new StringBuffer("[ERROR ]Http.getResponseCode:")
                  .append(code).toString());

              if (code == 405) {
                notifyError(msg, 8405, responseMsg);
              } else {
                notifyError(msg, 6003, responseMsg);
              }
              break;
            }

            // a WML page came back instead of the expected content: retry unless a listener is set
            String contentType = connector.getHeader("Content-Type");
            if (contentType != null && contentType.indexOf("vnd.wap.wml") >= 0) {
              if (msg.listener != null) {
                notifyError(msg, 6001, null);
                break;
              }
              continue;
            }

            if (msg.isKeepAlive()) {
              stream.openInput();

              // the listener takes over the open stream if it accepts it
              if (!deliverResponse(msg, stream)) {
                stream.closeInput();
                stream.closeAll();
                stream = null;
              } else {
                // Clearing stream keeps the finally block from closing a stream the listener now
                // owns.
                stream = null;
              }
            } else {
              byte[] data = readBody(stream, msg);
              // No result is sent if the message was finished meanwhile or the read failed, since
              // readBody has already reported that failure.
              if (!msg.isDone() && data != null) {
                notifyResult(msg, 6104, data);
              }
              stream.closeAll();
              stream = null;
            }
            break;
          } catch (IOException ioe) {
            ioe.printStackTrace();

            if (msg.listener != null) {
              notifyError(msg, 6002, null);
              break;
            }
            continue;
          } catch (SecurityException se) {
            notifyError(msg, 6005, se.getMessage());
          } catch (Exception exc) {
            notifyError(msg, 6003, exc.getMessage());
          } finally {
            if (stream != null) {
              stream.closeAll();
              stream = null;
            }
          }
          break;
        }

        // attempt reaches 3 only when all three passes ended in continue.
        if (attempt >= 3) {
          notifyError(msg, 6001, null);
        }
        // An aborted message gets 8001, possibly after an earlier error report for the same
        // message.
        if (isAborted(msg)) {
          notifyError(msg, 8001, null);
        }
      }
    }
  }

  /**
   * Registers the URL with the gateway type and getCurrentApn from GatewayDetector and copies
   * every request header. The method is taken from getContentType; for POST it writes the body and
   * lets a processor add to the output before closing it.
   */
  private RecordStream openConnection(HttpMessage request)
      throws IOException {
    String url = request.getUrl();

    if (!url.startsWith("http://")) {
      new StringBuffer("http://").append(url).toString();
    }

    RecordStream stream = null;
    try {
      stream = RecordStream.wrap(new HttpConnector());
      stream.addRecord(request.getUrl(), GatewayDetector.getInstance().getType(), GatewayDetector.getInstance().getCurrentApn());

      HttpConnector connector = (HttpConnector) stream.getStore();

      connector.setMethod(request.getContentType());

      Hashtable headers = request.getHeaders();
      if (headers != null && headers.size() > 0) {
        Enumeration names = headers.keys();
        while (names.hasMoreElements()) {
          String name = (String) names.nextElement();
          String value = (String) headers.get(name);
          connector.setRequestHeader(name, value);
          Log.writeMessage(new StringBuffer("add Http RequestProperty:")
              .append(name).append(":").append(value).toString());
        }
      }

      // A body is sent only when the method equals METHOD_POST and there is data or a processor.
      if ((request.getData() != null || request.getProcessor() != null) &&
          request.getContentType().equals(HttpConnector.METHOD_POST)) {
        stream.openOutput();
        if (request.getData() != null) {
          stream.writeBytes(request.getData());
        } else {
          Log.writeMessage("request.getPostData() is null");
        }
        if (request.getProcessor() != null) {
          request.getProcessor().onResponse(request, stream);
        }
        stream.closeOutput();
        MailService.getInstance().setState(1002);
      }
    } catch (SecurityException se) {
      stream.closeAll();
      stream = null;
      notifyError(request, 6005, null);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      stream.closeAll();
      stream = null;

      throw ioe;
    }
    return stream;
  }

  /**
   * With a known length, the body is read in chunks of at most 1024 bytes with 50 ms pauses; for
   * example, 2500 bytes take reads of 1024, 1024 and 452. Any exception reports 6004 and returns
   * null.
   */
  private byte[] readBody(RecordStream stream, HttpMessage request) throws java.io.IOException {
    byte[] result;
    try {
      stream.openInput();
      HttpConnector connector = (HttpConnector) stream.getStore();
      int length = (int)connector.getLength2();

      if (length > 0) {
        // the buffer grows with the bytes actually received, up to the announced length
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunkBuffer = new byte[1024];
        int bytesRead = 0;

        // An abort ends the loop with the bytes read so far; run delivers them only if the message
        // is not done.
        while (!isAborted(request) && bytesRead < length) {
          int wanted = Math.min(chunkBuffer.length, length - bytesRead);
          int chunk = stream.readBytes(chunkBuffer, 0, wanted);
          // End of stream before the announced length counts as an error, and the partial body is
          // discarded.
          if (chunk == -1) {
            notifyError(request, 6004, null);
            return null;
          }
          body.write(chunkBuffer, 0, chunk);
          bytesRead += chunk;
          pause(50);
        }
        result = body.toByteArray();
      } else {
        // unknown length: read until end of stream, give up after 5 s without data
        long lastActivity = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] tempBuffer = new byte[1024];

        while (!isAborted(request)) {
          int count = stream.readBytes(tempBuffer);
          if (count == -1) break;

          long now = System.currentTimeMillis();
          // Zero-byte reads are polled every 100 ms, and the 5 s limit counts from the last read
          // that returned data.
          if (count == 0) {
            if (now - lastActivity > 5000L) {
              stream.closeAll();
              notifyError(request, 6002, null);
              return null;
            }
            pause(100);
            continue;
          }

          baos.write(tempBuffer, 0, count);
          lastActivity = now;
        }
        result = baos.toByteArray();
      }

      stream.closeInput();
      return result;
    } catch (Exception ignored) {
      stream.closeInput();
      notifyError(request, 6004, null);
      return null;
    }
  }

  private boolean isAborted(HttpMessage request) {
    return stopped || request.isDone();
  }

  /**
   * Returns whether the listener takes over the stream; with no listener this is false, so run
   * closes the stream.
   */
  private boolean deliverResponse(HttpMessage request, RecordStream stream) {
    DataListener listener = request.getListener();
    if (listener != null) {
      return listener.onSelect(request.getId(), stream);
    }
    return false;
  }

  private void notifyResult(HttpMessage request, int code, Object data) {
    DataListener listener = request.getListener();
    if (listener != null) {
      listener.onValue(request.getId(), code, data);
    }
  }

  private void notifyError(HttpMessage request, int errorCode, String errorMsg) {
    DataListener listener = request.getListener();
    if (listener != null) {
      listener.onText(request.getId(), errorCode, errorMsg);
    }
  }

  private void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns 0, 1, 2 and so on in call order.
   */
  public static int nextId() {
    return idCounter++;
  }
}
