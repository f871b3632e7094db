/*
 * Static helpers for replacing, splitting and parsing strings, decoding bytes, and laying out text
 * by pixel width with a MIDP Font. The width routines share static state set by updateFontCache:
 * the current font and its key, a byte width table for chars 0-254 kept per key in
 * fontWidthTables, one width used for the whole 4E00-9FFF block, and a cache for other chars that
 * is cleared when the font changes. splitByWidthInto and truncateWithEllipsis refresh that state
 * before measuring, while the public measureFittingLength relies on an earlier refresh.
 * abbreviateList shortens a comma-separated list to a width, and stringWidthCjk and drawAligned
 * both give each U+3000 space one CJK character width.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static Utility Methods For Text Painting
 */

public class TextUtils {
    static Font font = null;
    /**
     * -1 before any font is seen, so the first updateFontCache call always loads a table.
     */
    static int lastFontKey = -1;
    static byte[] charWidths = null;
    static int cjkCharWidth = -1;
    /**
     * Holds widths of chars outside both fast paths for the current font only, and is cleared when
     * the font key changes.
     */
    static Hashtable charWidthCache = null;
    static Hashtable fontWidthTables = null;

    /**
     * Replaces each occurrence scanning left to right, without overlap; replaceAll("a-b-c", "-",
     * "+") gives "a+b+c".
     */
    public static String replaceAll(String text, String pattern, String replaceText) {
        int lastIndex = 0;
        int startIndex = 0;
        StringBuffer shortStr = new StringBuffer();
        while ((startIndex = text.indexOf(pattern, lastIndex)) >= 0) {
            shortStr.append(text.substring(lastIndex, startIndex));
            shortStr.append(replaceText);
            lastIndex = startIndex + pattern.length();
        }
        if (lastIndex < text.length()) {
            shortStr.append(text.substring(lastIndex));
        }
        return shortStr.toString();
    }

    public static String[] splitByWidth(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        splitByWidthInto(text, maxWidth, font, lines);
        String[] res = new String[lines.size()];
        lines.copyInto(res);
        return res;
    }

    /**
     * Each line holds as many chars as fit in maxWidth. A newline ends a line and stays at its
     * end. If the next char alone is wider than maxWidth, no progress is made and the rest of the
     * text is dropped.
     */
    public static void splitByWidthInto(String text, int maxWidth, Font font, Vector lines) {
        int offset = 0;
        updateFontCache(font);
        while (offset < text.length()) {
            int subLen = measureFittingLength(text, offset, maxWidth);
            if (subLen == 0) {
                break; // Stop if no progress is made
            }
            lines.addElement(text.substring(offset, offset + subLen));
            offset += subLen;
        }
    }

    /**
     * Decodes the bytes with the given encoding, or with GBK when none is given
     * 
     * @param buff
     * @param encodings
     * @return
     */
    public static String decodeBytes(byte[] buff, String encodings) {
        String decode = null;
        // With no encoding given, GBK is tried first and then ISO-8859-1; any failure of the
        // chosen path yields null.
        if (encodings == null || encodings.equals("")) {
            try {
                decode = AddressUtil.decode(buff, 0, buff.length, "GBK");
            } catch (Exception exc) {
                try {
                    decode = AddressUtil.decode(buff, 0, buff.length, "ISO-8859-1");
                } catch (Exception exc2) {
                    decode = null;
                }
            }
        } else {
            try {
                decode = AddressUtil.decode(buff, 0, buff.length, encodings);
            } catch (Exception exc) {
                decode = null;
            }
        }
        return decode;
    }

