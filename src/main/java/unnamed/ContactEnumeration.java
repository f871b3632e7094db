/*
 * Wraps an enumeration of PIM contacts and turns each one into a ContactData holding a display
 * name, email list and phone list, using the static helpers on ContactStore. A null source behaves
 * as an empty enumeration.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;

public class ContactEnumeration implements Enumeration {

	Enumeration source;
	private final ContactStore contactStore;

	ContactEnumeration(ContactStore contactstore, Enumeration enumeration) {
		contactStore = contactstore;
		source = enumeration;
	}

	public boolean hasMoreElements() {
		if (source != null) {
			return source.hasMoreElements();
		} else {
			return false;
		}
	}

	public Object nextElement() {
		if (source != null) {
			PIMItem contact = (Contact) source.nextElement();
			ContactData contactdata = new ContactData(contactStore);
			contactdata.name = ContactStore.displayNameOfStatic(contactStore,
					contact.getPIMList(), contact);
			Vector vector = new Vector();
			// The email list is kept only when the collector returns 0 and found at least one
			// address; otherwise the field keeps whatever ContactData set.
			if (ContactStore.collectEmailsStatic(contactStore, contact
					.getPIMList(), contact, vector)
					== 0
					&& vector.size() > 0) {
				contactdata.emails = vector;
			}
			// A new vector, so phone numbers are never added to the list already stored as emails.
			vector = new Vector();
			if (ContactStore.collectPhonesStatic(contactStore, contact
					.getPIMList(), contact, vector)
					== 0
					&& vector.size() > 0) {
				contactdata.phones = vector;
			}
			return contactdata;
		} else {
			return null;
		}
	}
}
