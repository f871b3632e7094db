/*
 * Tabbed container that shows tab labels in a ListView bar in the north slot and only the selected
 * tab's widget in the center slot. Callers add tabs with addTab, set the start tab with
 * setFocusIndex, and then call layoutTabs, which builds the layout. Key and pointer input move the
 * bar's selection and swap the center widget whenever the selection differs from activeIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class TabPanel extends ImageWidget
{
	private Vector labels;
	private Vector panels;
	private ListView tabBar;
	/**
	 * activeIndex is the panel currently attached; focusIndex only picks the first panel shown.
	 */
	private int activeIndex;
	private int focusIndex;
	
	public TabPanel() {
		this.focusIndex = 0;
		this.panels = new Vector();
		this.labels = new Vector();
		this.tabBar = new ListView();
	}
	
	public void addTab(final String label, final Widget widget) {
		this.labels.addElement(label);
		this.panels.addElement(widget);
	}
	
	public void layoutTabs() {
		this.tabBar.setItems(this.labels);
		this.tabBar.setOutlineColor(11846342);
		final Image image = ResourceManager.getInstance().getImage(ResourceManager.TAB_BACKGROUND);
		this.tabBar.setBackground(image);
		this.tabBar.setColumnLayout(3, 3);
		this.tabBar.selectIndex(this.focusIndex);
		this.tabBar.setWrapAround(false);
		this.setLayoutManager(new BorderLayout());
		this.setPadding(0, 5, 0, 0);
		this.addChildWithConstraints(this.tabBar, "North");
		// With no tabs nothing is attached. Otherwise focusIndex must be a valid tab index, or
		// elementAt throws.
		if (this.panels.size() > 0) {
			this.activeIndex = this.focusIndex;
			this.addChildWithConstraints((Widget) this.panels.elementAt(this.focusIndex), "Center");
			((Widget) this.panels.elementAt(this.focusIndex)).requestFocus();
		}
		this.setBackground(16777215);
	}
	
	public int setFocusIndex(final int focusIndex) {
		this.focusIndex = focusIndex;
		return this.focusIndex;
	}
	
	protected boolean handleKey(final int keyCode) {
		// The bar sees every key first, so the selection read next already reflects that key. Keys
		// 12 and 13 swap panels, keys 10, 11 and 14 are passed on to the selected panel, and every
		// key is reported as handled.
		this.tabBar.handleKey(keyCode);
		final int selectedIndex = this.tabBar.getSelectedIndex();
		switch (keyCode) {
			case 12:
			case 13: {
				if (selectedIndex != this.activeIndex) {
					final Widget widget = (Widget) this.panels.elementAt(selectedIndex);
					this.removeChild((Widget) this.panels.elementAt(this.activeIndex));
					this.addChildWithConstraints(widget, "Center");
					widget.requestFocus();
					this.activeIndex = selectedIndex;
				}
				break;
			}
			case 10:
			case 11:
			case 14: {
				final Widget current = (Widget) this.panels.elementAt(selectedIndex);
				if (current != null) {
					current.handleKey(keyCode);
				}
				break;
			}
		}
		return true;
	}
	
	protected void onPointerPressed(final int x, final int y) {
		// The strict comparisons exclude the bar's edge pixels; presses anywhere else go to the
		// inherited handler.
		if (x > this.tabBar.getX() && x < this.tabBar.getX() + this.tabBar.getWidth2() && y < this.tabBar.getY() + this.tabBar.getHeight2() && y > this.tabBar.getY()) {
			this.tabBar.onPointerPressed(x, y);
		}
		else {
			super.onPointerPressed(x, y);
		}
	}
	
	protected void onPointerReleased(final int x, final int y) {
		if (x > this.tabBar.getX() && x < this.tabBar.getX() + this.tabBar.getWidth2() && y < this.tabBar.getY() + this.tabBar.getHeight2() && y > this.tabBar.getY()) {
			this.tabBar.onPointerReleased(x, y);
			final int selectedIndex = this.tabBar.getSelectedIndex();
			// Swaps panels only when the release changed the bar's selection, following the same
			// steps as keys 12 and 13.
			if (selectedIndex != this.activeIndex) {
				this.removeChild((Widget) this.panels.elementAt(this.activeIndex));
				final Widget widget = (Widget) this.panels.elementAt(selectedIndex);
				this.addChildWithConstraints(widget, "Center");
				widget.requestFocus();
				this.activeIndex = selectedIndex;
			}
		}
		else {
			super.onPointerReleased(x, y);
		}
	}
}
