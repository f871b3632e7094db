/*
 * Stand-in for JSR-75 javax.microedition.pim.Contact: the field ids ContactStore uses (JSR-75 values).
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int TEL = 115;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
