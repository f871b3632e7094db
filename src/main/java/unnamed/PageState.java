/*
 * Plain holder for a page's label and three flags; the constructor sets the label, flagA and
 * flagC, and leaves flagB false.
 */
package unnamed;

class PageState {
	boolean flagA;
	boolean flagB;
	boolean flagC;
	String label;
	private final FileBrowser owner;

	public PageState(FileBrowser owner, String title, boolean active, boolean stateA) {
		this.owner = owner;
		this.flagA = false;
		this.flagB = false;
		this.flagC = false;
		this.label = title;
		this.flagA = active;
		this.flagC = stateA;
		this.flagB = false;
	}
}
