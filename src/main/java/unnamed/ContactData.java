/*
 * Holds one contact's name, phone list and email list, tied to the ContactStore it was created
 * for.
 */
package unnamed;

import java.util.Vector;

public class ContactData {
  public String name;
  public Vector phones;
  public Vector emails;
  private final ContactStore owner;

  public ContactData(ContactStore s) {
    this.owner = s;
  }
}
