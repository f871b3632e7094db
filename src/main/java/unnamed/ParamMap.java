/*
 * Parses CSS-like text of the form "names { prop: value; ... }" into a table that maps each
 * selector name to a CssStyle. parse walks the brace blocks in order, splitNames splits the
 * comma-separated names before a block, and parseParamSet splits the block into name/value pairs
 * passed to CssStyle.applyStyle. A name seen again is combined with CssStyle.merge. The table is
 * created on the first parse with non-null text, so find returns null until then and for unknown
 * names.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class ParamMap {

    private Hashtable entries;

    public ParamMap() {
        entries = null;
    }

    public CssStyle find(String s) {
        if (entries == null) {
            return null;
        }
        if (entries.containsKey(s)) {
            return (CssStyle) entries.get(s);
        } else {
            return null;
        }
    }

    public void parse(String s) {
        if (s == null) {
            return;
        }
        if (entries == null) {
            entries = new Hashtable(16);
            if (entries == null) {
                return;
            }
        }
        int i = 0;
        int j = s.length();
        int k = -1;
        int l = -1;
        k = s.indexOf('{', i);
        l = s.indexOf('}', i);
        // Stops at the first block whose '}' comes before its '{', or when either brace is
        // missing. For example, "a, b { color: red }" gives k = 5 and l = 18; the names "a" and
        // "b" both map to the same CssStyle object.
        while (k != -1 && l != -1 && k < l) {
            Vector vector = splitNames(s, i, k);
            CssStyle cssstyle = parseParamSet(s, k + 1, l);
            if (vector != null && cssstyle != null) {
                int i1 = vector.size();
                for (int j1 = 0; j1 < i1; j1++) {
                    String s1 = (String) vector.elementAt(j1);
                    if (s1 != null) {
                        if (!entries.containsKey(s1)) {
                            entries.put(s1, cssstyle);
                        } else {
                            CssStyle cssstyle1 = CssStyle.merge((CssStyle) entries
                                    .get(s1), cssstyle);
                            entries.put(s1, cssstyle1);
                        }
                    }
                }

            }
            // The next selector text starts just after the closing brace, so anything between two
            // blocks becomes part of the next block's names.
            i = l + 1;
            if (i >= j) {
                break;
            }
            k = s.indexOf('{', i);
            l = s.indexOf('}', i);
        }
    }

    public Vector splitNames(String s, int i, int j) {
        if (i >= j) {
            return null;
        }
        String s1 = s.substring(i, j);
        Vector vector = new Vector();
        int k = 0;
        int i1 = -1;
        // Empty or all-whitespace names between commas are skipped; the text after the last comma
        // becomes the final name.
        while ((i1 = s1.indexOf(',', k)) != -1) {
            String s2 = s1.substring(k, i1).trim();
            if (s2.length() > 0) {
                vector.addElement(s2);
            }
            k = i1 + 1;
        }
        if (k < j) {
            String s3 = s1.substring(k).trim();
            if (s3.length() > 0) {
                vector.addElement(s3);
            }
        }
        return vector;
    }

    public CssStyle parseParams(String s) {
        return parseParamSet(s, 0, s.length());
    }

    public CssStyle parseParamSet(String s, int i, int j) {
        if (i >= j) {
            return null;
        }
        String s1 = s.substring(i, j);
        CssStyle cssstyle = new CssStyle();
        if (cssstyle == null) {
            return null;
        }
        int k = 0;
        int l = -1;
        int i1 = -1;
        // Each segment ending in ';' is split at its first ':', so a value may itself contain ':'.
        while ((l = s1.indexOf(';', k)) != -1) {
            String s2 = s1.substring(k, l);
            i1 = s2.indexOf(':');
            // A segment with no ':' advances one character at a time until it is passed. For
            // "abc;x:1;" the indexes 0 to 3 each find the first ';' with no colon, and then "x:1"
            // is applied.
            if (i1 == -1) {
                k++;
                continue;
            }
            String s3 = s2.substring(0, i1).trim();
            String s4 = s2.substring(i1 + 1).trim();
            cssstyle.applyStyle(s3, s4);
            k = l + 1;
        }
        // A last declaration without a closing ';' is still applied when it contains ':'.
        if (k < j) {
            String s5 = s1.substring(k);
            i1 = s5.indexOf(':');
            if (i1 != -1) {
                String s6 = s5.substring(0, i1).trim();
                String s7 = s5.substring(i1 + 1).trim();
                cssstyle.applyStyle(s6, s7);
            }
        }
        return cssstyle;
    }
}
