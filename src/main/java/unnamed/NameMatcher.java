package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * 把联系人姓名转换成排序、查找用的拼音键。
 * 英文字母转小写；GB2312 一级汉字（按拼音排序）转成拼音首字母；其余字符原样保留。
 */
public class NameMatcher {

    private static NameMatcher instance = null;

    // GB2312 一级汉字中每个拼音首字母的起始区位码，最后一项为一级汉字的结束位置
    private static final int[] LETTER_STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE,
            0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8,
            0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA,
            0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
    private static final char[] LETTERS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g',
            'h', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w',
            'x', 'y', 'z' };

    private StringBuffer buffer;

    public static NameMatcher getInstance() {
        if (instance == null) {
            instance = new NameMatcher();
        }
        return instance;
    }

    public String normalize(String name) {
        if (buffer == null) {
            buffer = new StringBuffer();
        } else {
            buffer.setLength(0);
        }
        normalizeInto(name, buffer);
        return buffer.toString();
    }

    public void normalizeInto(String name, StringBuffer out) {
        if (name == null) {
            return;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x80) {
                out.append(Character.toLowerCase(c));
            } else {
                out.append(letterOf(c));
            }
        }
    }

    public void reset() {
        if (buffer != null) {
            buffer.setLength(0);
        }
    }

    /**
     * 联系人排序比较（先比较拼音键，再比较姓名）。
     * @return 第二个联系人应排在第一个之前时为负数，之后时为正数，相同为 0。
     */
    public static int compare(String name1, String key1, String name2, String key2) {
        int result = compareText(key2, key1);
        if (result == 0) {
            result = compareText(name2, name1);
        }
        return result;
    }

    /**
     * @param query 已转成小写的查询串
     * @return 姓名或拼音键以查询串开头时为 true
     */
    public static boolean matches(String query, String name, String key) {
        if (query == null) {
            return false;
        }
        if (name != null && name.toLowerCase().startsWith(query)) {
            return true;
        }
        return key != null && key.startsWith(query);
    }

    private static int compareText(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private char letterOf(char c) {
        byte[] code;
        try {
            code = String.valueOf(c).getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            return c;
        }
        if (code.length != 2) {
            return c;
        }
        int gb = ((code[0] & 0xFF) << 8) | (code[1] & 0xFF);
        if (gb < LETTER_STARTS[0] || gb >= LETTER_STARTS[LETTERS.length]) {
            return c;
        }
        for (int i = LETTERS.length - 1; i >= 0; i--) {
            if (gb >= LETTER_STARTS[i]) {
                return LETTERS[i];
            }
        }
        return c;
    }
}
