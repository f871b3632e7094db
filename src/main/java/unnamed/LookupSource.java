/*
 * Contract for any source that returns a Vector of matches for a keyword.
 */
package unnamed;

import java.util.Vector;

public abstract interface LookupSource {
	public abstract Vector lookup(String keyword);
}
