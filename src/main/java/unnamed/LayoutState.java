/*
 * Holds an index and a selected flag.
 */
package unnamed;

class LayoutState {
	public int index = 0;
	public boolean selected = false;
	public LayoutState() {
	}

}
