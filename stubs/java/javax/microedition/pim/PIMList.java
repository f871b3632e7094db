/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMList: only the members ContactStore uses.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;

    boolean isSupportedField(int field);

    int stringArraySize(int stringArrayField);

    int maxValues(int field);
}
