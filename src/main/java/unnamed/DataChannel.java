/*
 * Abstract base for a channel that sends HttpRequest packets and reacts to events, carrying a
 * closed flag that subclasses and callers share. Subclasses supply the writing, sending, event
 * handling and start/stop behaviour. The concrete helpers read a length-prefixed payload from a
 * RecordStream: an int size and then exactly that many bytes, which readResource hands to
 * XmlTreeParser.
 */
package unnamed;

import java.io.IOException;

public abstract class DataChannel {
   
   TaskRunner session;
   boolean closed;

   public abstract void writeString(String string, int size, int offset);

   public abstract boolean sendPacket(HttpRequest packet, byte channelID);
   
   public abstract void handleEvent(int type);
   
   public abstract void start();
   
   public abstract void stop();

   public boolean isClosed() {
      return closed;
   }
   
   public void setClosed(boolean closed) {
      this.closed = closed;
   }
   
   public byte[] readAll(RecordStream dataStream) throws IOException {
      int size = dataStream.readInt();
      int MAX_SIZE_FOR_APPLICATION = 2 * 1024 * 1024;
      // Sizes of 2 MiB (2 * 1024 * 1024 = 2097152) or more, and negative sizes, return null before
      // any buffer is allocated.
      if (size >= MAX_SIZE_FOR_APPLICATION || size < 0) {
        return null;
      }
  
      byte[] data = new byte[size];
      int read = 0;
      // readBytes may deliver fewer bytes than requested, so the loop keeps filling the remaining
      // tail until size bytes have arrived. A count of -1 means the stream ended early and becomes
      // an IOException.
      while (read < size) {
         int count = dataStream.readBytes(data, read, size - read);
         if (count== -1) {
          Log.writeMessage("DataChannel readIQ size dont match");
          throw new IOException("DataChannel readIQ size dont match");
        }
        read += count;
        try
        {
          // Waits 10 ms after every chunk; any interruption is swallowed.
          Thread.sleep(10);
        } catch (Exception e) {};
      }
    
      return data;
      
   }

    public XmlElement readResource(RecordStream dataStream) throws IOException {
        // A null from readAll, caused by an out-of-range size, is passed straight to parseBytes.
        return XmlTreeParser.parseBytes(readAll(dataStream));
    }
    
    public XmlElement loadResource(String fileName)
    {
      return XmlTreeParser.parseString(fileName);
    }

}
