package unnamed;

import java.util.Hashtable;

public class RequestManager
  extends DataChannel
  implements DataListener
{
  boolean busy = false;
  int requestId;
  int channelIndex;
  String address;
  static ChannelManager transport;
  Hashtable pending;
  Hashtable sent;

  public RequestManager()
  {
    transport = getTransport();
    this.pending = new Hashtable();
    this.sent = new Hashtable();
  }

  public void writeString(String address, int channelIndex, int id)
  {
    this.address = address;
    this.channelIndex = channelIndex;
    this.pending.put(new Integer(-1), new Integer(id));
    HttpRequest request = HttpRequest.createText("", -1);
    request.setId(id);
    this.requestId = transport.openChannel(this.address, this.channelIndex, request, this);
    if (this.requestId == -1) {
      session.deliverText(id, 6000, null);
    } else {
      synchronized (this.sent) {
        this.sent.put(new Integer(id), request);
      }
    }
  }

  public boolean isClosed()
  {
    return (this.closed) && (this.requestId >= 0);
  }

  public void start()
  {
    if (this.requestId >= 0) {
      transport.closeChannel(this.requestId);
      this.requestId = -1;
      this.closed = false;
    }
  }

  public void stop()
  {
    start();
  }

  public boolean sendPacket(HttpRequest request, byte flags)
  {
    request.setFlags(flags);
    this.pending.put(new Integer(request.getSerial()), request);
    boolean ok = transport.sendData(this.requestId, request, this);
    if (!ok) {
      onText(request.getSerial(), 6001, null);
    } else {
      synchronized (this.sent) {
        this.sent.put(new Integer(request.getId()), request);
      }
    }
    return ok;
  }

  private ChannelManager getTransport()
  {
    if (transport == null)
      transport = ChannelManager.getInstance();
    return transport;
  }

  public int getRequestId()
  {
    return this.requestId;
  }

  public void onText(int serial, int code, String text)
  {
    Integer key = new Integer(serial);
    if ((code == 6004) || (code == 6001) || (code == 6003) || (code == 6002))
    {
      code = 6000;
      start();
    }
    if (this.pending.containsKey(key))
    {
      Object entry = this.pending.remove(key);
      int id = -1;
      if ((entry instanceof Integer))
        id = ((Integer)entry).intValue();
      else if ((entry instanceof HttpRequest))
        id = ((HttpRequest)entry).getId();
      if (id != -1)
        session.deliverText(id, code, text);
      synchronized (this.sent) {
        this.sent.remove(new Integer(id));
      }
    }
  }

  public void onValue(int serial, int code, Object value)
  {
    Integer key = new Integer(serial);
    if (this.pending.containsKey(key))
    {
      Object entry = this.pending.get(key);
      int id = -1;
      if ((entry instanceof Integer))
        id = ((Integer)entry).intValue();
      else if ((entry instanceof HttpRequest))
        id = ((HttpRequest)entry).getId();
      synchronized (this.sent) {
        this.sent.remove(new Integer(id));
      }
      if (id != -1)
        session.deliverResult(id, code, value);
    }
  }

  public boolean onSelect(int serial, RecordStream stream)
  {
    Integer key = new Integer(serial);
    MessageTask task;
    if (this.pending.containsKey(key))
    {
      HttpRequest request = (HttpRequest)this.pending.remove(key);
      synchronized (this.sent) {
        this.sent.remove(new Integer(request.getId()));
      }
      switch (request.flags)
      {
      case 1:
        task = MessageTask.createSingle(request.getId(), stream, false, this);
        session.addTask(task);
        return true;
      case 2:
        task = MessageTask.createRepeat(request.getId(), stream, false, this);
        session.addTask(task);
        return true;
      }
      return false;
    }
    return false;
  }

  public void handleEvent(int id)
  {
    Integer key = new Integer(id);
    synchronized (this.sent) {
      if (this.sent.containsKey(key)) {
        HttpRequest request = (HttpRequest)this.sent.get(key);
        request.cancel();
      }
    }
  }
}
