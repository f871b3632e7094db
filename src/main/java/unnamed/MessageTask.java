/*
 * Task that hands a RecordStream response to TaskRunner under its id with code 6104. In mode 0,
 * made by createSingle, the response is first parsed by the callback channel's readResource into
 * an XmlElement. In mode 1, made by createRepeat, the stream itself is delivered. The stream may
 * be closed afterwards, and any exception is reported as code 6000 with no data.
 */
package unnamed;

public class MessageTask extends Task {
  int id2;
  RecordStream response;
  byte mode2;
  boolean closeOnRun;

  private MessageTask(int id, RecordStream response, boolean close, byte mode) {
    // The base Task mode is fixed at -1; the delivery mode is kept in mode2 instead.
    super(TaskRunner.getInstance(), (byte) -1);
    this.id2 = id;
    this.response = response;
    this.mode2 = mode;
    this.closeOnRun = close;
  }

  public static MessageTask createSingle(int id, RecordStream response, boolean close,
      DataChannel connection) {
    MessageTask task = new MessageTask(id, response, close, (byte) 0);
    // In mode 0 this channel does the parsing, so a null channel throws inside execute and leads
    // to the 6000 result.
    task.setCallback(connection);
    return task;
  }

  public static MessageTask createRepeat(int id, RecordStream response, boolean close,
      DataChannel connection) {
    MessageTask task = new MessageTask(id, response, close, (byte) 1);
    task.setCallback(connection);
    return task;
  }

  public byte handleObjectEvent(int what, Object data) {
    // Returning 0 makes dispatchObject and dispatchString remove the task after any event.
    return 0;
  }

  public byte handleStringEvent(int what, String data) {
    return 0;
  }

  public byte execute() {
    try {
      XmlElement record;
      if (mode2 == 0) {
        // Mode 0 parses the response first, mode 1 delivers it as is
        record = getCallback().readResource(response);
        TaskRunner.getInstance().deliverResponse(id2, 6104, record);
      } else if (mode2 == 1) {
        TaskRunner.getInstance().deliverResponse(id2, 6104, response);
      }
      if (closeOnRun) {
        // Closing happens after delivery, and the field is cleared so the task keeps no reference
        // to the stream.
        response.closeAll();
        response = null;
      }
    } catch (Exception e) {
      // Any failure, including one raised while closing, is reported as code 6000 with null data.
      TaskRunner.getInstance().deliverResult(id2, 6000, null);
    }
    return 0;
  }

  public void handleEvent(int id, Object data) {

  }
}
