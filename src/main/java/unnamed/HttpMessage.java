/*
 * Describes one HTTP request to be issued elsewhere. It holds the URL, a contentType string that
 * setData and setProcessor switch between HttpConnector's POST and GET method constants, optional
 * body bytes, headers created on demand, a listener, a response callback and done and keep-alive
 * flags. Each instance takes its id from RequestWorker.nextId when it is constructed.
 */
package unnamed;

import java.util.Hashtable;

public class HttpMessage {

   int id;
   boolean done = false;
   boolean keepAlive = false;
   String url;
   String contentType;
   byte[] data;
   Hashtable headers;
   DataListener listener;
   ResponseCallback processor;
   
   public HttpMessage(String url) {
      this(url, HttpConnector.METHOD_GET);
   }
   
   public HttpMessage(String url, String contentType){
      this.url = url;
      this.contentType = contentType;
      id = RequestWorker.nextId();
      done = false;
   }
   
   public int getId(){
      return id;
   }
   
   /**
    * The table is created on the first call, so getHeaders returns null until a header is set;
    * setting an existing name replaces its value.
    */
   public void setHeader(String name, String value){
      if (headers == null){
         headers = new Hashtable();
      }
      headers.put(name, value);
   }
   
   public Hashtable getHeaders(){
      return headers;
   }
   
   public String getContentType() {
      return contentType;
   }
   
   public String getUrl(){
      return url;
   }
   
   /**
    * A non-null body switches contentType to the POST constant and null switches it to GET,
    * overriding whatever the constructor stored.
    */
   public void setData(byte[] data){
      this.data = data;
      if (data != null){
         contentType = HttpConnector.METHOD_POST;
      }else {
         contentType = HttpConnector.METHOD_GET;
      }      
   }
   
   public byte[] getData(){
      return data;
   }
   
   public void markDone(){
      done = true;
   }
   
   public boolean isDone(){
      return done;
   }
   
   /**
    * A non-null processor forces the POST constant; null leaves contentType unchanged.
    */
   public void setProcessor(ResponseCallback processor){
      this.processor = processor;
      if (this.processor != null) {
         contentType = HttpConnector.METHOD_POST;
      }
   }
   
   public ResponseCallback getProcessor(){
      return processor;
   }
   
   public void setListener(DataListener listener){
      this.listener = listener;
   }
   
   public DataListener getListener(){
      return listener;
   }
   
   public void setKeepAlive(boolean value){
      this.keepAlive = value;
   }
   
   public boolean isKeepAlive(){
      return keepAlive;
   }

}