    public static long parseLongOrDefault(String str) {
        // Null and unparsable input both give -1, so a literal "-1" cannot be told apart from an
        // error.
        if (str == null) {
            return -1L;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public static int parseIntOrDefault(String str) {
        if (str == null) {
            return -1;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String truncateWithEllipsis(String text, int maxWidth, Font font) {
        updateFontCache(font);
        int len = measureFittingLength(text, 0, maxWidth);
        // When the text does not fully fit, the last fitting char is dropped and "..." is appended
        // without measuring its width. For example, 10 of 20 chars fitting gives 9 chars plus
        // "...". When nothing fits, the result is empty.
        if (len > 0 && len < text.length()) {
            String str = text.substring(0, len - 1);
            StringBuffer buf = new StringBuffer();
            buf.append(str);
            buf.append("...");
            return buf.toString();
        }
        return text.substring(0, len);
    }

    /**
     * Counts chars from start while their summed width stays within width, using the tables from
     * the latest updateFontCache call. For example, with 6-pixel chars and width 20, the fourth
     * char brings the sum to 24 and is backed out, giving 3. A negative width removes the limit,
     * and zero width returns 0. A newline is counted and then ends the count.
     */
    public static int measureFittingLength(String text, int start, int width) {
        char c;
        int subLen = 0;
        int measuredWidth = 0;
        if (start >= text.length()) {
            return 0;
        }
        while ((measuredWidth < width) || (width<0)) {
            c = text.charAt(start + subLen);
            subLen++;
            if (c == '\n') {
                break;
            }
            measuredWidth += charWidth(c);
            if (measuredWidth > width) {
                subLen--;
                break;
            }
            if ((start + subLen) >= text.length()) {
                break;
            }
        }
        return subLen;
    }

    private static void updateFontCache(Font newFont) {
        if (fontWidthTables == null) {
            fontWidthTables = new Hashtable();
        }
        // Tables are rebuilt only when the key changes, so calling this for every measurement
        // stays cheap.
        if (lastFontKey != fontKey(newFont)) {
            font = newFont;
            lastFontKey = fontKey(font);
            // A single sample ideograph stands in for the whole CJK block in charWidth.
            cjkCharWidth = font.charWidth('\u4e00');
            if (charWidthCache == null) {
                charWidthCache = new Hashtable();
            } else {
                charWidthCache.clear();
            }
            Integer key = new Integer(lastFontKey);
            if (fontWidthTables.containsKey(key)) {
                charWidths = (byte[]) fontWidthTables.get(key);
            } else {
                // 255 entries cover chars 0-254, matching the c < 0xFF test in charWidth. Widths
                // are stored as bytes.
                charWidths = new byte[255];
                for (int i = 0; i < charWidths.length; i++) {
                    charWidths[i] = (byte) font.charWidth((char) i);
                }
                fontWidthTables.put(key, charWidths);
            }
        }
    }

    private static int fontKey(Font font) {
        // The face, size and style values are combined by bitwise OR into one int key.
        return font.getFace() | font.getSize() | font.getStyle();
    }

    private static int charWidth(char c) {
        int width;
        // Chars 0-254 come from the table, the 4E00-9FFF range uses the one CJK width, and any
        // other char is measured once and then cached.
        if (c >= 0 && c < 0xFF) {
            width = charWidths[c];
        } else if (c >= 0x4E00 && c <= 0x9FFF) {
            width = cjkCharWidth;
        } else {
            Character key = new Character(c);
            if (charWidthCache.containsKey(key)) {
                Byte b = (Byte) charWidthCache.get(key);
                width = b.byteValue();
            } else {
                width = font.charWidth(c);
                charWidthCache.put(key, new Byte((byte) width));
            }
        }
        return width;

    }

    /**
     * Keeps the first and last items and fits as many middle items as possible. If the first item
     * alone fills the width, the whole string is truncated. If first plus last fill it,
     * "first,...,last" (or "first,last" for two items) is truncated. Otherwise middle items are
     * added while the current text, the next item with ",...," and the last item still fit, and
     * "...," marks any items skipped.
     */
    public static String abbreviateList(String pos, int width, Font font) {
        if (width <= 0) {
            return "";
        }
        String[] items = split(pos, ',');
        // split returns null for null or empty input, so the result is an empty string.
        if (items == null) {
            return "";
        }
        int len = items.length;
        if (len > 1) {
            String st0 = items[0];
            String stn = items[len - 1];
            StringBuffer buf = new StringBuffer();
            
            int ew0,ew1;
            ew1 = font.stringWidth(stn);
            ew0 = font.stringWidth(st0);
            if(ew0>=width){
            	return truncateWithEllipsis(pos,width,font);
            }else if(ew0+ew1>=width){
            	buf.setLength(0);
            	buf.append(st0);
            	if(len>2){
            		buf.append(",...,");
            	}else{
            		buf.append(",");
            	}
            	buf.append(items[len-1]);
            	return truncateWithEllipsis(buf.toString(),width,font);
            }else{
            	int begin = 1;
            	int end = len-1;
            	buf.setLength(0);
            	buf.append(st0);
            	buf.append(",");
            	while(begin<end && font.stringWidth(buf.toString()) 
            			+font.stringWidth(items[begin]+",...,")
            			+ew1
            			<=width){
            		buf.append(items[begin]);
        			buf.append(",");
        			begin++;
        		}
            	if(begin!=end){
            		buf.append("...,");
            	}
            	buf.append(items[end]);
            	return buf.toString();
            }
        }else{
        	if(len==1){
        		//ellipsis
        		int ew = font.stringWidth(items[0]);
        		if(ew>=width){
        			return truncateWithEllipsis(items[0],width,font);
        		}
        		return items[0];
        	}
        	return "";
        }
    }

    /**
     * Splits the given text with the specified separator into vector
     * 
     * @param text
     *            the text to split
     * @param separatorChar
     *            the char to split on
     */
    public static int splitInto(String text, char separatorChar, Vector lines) {
        // Returns -1 for a null text or vector and 0 otherwise. Leading and middle empty fields
        // are kept but a trailing one is dropped: ",a" gives "" and "a", while "a,b," gives "a"
        // and "b".
        if ((lines == null) || (text == null)) {
            return -1;
        }
        int separatorIndex;
        while ((text != null) && (text.length() > 0)) {
            separatorIndex = text.indexOf(separatorChar);
            if (separatorIndex < 0) {
                break;
            }
            lines.addElement(text.substring(0, separatorIndex));
            text = text.substring(separatorIndex + 1);
        }
        if (text.length() > 0) {
            lines.addElement(text);
        }
        return 0;
    }

    /**
     * Splits the given text with the specified separator into an array
     * 
     * @param text
     *            the text to split
     * @param separatorChar
     *            the char to split on
     */
    public static String[] split(String text, char separatorChar) {
        // Null rather than an empty array when nothing was collected.
        Vector lines = new Vector();
        splitInto(text, separatorChar, lines);
        if (lines.size() > 0) {
            String[] lineArr = new String[lines.size()];
            lines.copyInto(lineArr);
            return lineArr;
        }
        return null;
    }

    /**
     * Unlike split, always returns at least one element and keeps a trailing empty piece: "a,,b,"
     * split on "," gives "a", "", "b" and "".
     */
    public static Vector splitString(String content, String separator) {
        int end = 0;
        int start = 0;
        Vector fragment = null;
        int i = 0;
        while ((end = content.indexOf(separator, start)) != -1) {
            if (fragment == null) {
                fragment = new Vector();
            }
            fragment.addElement(content.substring(start, end));
            start = end + separator.length();
        }
        if (fragment == null) {
            fragment = new Vector();
        }
        fragment.addElement(content.substring(start));
        return fragment;
    }

    public static int stringWidthCjk(Font f, String s) {
        if (f == null || s == null || s.length() == 0) {
            return 0;
        }

        int width = 0, index = 0, begin = 0;
        String sub = null;
        int wchar = f.charWidth('\u4E00');
        // each ideographic space counts as one CJK character width
        while ((index = s.indexOf(0x3000, index + 1))>-1) {
            sub = s.substring(begin, index);
            width += f.stringWidth(sub) + wchar;
            begin = index+1;
        }
        sub = s.substring(begin);
        width += f.stringWidth(sub);

        return width;
    }

    /**
     * Splits at each U+3000 and measures the total as stringWidthCjk does, then offsets by
     * alignment. RIGHT shifts by itemWidth - width and HCENTER by half of it; for example,
     * itemWidth 100 and width 60 with HCENTER gives +20. BOTTOM and VCENTER do the same with
     * regionHeight - itemHeight. Returns the measured width.
     */
    public static int drawAligned(Graphics g, String str, int marginLeft, int marginTop, int itemWidth, int regionHeight,
    		int align,int itemHeight, boolean underline)
    {
        if (g == null || str == null || str.length() == 0) {
        	return 0;
        }
        int width = 0, index = 0, begin = 0;
        String sub = null;
        Font f = g.getFont();
        Vector vec = new Vector();
		
        int wchar = f.charWidth('\u4E00');
        while ((index = str.indexOf(0x3000, index + 1))>-1) {
            sub = str.substring(begin, index);
            width += f.stringWidth(sub) + wchar;
            vec.addElement(sub);
        	begin = index+1;
        }
        sub = str.substring(begin);
        width += f.stringWidth(sub);
        vec.addElement(sub);
        
        int drawX = marginLeft;
        int drawY = marginTop;
        if ((align & Graphics.RIGHT) != 0) {
			drawX += (itemWidth - width);
		} else if ((align & Graphics.HCENTER) != 0) {
			drawX += (itemWidth - width) >> 1;
		}
        if ((align & Graphics.BOTTOM) != 0) {
			drawY += (regionHeight - itemHeight);
		} else if ((align & Graphics.VCENTER) != 0) {
			drawY += (regionHeight - itemHeight) >> 1;
		}
        
        if(underline)
        	g.drawLine(drawX, drawY+itemHeight, drawX + width, drawY+itemHeight);
        
        for(int i=0;i<vec.size();i++){
        	String item = vec.elementAt(i).toString();
        	if(item.length()>0){
        		g.drawString(item,drawX, drawY, Graphics.TOP | Graphics.LEFT);
        		// Each drawn piece advances by its own width plus one CJK width, which stands in
        		// for the removed U+3000.
        		drawX += wchar + f.stringWidth(item);
        	}
        }
        
        return width;
    }
    
}
