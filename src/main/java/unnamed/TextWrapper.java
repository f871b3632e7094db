/*
 * Splits text into tokens (plain, CJK, URL, long number, e-mail, line break) and packs them into
 * ActorState runs, each tagged with the line it falls on, wrapping whenever a line's pixel width
 * would be exceeded. Character widths come from static tables filled per font, so all instances
 * share one font, and constructing one with a different font resets the tables for every instance.
 * Call setText and setWidth, then layout. After that, runs and getLineCount describe the result.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper {
	Vector runs;
	String text;
	int width,lineCount;
	static Font font;
	static int fontKey = -1;
	static int[] charWidths;
	static int cjkWidth=-1;
	static Hashtable widthCache;
	public TextWrapper(Font font){
		setFont(font);
		runs = new Vector();
		// Default wrap width in pixels until setWidth is called.
		width = 240;
	}
	public void setWidth(int width){
		this.width = width;
	}
	public String sliceText(int start,int count){
		return text.substring(start,start+count);
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getLineCount(){
		// lineCount is the zero-based index of the last line, so text with no breaks reports 1.
		return lineCount + 1;
	}
	public int getRunCount(){
		if(runs != null){
			return runs.size();
		}
		return 0;
	}
	public ActorState getRun(int index){
		if(index < 0 || index >= runs.size()) return null;
		return (ActorState)runs.elementAt(index);		
	}
	public int indexOfRun(ActorState run){
		if(runs!=null) return runs.indexOf(run);
		return -1;		
	}
	/**
	 * Walks the tokens from left to right. run is the last run placed, which a following plain
	 * token may extend, and avail is the pixels left on the current line.
	 */
	public void layout() {
		lineCount = 0;
		runs.removeAllElements();

		if(text == null) return;

		int pos = 0;
		int len = 0;
		ActorState run = null;
		ByteHolder tokenType = new ByteHolder(this);
		RunHolder runHolder = new RunHolder(this);
		int spareSpace = 0;
		int breakCount = 0;
		int avail = width;

		while ((len = nextToken(text, pos, tokenType)) != -1 && len >= 0) {
			byte type = tokenType.getValue();
			switch (type) {
				case 0 :
				case 2 :
				case 3 :
				case 4 :
					breakCount = 0;
					avail = placeRun(runs, run, type, pos, len, avail, width, runHolder);
					run = runHolder.run;
					break;
				case 1 :
					breakCount = 0;
					avail = placeWrappedRun(runs, run, type, text, pos, len, avail, width, runHolder);
					run = runHolder.run;
					break;
				// A break ends the current run so that the next token opens a new one. breakCount
				// caps consecutive breaks at two new lines, so four newlines in a row add only 2.
				// Any other token resets the count.
				case 5 :
					// ignore multiple line breaks
					if (run != null) {
						run = null;
					}
					avail = width;
					if (breakCount < 2) {
						lineCount++;
						breakCount++;
					}
					break;
				default :
			}
			pos += len;
		}
	}
	/**
	 * Places a token whole: on the current line if it fits in avail, or else on a fresh line if it
	 * is narrower than the full width. A token wider than a full line is split by placeWrappedRun.
	 * Returns the pixels left on the line where the token ended.
	 */
	private int placeRun(Vector runs, ActorState run, byte type, int pos, int len, int avail, int width, RunHolder runHolder) {
		int spareSpace;
		int ticks = measureWidth(text, pos, len);
		if (ticks <= avail) {
			if (run == null) {
				run = new ActorState(this, type, pos, len, ticks, lineCount);
				runs.addElement(run);
			} else if (run.type == type && type == 0) {
				// append length and ticks
				run.direction += len;
				run.ticks += ticks;
			} else {
				run = new ActorState(this, type, pos, len, ticks, lineCount);
				runs.addElement(run);
			}
			spareSpace = avail - ticks;
		} else if (ticks < width) {
			// With no current run (start of text or just after a break), the line is already fresh
			// and lineCount is not advanced.
			if (run != null) lineCount++;
			run = new ActorState(this, type, pos, len, ticks, lineCount);
			spareSpace = width - ticks;
			runs.addElement(run);
		} else {
			RunHolder holder = new RunHolder(this);
			spareSpace = placeWrappedRun(runs, run, type, text, pos, len, avail, width, holder);
			run = holder.run;
		}
		runHolder.run = run;
		return spareSpace;

	}
	/**
	 * First fills the space left on the current line with the longest prefix that fits. Each later
	 * chunk then goes on a new line using the full width. runType treats CJK as plain only for
	 * that first piece, so it can join the preceding plain run. Later pieces keep the token's own
	 * type.
	 */
	private int placeWrappedRun(Vector runs, ActorState run, byte type, String s, int pos, int len, int spareSpace, int width, RunHolder runHolder) {		
		int runLen,runTicks, ticks;		
		byte runType = type == 1 ? 0 : type;

		
		if (type == 1) {
			int[] res = fitFullWidth(s,pos,len,spareSpace);
			runLen = res[0];
			runTicks = res[1];
		}else {
			int[] res = fitWidth(s,pos,len,spareSpace);
			runLen = res[0];
			runTicks = res[1];
		}

		if (run == null) {
			run = new ActorState(this, runType, pos, runLen, runTicks, lineCount);
			runs.addElement(run);
		} else if (run.type == runType && runType == 0) {
			// append length and ticks
			run.direction += runLen;
			run.ticks += runTicks;
		} else {
			run = new ActorState(this, runType, pos, runLen, runTicks, lineCount);
			runs.addElement(run);
		}
		pos += runLen;
		len -= runLen;
		if (len <= 0) {
			runHolder.run = run;
			// occupies the rest of the current line
			return spareSpace - runTicks;
		}
		while (len > 0) {
			// Sets dead on the run just finished when it is not plain text, before the next piece
			// starts.
			if (run != null && runType != 0) {
				run.dead = true;
			}
			if (type == 1) {
				int[] res = fitFullWidth(s,pos,len,this.width);
				runLen = res[0];
				runTicks = res[1];
			}
			else {
				int[] res = fitWidth(s,pos,len,this.width);
				runLen = res[0];
				runTicks = res[1];
			}			
			if (run != null) {
				lineCount++;
			}
			// Keeps the loop moving: if not even one character fits a full line, that character is
			// placed alone anyway.
			if (runLen <= 0) {
				runLen = 1;
				runTicks = measureWidth(s, pos, 1);
			}
			run = new ActorState(this, type, pos, runLen, runTicks, lineCount);

			runs.addElement(run);
			pos += runLen;
			len -= runLen;
		}
		runHolder.run = run;
		// space left on the last line
		return width - runTicks;
	}	
	// Token types: 0 plain text, 1 CJK, 2 URL, 3 long number, 4 e-mail, 5 line break
	private int nextToken(String s, int pos, ByteHolder typeHolder) {
		// Returns -1 at the end of the text, which stops layout's loop.
		if(pos >= s.length()) return -1;
		char c = s.charAt(pos);
		
		if(c >= 0x4e00 && c <= 0x9fff ){
			typeHolder.setValue((byte) 1);
			return countCjk(s,pos);
		}
		else if( (c >='A' && c<='Z')||(c >='a' && c<='z' )||(c >='0'&& c<='9') ){
			int len = countUrl(s,pos);
			if(len > 0){
				typeHolder.setValue((byte) 2);
				return len;
			}
			len = countEmail(s,pos);
			if(len > 0){
				typeHolder.setValue((byte) 4);
				return len;
			}			
			len = countNumber(s,pos);
			if(len > 0){
				if(len >=6){	
					typeHolder.setValue((byte) 3);
				}else{	
					typeHolder.setValue((byte) 0);
				}	
				return len;
			}			
			len = countLetters(s,pos);
			typeHolder.setValue((byte) 0);
			return len;						
		}		
		else if(c == '\n'){
			typeHolder.setValue((byte) 5);
			return 1;
		}else if(c == '\r'&&((pos+1)<s.length())&&(s.charAt(pos+1)=='\n')){
			typeHolder.setValue((byte) 5);
			return 2;
		}
		// Spaces, punctuation and other scripts become one-character plain tokens, which placeRun
		// merges into the current plain run.
		typeHolder.setValue((byte) 0);
		return 1;
	}
	private int countCjk(String s,int pos){
		char c;
		
		int len = 0;
		int strLen = s.length();
		
		while(pos+len <= (strLen-1)){
			c = s.charAt(pos+len);
			if( c >= 0x4e00  && c <= 0x9fff ){
				len++;
			}else{
				break;
			}
		}
		return len;
	}
	private int countUrl(String s,int pos){
		int len=0;
		boolean https=false; 
		boolean http=false;
		boolean www=false; 
		boolean wap=false;
		char c;
				
		if(startsWithIgnoreCase(s,pos,"http://")){
			https = false; http = true; www=false; wap=false;
		}
		else if(startsWithIgnoreCase(s,pos,"www.")){
			https = false; http = false; www=true; wap=false;
		}
		else if(startsWithIgnoreCase(s,pos,"wap.")){
			https = false; http = false; www=false; wap=true;
		}
		else if(startsWithIgnoreCase(s,pos,"https://")){
			https = true; http = false; www=false; wap=false;
		}else{
			return 0;
		}
		
		if(http){
			len = "http://".length();
		}else if(www){
			len = "www.".length();
		}else if(wap){
			len = "wap.".length();
		}
		else if(https){
			len = "https://".length();
		}
		
		int strLen = s.length();
		while((pos+len) < strLen){
			c = s.charAt(pos+len);
			if( (c >= 'A' && c <= 'Z')|| (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "!#$%&'()*+,-./:;=?@[\\]^_`{|}~".indexOf(c) >=0  ){
				len++;
			}else{
				break;
			}
		}
		
		return len;	
		
	}
	private int countEmail(String s,int pos){
		char c;
		int strLen = s.length();
		boolean foundAt=false;
		boolean foundAfterAt=false;
		boolean foundDot=false;
		
		int len = 0;
		c = s.charAt(pos+len);		
		while((c >= '0' && c <= '9')|| (c >= 'A' && c <= 'Z')|| (c >= 'a' && c <= 'z')||c=='@'||c=='_'||c=='.'||c=='-'){
			
			if(c=='@'){				
				if(foundAt){
					return 0;					
				}else{
					foundAt = true;
				}				
			}else if(foundAt){
				foundAfterAt = true;
			}
			
			if(c=='.'){				
				if(foundAt){	
					if(s.charAt(pos+len-1)=='@') return 0;				
					foundDot = true;					
				}
			}
			
			len++;
			if((pos+len) >= strLen) break;
		 	c = s.charAt(pos+len);
		}
		if(!foundAt || !foundAfterAt || !foundDot)
			return 0;
		else
			return len;		
	}
	private int countNumber(String s,int pos){
		char c;
		int strLen = s.length();
		
		int len = 0;
		c = s.charAt(pos+len);		
		while((c >= '0' && c <= '9')||c=='-'){			
			len++;
			if((pos+len) >= strLen) break;
		 	c = s.charAt(pos+len);
		}
		return len;		
	}
	
	private int countLetters(String s,int pos){
		char c;
		int strLen = s.length();
		
		int len = 0;
		c = s.charAt(pos+len);		
		while((c >= 'a' && c <= 'z')|| (c >= 'A' && c <= 'Z')){			
			len++;
			if((pos+len) >= strLen) break;
		 	c = s.charAt(pos+len);
		}
		return len;		
	}
	/**
	 * Only the text's character is lowercased, so the pattern must already be lowercase. An empty
	 * pattern never matches.
	 */
	private boolean startsWithIgnoreCase(String s,int pos,String url){
		char c;
		int len = url.length();		
		
		
		if(pos+len > s.length()) return false;
		int i = 0;
		for(;i<len;i++){
			c = s.charAt(pos+i);
			if(c >= 'A' && c <= 'Z') {c += ('a'-'A');}
			if(c!=url.charAt(i)){
				break;
			}
		}
		
		if(i==len && i > 0){
			return true;
		}
		return false;
	}
	private void setFont(Font font) {
		// Tables are rebuilt only when the key changes. The key is the bitwise OR of face, size
		// and style.
		if (fontKey != fontKey(font)) {
			TextWrapper.font = font;
			fontKey = fontKey(font);
			if (charWidths == null) {
				// Covers characters 0 to 254, matching the c < 0x00ff test in charWidth.
				charWidths = new int[255];
			}
			for (int i = 0; i < charWidths.length; i++) {
				charWidths[i] = TextWrapper.font.charWidth((char) i);
			}
			// One width is used for the whole CJK range, sampled at U+4E00.
			cjkWidth = TextWrapper.font.charWidth((char)0x4e00);
			if (widthCache == null) {
				widthCache = new Hashtable();
			} else {
				widthCache.clear();
			}
		}
	}
	private int fontKey(Font font) {
		return font.getFace() | font.getSize() | font.getStyle();
	}

	private int charWidth(char c) {
		if (c >= 0x0000 && c < 0x00ff ) {
			return charWidths[c];
		}
		if(c >= 0x4e00  && c <= 0x9fff ){
			return cjkWidth;
		}
		Character key = new Character(c);
		if (widthCache.containsKey(key)) {
			// Other characters are measured once and cached as Byte values.
			return ((Byte) widthCache.get(key)).byteValue();
		}
		int w = font.charWidth(c);
		widthCache.put(key, new Byte((byte) w));
		return w;
	}
	private int measureWidth(String s, int pos, int len) {
		if (s == null)
			return 0;
		if (len == 1) {
			return charWidth(s.charAt(pos));
		}
		int cw = 0;
		for (int i = 0; i < len; i++) {
			cw += charWidth(s.charAt(i + pos));
		}
		return cw;
	}
	/**
	 * Assumes every CJK character is cjkWidth wide. With width 100 and cjkWidth 12, 8 characters
	 * fit, using 96 pixels.
	 */
	private int[] fitFullWidth(String text,int pos,int len,int width) {		
		int dst = width/cjkWidth;
		if(dst>len) dst = len;
		return new int[] { dst, dst * cjkWidth };
	}
		
	/**
	 * Returns how many characters from pos fit within width, and their total width. With 6-pixel
	 * characters and width 20, the result is 3 and 18.
	 */
	public int[] fitWidth(String s, int pos, int len, int width) {
		int ticks = 0;
		int lastTicks = 0;

		for (int i = 0; i < len; i++) {
			ticks += charWidth(s.charAt(pos + i));
			if (ticks > width) {
				return new int[] { i, lastTicks };
			}
			lastTicks = ticks;
		}
		return new int[] { len, ticks };		
	}	
}
