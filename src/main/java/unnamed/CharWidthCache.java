package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

class CharWidthCache {
    byte[] widths = new byte['\u0100'];
    Hashtable cache = new Hashtable(32);
    byte cjkWidth = 0;
    byte lineHeight = 0;

    CharWidthCache() {
    }

    public int measureChar(char ch, Bounds r, Font defaultFont) {
        int w = 0;
        if (ch < '\u0000' || ch >= '\u00ff') {
            if (ch >= '\u4e00' && ch <= '\u9fff') {
                w = this.cjkWidth;
            } else {
                Character chr = new Character(ch);
                if (this.cache.containsKey(chr)) {
                    return ((Byte)this.cache.get(chr)).byteValue();
                }
                w = defaultFont.charWidth(ch);
                this.cache.put(chr, new Byte((byte)w));
            }
        } else {
            w = this.widths[ch];
        }
        r.height = this.lineHeight;
        r.width = w;
        return w;
    }

    public void loadWidths(Font defaultFont) {
        int i = 0;
        while (i < this.widths.length) {
            this.widths[i] = (byte)defaultFont.charWidth((char)i);
            ++i;
        }
        this.lineHeight = (byte)defaultFont.getHeight();
        this.cjkWidth = (byte)defaultFont.charWidth('\u4e00');
    }
}
