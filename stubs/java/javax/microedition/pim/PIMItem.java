/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMItem: only the members ContactStore and
 * ContactEnumeration use.
 */
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    void commit() throws PIMException;

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    PIMList getPIMList();
}
