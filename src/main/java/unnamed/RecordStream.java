package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RecordStream
{
  StreamConnection store;
  DataInputStream input;
  DataOutputStream output;

  private RecordStream(StreamConnection connection)
  {
    this.store = connection;
  }

  public static RecordStream wrap(HttpConnector connector)
  {
    return new RecordStream(connector);
  }

  public static RecordStream wrap(SocketStreamConnection connection)
  {
    return new RecordStream(connection);
  }

  public void addRecord(String target, byte mode, String params)
    throws IOException
  {
    requireNonNull(this.store);
    checkQuota(0);
    this.store.open(target, mode, params);
  }

  public void openOutput()
    throws IOException
  {
    requireNonNull(this.store);
    this.output = this.store.openOutputStream();
  }

  public void closeOutput()
    throws IOException
  {
    if (this.output != null)
    {
      this.output.close();
      this.output = null;
    }
  }

  public void openInput()
    throws IOException
  {
    requireNonNull(this.store);
    this.input = this.store.openInputStream();
  }

  public void closeInput()
    throws IOException
  {
    if (this.input != null)
    {
      this.input.close();
      this.input = null;
    }
  }

  public StreamConnection getStore()
  {
    return this.store;
  }

  public void writeBytes(byte[] data, int offset, int length)
    throws IOException
  {
    requireNonNull(this.output);
    checkQuota(0);
    this.output.write(data, offset, length);
    checkQuota(length);
  }

  public void writeBytes(byte[] data)
    throws IOException
  {
    requireNonNull(this.output);
    checkQuota(0);
    this.output.write(data);
    checkQuota(data.length);
  }

  public void writeInt(int value)
    throws IOException
  {
    requireNonNull(this.output);
    checkQuota(0);
    this.output.writeInt(value);
    checkQuota(4);
  }

  public void flushOutput()
    throws IOException
  {
    requireNonNull(this.output);
    this.output.flush();
  }

  public int readInt()
    throws IOException
  {
    requireNonNull(this.input);
    checkQuota(0);
    int value = this.input.readInt();
    checkQuota(4);
    return value;
  }

  public int readBytes(byte[] buffer)
    throws IOException
  {
    requireNonNull(this.input);
    checkQuota(0);
    int count = this.input.read(buffer);
    checkQuota(count);
    return count;
  }

  public int readBytes(byte[] buffer, int offset, int length)
    throws IOException
  {
    requireNonNull(this.input);
    checkQuota(0);
    int count = this.input.read(buffer, offset, length);
    checkQuota(count);
    return count;
  }

  public void closeAll()
  {
    if (this.input != null)
    {
      try
      {
        this.input.close();
      }
      catch (Exception e)
      {
      }
      this.input = null;
    }
    if (this.output != null)
    {
      try
      {
        this.output.close();
      }
      catch (Exception e)
      {
      }
      this.output = null;
    }
    if (this.store != null)
    {
      try
      {
        this.store.close2();
      }
      catch (Exception e)
      {
      }
      this.store = null;
    }
  }

  private void requireNonNull(Object value)
  {
    if (value == null)
      throw new NullPointerException();
  }

  private void checkQuota(int amount)
    throws IOException
  {
    if (!TrafficLimiter.getInstance().addTraffic(amount))
      throw new IOException();
  }

  public int available()
    throws IOException
  {
    requireNonNull(this.input);
    return this.input.available();
  }
}
