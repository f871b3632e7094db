/*
 * Stand-in for JSR-75 javax.microedition.pim.PIM (MicroEmulator 2.0.4 has no PIM package).
 * One contact list, "Contacts", kept in a text file: the system property rpmms.pim.file, by default
 * ${user.home}/pim-contacts.txt (see PhoneBookFile for the format). Only the members ContactStore uses.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
                public String[] listPIMLists(int pimListType) {
                    if (pimListType != CONTACT_LIST) {
                        return new String[0];
                    }
                    return new String[] { PhoneBookFile.LIST_NAME };
                }

                public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
                    if (pimListType != CONTACT_LIST || !PhoneBookFile.LIST_NAME.equals(name)) {
                        throw new PIMException("No such list: " + name);
                    }
                    return new PhoneBookFile();
                }
            };
        }
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
