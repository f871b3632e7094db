/*
 * Speaks HTTP/1.1 over a SocketStreamConnection by writing the request line and headers by hand
 * and parsing the status line and headers from the raw reply. open only records the URL, host,
 * mode and content type. The first openOutputStream connects the socket, writes the request head
 * once and also opens the input side. getResponseCode then reads bytes up to the blank line, fills
 * responseHeaders with lower-cased keys and sets responseCode and contentLength. close2 drops both
 * streams and the socket so open may be called again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SimulatorHttpConnection extends HttpConnector {
	final String headerEndCrlf="\r\n\r\n";
	final String headerEndLf="\n\n";
	final String crlf="\r\n";
	final String lf="\n";
	
	/**
	 * Non-null from open until close2; a second open while it is set throws IllegalStateException.
	 */
	SocketStreamConnection socketConnection;

    Hashtable responseHeaders;
    
    Hashtable requestHeaders;
    
    String url;
    
    String host;
    
    String method=METHOD_GET;
    
    long contentLength=-1;
	
	/**
	 * -1 marks that the response head has not been read yet, so getResponseCode reads it at most
	 * once.
	 */
	int responseCode=-1;
	
	byte httpMode;
	
	String requestContentType;
	
	/**
	 * Guards openOutputStream so the request head is written only once per open.
	 */
	boolean requestSent;
	
	DataInputStream inputStream;
	
	DataOutputStream outputStream;
	
	public SimulatorHttpConnection() {
		responseHeaders=new Hashtable();
		requestHeaders=new Hashtable();
	}

	public void open(String url, byte mode, String contentType) {
		if(socketConnection!=null){
			throw new IllegalStateException("SimulatorHttp Connection has been opened.");
		}
		
		if (!url.startsWith("http://")){
			url="http://"+url;
		}
		
		this.url=url;
		this.host=getHost(url);
		this.httpMode=mode;
		this.requestContentType=contentType;
		
		socketConnection=new SocketStreamConnection();
	}
	
	private String openDirect(String url) {
		if(url!=null){
			String tmp=url.substring("http://".length());
			int found=tmp.indexOf("/");
			if(found>0){
				String host2=tmp.substring(found);
				return host2;
			}
		}
		return "/";
	}
	
	private String getHost(String url) {
		if(url!=null){
			String tmp=url.substring("http://".length());
			int found=tmp.indexOf("/");
			if(found>0){
				String host2=tmp.substring(0,found);
				return host2;
			}
			return tmp;
		}
		return null;
	}

	/**
	 * parseResponse stores keys lower-cased, so a lookup must use a lower-case key.
	 */
	public String getHeader(String key) {
		return (String) responseHeaders.get(key);
	}

	public void setMethod(String method) {
		// Any value other than METHOD_POST falls back to GET.
		if(method.equals(METHOD_POST)){
			this.method=METHOD_POST;
			return;
		}
		this.method=METHOD_GET;
	}

	public void setRequestHeader(String key, String value) {
		requestHeaders.put(key, value);
	}

	/**
	 * Stays -1 before the response is read; after that it is the parsed Content-Length or
	 * Integer.MAX_VALUE.
	 */
	public long getLength2() {
		return contentLength;
	}

	public String getContentType() {
		return (String)responseHeaders.get("content-type");
	}

	public String getResponseMessage() {	
		return null;
	}

	public int getResponseCode() throws IOException {
		if(socketConnection==null){
			return -1;
		}
		
		// The first call sends the request head if openOutputStream has not done so yet, then
		// blocks reading the response head from the same input stream.
		if(responseCode==-1){
			openOutputStream();
			readResponseHeaders(openInputStream());		
		}
		
		return responseCode;
	}

	/**
	 * Stream close failures are ignored, but a failure from the socket close propagates; each
	 * field is nulled in finally so a later open is allowed either way.
	 */
	public void close2() throws IOException {
		if(outputStream!=null){
			try {
				outputStream.close();
			} catch (IOException e) {
			}finally{
				outputStream=null;
			}
		}
		
		if(inputStream!=null){
			try {
				inputStream.close();
			} catch (IOException e) {
			}finally{
				inputStream=null;
			}
		}
			
		if(socketConnection!=null){
			try {
				socketConnection.close2();
			}finally{
				socketConnection=null;
			}
		}
	}

	public DataInputStream openInputStream() throws IOException {
		if(socketConnection==null){
			return null;
		}
		
		if(inputStream==null){
			inputStream=socketConnection.openInputStream();
		}
		
		return inputStream;
	}
	
	public DataOutputStream openOutputStream() throws IOException {
		if(socketConnection==null){
			return null;
		}
		
		// The head is written here, so a POST body written to the returned stream follows it; the
		// input is opened now so getResponseCode reuses it.
		if(!requestSent){
			socketConnection.open(this.host, httpMode, requestContentType);
			outputStream=socketConnection.openOutputStream();
			writeRequestHeaders(outputStream);
			//open the input side as well.
			openInputStream();
			requestSent=true;				
		}
		
		return outputStream;
	}

	private void writeRequestHeaders(DataOutputStream os){
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(method).append(" "+ openDirect(url)).append(" HTTP/1.1\r\n");
			sb.append("Accept: */*\r\n");
			sb.append("Host: ").append(host).append("\r\n");
			sb.append("Connection: Keep-Alive\r\n");

			if (requestHeaders != null) {
				Enumeration enu = requestHeaders.keys();
				while (enu.hasMoreElements()) {
					String key = (String) enu.nextElement();
					String value = (String) requestHeaders.get(key);
					sb.append(key).append(": ").append(value).append("\r\n");
				}
			}
			sb.append("\r\n");
			
			os.write(sb.toString().getBytes());
			os.flush();
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}
	
	private void readResponseHeaders(InputStream is) {
		try {
			StringBuffer sb = new StringBuffer();
			// Reads one byte at a time so nothing past the blank line that ends the head is
			// consumed; the rest stays in the stream for the body reader.
			int ch = is.read();
			
			// Only an empty stream is an error; a read failure later stops the loop and the head
			// read so far is parsed.
			if(ch==-1){
				throw new IOException("Http header receive exception.");
			}
			
			while (ch != -1) {				
				sb.append((char) ch);
				if (bufferEndsWith(sb, headerEndLf)
						|| bufferEndsWith(sb, headerEndCrlf)) {
					break;
				}
				try {
					ch = is.read();
				} catch (IOException e) {
					break;
				}
			}
			Hashtable responseheaders = parseResponse(sb.toString());
			responseHeaders = responseheaders;
		} catch (IOException e) {
		    throw rethrowUnchecked(e);
		}
	}
	
	private boolean bufferEndsWith(StringBuffer sb, String s){
		if(sb==null||s==null||s.length()>sb.length()){
			return false;
		}
		
		int len=sb.length();
		
		for(int i=0;i<s.length();++i){
			if(sb.charAt(len-s.length()+i)!=s.charAt(i)){
				return false;
			}
		}
		
		return true;
	}
	
	private Hashtable parseResponse(String response) {
		if (response == null){
			return null;
		}

		// CRLF is used if the head ended with it, otherwise LF.
		String div=detectLineEnding(response);
		
		int found = response.indexOf(div);
		String statusLine = response.substring(0, found);
		// For "HTTP/1.1 200 OK" the second field is 200; a missing or non-numeric code is recorded
		// as 404.
		String[] array = TextUtils.split(statusLine, ' ');
		if (array == null || array.length < 2) {
			responseCode = 404;
		} else {
			try {
				responseCode = Integer.parseInt(array[1]);
			} catch (NumberFormatException e) {
				responseCode = 404;
			}
		}

		response = response.substring(found);
		Vector headers = TextUtils.splitString(response, div);
		
		//stays Integer.MAX_VALUE when no Content-Length header is sent.
		contentLength=Integer.MAX_VALUE;
		
		for (int i = 0; i < headers.size(); i++) {
			String line = (String) headers.elementAt(i);			
			if ((found = line.indexOf(": ")) > 0) {
				String key = line.substring(0, found);
				String value = line.substring(found + 2).trim();
				// The Content-Length name is matched case-sensitively before the key is
				// lower-cased; an unparsable value leaves contentLength at Integer.MAX_VALUE.
				if(key.equals("Content-Length")){
					try{
						contentLength=Integer.parseInt(value);
					}catch (NumberFormatException e) {
					}
				}
				responseHeaders.put(key.toLowerCase(), value);
			}
		}
		
		return responseHeaders;
	}

	private String detectLineEnding(String response){
		if(response.endsWith(crlf)){
			return crlf;
		}else{
			return lf;
		}
	}

	//rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The RuntimeException return type lets callers write throw rethrowUnchecked(e), so the
		// compiler treats that path as ending while the checked exception passes through
		// undeclared.
		throw (T) thrown;
	}
}
