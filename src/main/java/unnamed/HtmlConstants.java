/*
 * Holds static tables and helpers for turning HTML into ContentNode trees. tagCodes maps tag names
 * to byte codes, canContain decides by code which element may nest in which, parseColor reads
 * rgb(), # and named colors, and createElement and createRoot build nodes with styles derived from
 * RichTextView's colors. The static initializer at the end fills both Hashtables, so the lookups
 * work as soon as the class loads. The public stacks, buffers and gap values are shared static
 * state, so every user sees the same instances.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class HtmlConstants
{

    public static Vector tagStack = new Vector(8);
    public static Vector styleStack = new Vector(8);
    public static Bounds colorParser = new Bounds();
    public static TypedValue rootBuffer = new TypedValue();
    public static TypedValue textBuffer = new TypedValue();
    /**
     * These spacing values are public and mutable, so a change affects every later reader.
     */
    public static int leading = 0;
    public static int ruleGap = 1;
    public static int blockGap = 2;
    public static int paragraphGap = 1;
    private static FontStyle primaryStyle = null;
    private static FontStyle secondaryStyle = null;
    /**
     * Matched exactly and case-sensitively by isBlockTag.
     */
    static String blockTags[] = {
        "head", "title", "script", "hidden"
    };
    static String tableTags[] = {
        "tbody", "thead", "tfoot", "meta"
    };
    /**
     * Holds lowercase names only and is filled in the static initializer.
     */
    static Hashtable namedColors = new Hashtable();
    /**
     * Assigned in the static initializer; getTagCode depends on it being non-null.
     */
    static Hashtable tagCodes = null;

    public HtmlConstants()
    {
    }

    /**
     * Built once from RichTextView.foregroundColor split into red, green and blue, e.g. 0x336699
     * gives 0x33, 0x66 and 0x99; because the style is cached, later changes to that color are not
     * picked up.
     */
    public static final FontStyle getPrimaryStyle()
    {
        if(primaryStyle == null)
            primaryStyle = new FontStyle(true, (RichTextView.foregroundColor & 0xff0000) >> 16, (RichTextView.foregroundColor & 0xff00) >> 8, (RichTextView.foregroundColor & 0xff) >> 0);
        return primaryStyle;
    }

    /**
     * Same as getPrimaryStyle, but built from backgroundColor with false as the first argument.
     */
    public static final FontStyle getSecondaryStyle()
    {
        if(secondaryStyle == null)
            secondaryStyle = new FontStyle(false, (RichTextView.backgroundColor & 0xff0000) >> 16, (RichTextView.backgroundColor & 0xff00) >> 8, (RichTextView.backgroundColor & 0xff) >> 0);
        return secondaryStyle;
    }

    /**
     * Folds only ASCII A to Z to lower case, so any other letters must match exactly; a null on
     * either side gives false, even when both are null. E.g. 'Q' (81) becomes 97 + 81 - 65 = 113,
     * which is 'q'.
     */
    public static boolean equalsIgnoreCase(String left, String right)
    {
        if(left == null || right == null)
            return false;
        int len = left.length();
        int bigA = 65;
        int bigZ = 90;
        int littleA = 97;
        int t = littleA - bigA;
        int delta = 32;
        if(len != right.length())
            return false;
        for(int i = 0; i < len; i++)
        {
            char leftChar = left.charAt(i);
            char rightChar = right.charAt(i);
            if(leftChar >= bigA && leftChar <= bigZ)
                leftChar = (char)((littleA + leftChar) - bigA);
            if(rightChar >= bigA && rightChar <= bigZ)
                rightChar = (char)((littleA + rightChar) - bigA);
            if(leftChar != rightChar)
                return false;
        }

        return true;
    }

    /**
     * Lookup is case-sensitive, so "BR" gives 0 while "br" gives 7; 0 means an unknown tag.
     */
    public static byte getTagCode(String tagName)
    {
        String t = tagName;
        if(tagCodes.containsKey(t))
            return ((Byte)tagCodes.get(t)).byteValue();
        else
            return 0;
    }

    /**
     * A null name counts as a block tag.
     */
    public static boolean isBlockTag(String tagName)
    {
        if(tagName == null)
            return true;
        int len = blockTags.length;
        for(int i = 0; i < len; i++)
            if(blockTags[i].equals(tagName))
                return true;

        return false;
    }

    /**
     * A null name also counts as a table tag.
     */
    public static boolean isTableTag(String tagName)
    {
        if(tagName == null)
            return true;
        int len = tableTags.length;
        for(int i = 0; i < len; i++)
            if(tableTags[i].equals(tagName))
                return true;

        return false;
    }

    /**
     * In tagCodes, 7 is "br" and 19 is "hr".
     */
    public static boolean isLineBreak(byte tagCode)
    {
        if(tagCode == 7 || tagCode == 19)
            return true;
        else
            return false;
    }

    /**
     * Returns a new node in every case, with code 0 for unknown names. Links (code 4) get the
     * primary style; if the parent already has a style other than the primary or secondary one,
     * that style is merged with the primary one and underlined. List codes 12 and 13 start with a
     * one-character marker text.
     */
    public static ContentNode createElement(String tagName, ContentNode parent)
    {
        byte ival = getTagCode(tagName);
        ContentNode child = new ContentNode(ival, parent);
        if(ival == 4)
        {
            FontStyle style = getPrimaryStyle();
            if(parent != null)
            {
                FontStyle parentStyle = parent.findStyle();
                if(parentStyle != null && parentStyle != getSecondaryStyle() && getPrimaryStyle() != parentStyle)
                {
                    style = FontStyle.merge(parentStyle, style);
                    style.setUnderlined(true);
                }
            }
            child.setStyle(style);
        } else
        if(ival == 12 || ival == 13)
            child.appendText("\267");
        return child;
    }

    /**
     * The root is an ItemSelector carrying the secondary style, which createElement treats like
     * having no parent style.
     */
    public static ContentNode createRoot(RichTextView parent)
    {
        ContentNode out = new ItemSelector(parent);
        out.setStyle(getSecondaryStyle());
        return out;
    }

    public static TextBuffer createWrapper(ContentNode root)
    {
        return new TextBuffer(root);
    }

    /**
     * Answers whether a child with tagCode may sit under parentCode. "form" (21) and "hidden" (28)
     * take anything; "str" (15) takes only 16, "stable" (14) only 15, and "select" (23) only
     * "option" (24); codes 24 to 27 and 6, 7, 19 and 22 take nothing. Any other parent, e.g. "ul"
     * (13) holding "li" (12), takes everything except 1, 15, 16 and 24.
     */
    public static boolean canContain(byte parentCode, byte tagCode)
    {
        switch(parentCode)
        {
        case 21:
            return true;

        case 15:
            switch(tagCode)
            {
            case 16:
                return true;

            default:
                return false;
            }

        case 14:
            switch(tagCode)
            {
            case 15:
                return true;
            }
            return false;

        case 23:
            switch(tagCode)
            {
            case 24:
                return true;
            }
            return false;

        case 28:
            return true;

        case 24:
        case 25:
        case 26:
        case 27:
            return false;

        case 6:
        case 7:
        case 19:
        case 22:
            return false;

        case 20:
        default:
            switch(tagCode)
            {
            case 15:
            case 16:
            case 24:
                return false;

            case 1:
                return false;
            }
            return true;
        }
    }

    /**
     * Returns 0 for null, malformed or unknown input, so a failure looks the same as black. Only
     * the all-lowercase "rgb(" and all-caps "RGB(" prefixes are read as rgb.
     */
    public static int parseColor(String text, int radix)
    {
        if(text == null)
            return 0;
        text = text.trim();
        String rgbstart = null;
        boolean brc = text.startsWith("rgb(");
        if(brc)
            rgbstart = "rgb(";
        boolean upc = text.startsWith("RGB(");
        if(upc)
            rgbstart = "RGB(";
        if(brc || upc)
        {
            int i = text.indexOf(rgbstart) + rgbstart.length();
            String redStr;
            String greenStr;
            String blueStr;
            int j;
            // The first comma can be searched for from the start because the prefix holds none.
            if((j = text.indexOf(",")) != -1)
                redStr = text.substring(i, j);
            else
                return 0;
            i = j + ",".length();
            if((j = text.indexOf(",", i)) != -1)
                greenStr = text.substring(i, j);
            else
                return 0;
            i = j + ",".length();
            if((j = text.indexOf(")", i)) != -1)
                blueStr = text.substring(i, j);
            else
                return 0;
            try
            {
                int red = Integer.parseInt(redStr.trim());
                int green = Integer.parseInt(greenStr.trim());
                int blue = Integer.parseInt(blueStr.trim());
                // E.g. "rgb(1, 2, 3)" gives 1 << 16 | 2 << 8 | 3 = 66051.
                return (red << 16 | green << 8 | blue) - 0;
            }
            catch(Exception t)
            {
                return 0;
            }
        }
        if(text.startsWith("#"))
        {
            // Hex digits are accepted only after "#x" or when radix is 16; otherwise only decimal
            // digits are.
            boolean isX = text.startsWith("#x") | text.startsWith("#X");
            int i = isX ? 2 : 1;
            int j;
            for(j = i; j < text.length(); j++)
            {
                char c = text.charAt(j);
                if((c < '0' || c > '9') && (!isX && radix != 16 || c < 'a' || c > 'f') && (!isX && radix != 16 || c < 'A' || c > 'F'))
                    break;
            }

            // After the loop, j is the first index past the digits; once decremented, it equals
            // the digit count for a plain "#", and that count must be 2 to 7. E.g. "#ff0000;" with
            // radix 16 stops at 7, j becomes 6, and "ff0000" parses to 0xff0000; "#1" gives 0.
            j--;
            if(j <= 1 || j >= 8)
                return 0;
            String num = null;
            try
            {
                if(isX)
                    num = text.substring(0 + "#x".length(), j + "#x".length());
                else
                    num = text.substring(0 + "#".length(), j + "#".length());
                if(isX || radix == 16)
                    return Integer.parseInt(num, 16);
                else
                    return Integer.parseInt(num);
            }
            catch(Exception t)
            {
                return 0;
            }
        } else
        {
            // Named lookup is exact and case-sensitive, and only red, green and blue are known.
            if(namedColors.containsKey(text))
                return ((Integer)namedColors.get(text)).intValue();
            else
                return 0;
        }
    }

    /**
     * Several names share a code: "b" and "strong" are 8, "h1" to "h6" are 18, and "sth" and "std"
     * are 16.
     */
    static 
    {
        namedColors.put("red", new Integer(0xff0000));
        namedColors.put("green", new Integer(65280));
        namedColors.put("blue", new Integer(255));
        tagCodes = new Hashtable(32);
        tagCodes.put("body", new Byte((byte)2));
        tagCodes.put("div", new Byte((byte)3));
        tagCodes.put("a", new Byte((byte)4));
        tagCodes.put("p", new Byte((byte)5));
        tagCodes.put("img", new Byte((byte)6));
        tagCodes.put("br", new Byte((byte)7));
        tagCodes.put("b", new Byte((byte)8));
        tagCodes.put("strong", new Byte((byte)8));
        tagCodes.put("i", new Byte((byte)9));
        tagCodes.put("u", new Byte((byte)10));
        tagCodes.put("em", new Byte((byte)11));
        tagCodes.put("li", new Byte((byte)12));
        tagCodes.put("ul", new Byte((byte)13));
        tagCodes.put("stable", new Byte((byte)14));
        tagCodes.put("str", new Byte((byte)15));
        tagCodes.put("sth", new Byte((byte)16));
        tagCodes.put("table", new Byte((byte)30));
        tagCodes.put("tr", new Byte((byte)31));
        tagCodes.put("std", new Byte((byte)16));
        tagCodes.put("font", new Byte((byte)17));
        tagCodes.put("h1", new Byte((byte)18));
        tagCodes.put("h2", new Byte((byte)18));
        tagCodes.put("h3", new Byte((byte)18));
        tagCodes.put("h4", new Byte((byte)18));
        tagCodes.put("h5", new Byte((byte)18));
        tagCodes.put("h6", new Byte((byte)18));
        tagCodes.put("hr", new Byte((byte)19));
        tagCodes.put("textarea", new Byte((byte)25));
        tagCodes.put("form", new Byte((byte)21));
        tagCodes.put("input", new Byte((byte)22));
        tagCodes.put("select", new Byte((byte)23));
        tagCodes.put("option", new Byte((byte)24));
        tagCodes.put("caption", new Byte((byte)27));
        tagCodes.put("hidden", new Byte((byte)28));
        tagCodes.put("hide", new Byte((byte)29));
        tagCodes.put("em_RootName", new Byte((byte)1));
    }
}
