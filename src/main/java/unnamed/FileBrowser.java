/*
 * Shows a directory browser over the device file system that lets the user either pick several
 * files or, when mode bit 0x100 is set, pick one writable directory. The handle in currentDir is
 * the single piece of navigation state: null means the list shows the file system roots, otherwise
 * it shows that directory's entries behind a leading go-up row. Row activation and the OK command
 * go through onEvent into handleSelect or handleOk, which reopen directories via openEntry or
 * goUp, then rebuild the list with loadDirectory and refresh the header with updatePath. The
 * chosen result is sent to the registered Callback as message 4000 with the selected paths or 4001
 * with a directory path.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import com.netease.rpmms.SettingsStore;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * File browser screen.
 * <p>
 * Allows users to navigate file system and select files.
 * </p>
 */
public class FileBrowser extends ViewContainer implements ItemRenderer, Screen,
		Callback {
	ItemList list;
	/**
	 * Open handle of the directory being shown; null means the roots listing, and each navigation
	 * step closes the old handle before replacing it.
	 */
	FileHandle currentDir;
	/**
	 * Accepted file extensions, always stored with a leading dot by setExtensions; empty means
	 * every file is listed.
	 */
	Vector extensions;
	int mode;
	/**
	 * Full paths (String) of the files the user has marked; passed as-is to the listener with
	 * message 4000.
	 */
	Vector selected;
	Callback listener;
	NavigationController host;
	MenuCommand selectCommand;
	MenuCommand backCommand;
	ScrollPanel contentPane;
	Label pathLabel;
	ImageWidget emptyPanel;

	/**
	 * Constructs file browser.
	 * 
	 * @param navigator
	 *            navigation controller
	 * @param mode
	 *            operation mode flags (0x100 = select a directory)
	 */
	public FileBrowser(NavigationController navigator, int mode) {
		this.host = navigator;
		this.mode = mode;
		this.selected = new Vector();
		this.extensions = new Vector();

		// currentDir is still null here, so the first listing built by buildLayout is the roots.
		buildLayout();
	}

	/**
	 * Sets selected paths.
	 */
	public void setSelected(String[] paths) {
		// Replaces rather than merges the selection.
		this.selected.removeAllElements();

		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				this.selected.addElement(paths[i]);
			}
		} else {
			updatePath();
		}

		// Update display
		loadDirectory(this.currentDir);
		invalidate();
	}

	/**
	 * Builds the layout.
	 */
	private void buildLayout() {
		// The label must exist before the layout is assembled because updatePath writes into it.
		this.pathLabel = getPathLabel();

		setLayoutManager(new BorderLayout());

		// Top panel with path
		ImageWidget northPanel = new ImageWidget();
		northPanel.setLayoutManager(new BorderLayout());
		northPanel.addChildWithConstraints(this.pathLabel, "North");
		northPanel.setPadding(0, 0, 4, 4);

		// Content pane
		this.contentPane = new ScrollPanel();
		this.contentPane.setContent(getList());

		addChildWithConstraints(northPanel, "North");
		addChildWithConstraints(this.contentPane, "Center");

		// Set white background
		northPanel.setBackground(0xFFFFFF);
		this.list.setBackground(0xFFFFFF);
		this.contentPane.setBackground(0xFFFFFF);
		setBackground(0xFFFFFF);

		// Load initial directory
		loadDirectory(this.currentDir);
	}

	/**
	 * Gets the empty panel for directories with no files.
	 */
	private ImageWidget getEmptyPanel() {
		// Built once on first use and reused for every empty directory.
		if (this.emptyPanel == null) {
			this.emptyPanel = new ImageWidget();
			this.emptyPanel.setLayoutManager(new BorderLayout());
			this.emptyPanel.setBackground(0xFFFFFF);
			this.emptyPanel.setPadding(10, 10, 10, 10);

			Label emptyLabel = new Label(SettingsStore.getString(366));
			emptyLabel.setBackground(0xFFFFFF);
			this.emptyPanel.addChildWithConstraints(emptyLabel, "Center");
		}
		return this.emptyPanel;
	}

	/**
	 * Gets the path label.
	 */
	private Label getPathLabel() {
		if (this.pathLabel == null) {
			this.pathLabel = new Label();
			this.pathLabel.setFocusable(false);
			this.pathLabel.setTextAlign(Graphics.LEFT);
			// Calls updatePath while the label is already assigned, so the nested getPathLabel
			// call returns this instance instead of recursing.
			this.pathLabel.setOffset(getWidth2(), getFontHeight() * 2);
			updatePath();
		}
		return this.pathLabel;
	}

	/**
	 * Updates path display.
	 */
	private void updatePath() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(SettingsStore.getString(389));

		// Roots are shown as "/".
		if (this.currentDir == null) {
			buffer.append("/");
		} else {
			buffer.append(abbreviatePath(this.currentDir.getPath()));
		}

		getPathLabel().setText(buffer.toString());
	}

	/**
	 * Gets the file list.
	 */
	private ItemList getList() {
		if (this.list == null) {
			this.list = new ItemList();
			this.list
					.setHighlightColors(0x2F72C4, 0xFFFFFF);
			// Rows are two font heights tall; drawEntry centers text and icons within that height.
			this.list.setRowHeight(getFontHeight() * 2);
			this.list.setItemPainter(this);
			this.list.setListener(this);
			this.list.setDividers(true);
		}
		return this.list;
	}

	/**
	 * Abbreviates path to fit screen width.
	 */
	private String abbreviatePath(String path) {
		// Available width is the component width minus 13 pixels of margins minus the width of the
		// header prefix text.
		int width = getWidth2();
		width -= 4;
		width -= 4;
		width -= 5;

		Font fontDefault = getFont();
		width -= fontDefault.stringWidth(SettingsStore.getString(389));

		if (path.startsWith("file:///")) {
			path = path.substring("file://".length());
		}

		if (fontDefault.stringWidth(path) < width) {
			return path;
		}

		int i = -1;
		int j = -1;

		// Starts from the last separator before any trailing slash so the final directory name is
		// kept whole.
		if (path.endsWith("/")) {
			i = path.lastIndexOf('/', path.length() - 2);
		} else {
			i = path.lastIndexOf('/', path.length() - 1);
		}

		// Walks left one separator at a time while the tail still fits; j remembers the longest
		// tail that fit and i ends on the first one that did not. Example: "/a/bb/ccc/" with only
		// "/ccc/" fitting gives j=5, i=2 and returns ".../ccc/".
		while (i >= 0) {
			if (fontDefault.substringWidth(path, i, path.length() - i) < width) {
				j = i;
				i = path.lastIndexOf('/', j - 1);
			} else {
				break;
			}
		}

		// i drops below zero only when every tail fit, so the path is returned unshortened.
		if (i < 0) {
			return path;
		} else if (j <= 0) {
			return "..." + path.substring(i);
		} else {
			return "..." + path.substring(j);
		}
	}

	/**
	 * Cleans up resources.
	 */
	public void dispose() {
		// Shows the roots listing and header, then clears the selection before the handle is
		// released.
		loadDirectory(null);
		updatePath();
		setSelected(null);

		if (this.currentDir != null) {
			try {
				this.currentDir.close();
				this.currentDir = null;
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Loads directory contents.
	 * 
	 * @param directory
	 *            directory to load
	 */
	private void loadDirectory(FileHandle directory) {
		try {
			int index = 0;
			Enumeration files;

			// A null directory lists the file system roots instead.
			if (directory != null) {
				files = directory.listFiles(false);
			} else {
				files = FileHandle.listExtraRoots();
			}

			getList().removeAllChildren();

			// Add "go up" entry
			if (directory != null) {
				PageState entry = new PageState(this,
						SettingsStore.getString(388), true, true);
				getList().addItem(entry);
				index++;
			}

			// 0x100: only directories can be picked
			boolean isDirOnly = (this.mode & 0x100) == 0x100;

			// List files and directories
			while (files != null && files.hasMoreElements()) {
				String name = (String) files.nextElement();

				// Names ending in "/" are directories.
				if (name.endsWith("/")) {
					// Directory
					PageState entry = new PageState(this, name, true, false);
					// When files are shown, directories are inserted at the running index so they
					// stay above the files, which are appended.
					if (!isDirOnly) {
						getList().insertItem(entry, index);
						index++;
					} else {
						getList().addItem(entry);
					}
				} else if (!isDirOnly && acceptsFile(name)) {
					// File
					PageState entry = new PageState(this, name, false, false);
					getList().addItem(entry);
					// Rebuilds the full path the same way toggleSelection does, so the contains
					// check matches stored entries.
					String fullPath = new StringBuffer().append(
							directory.getPath()).append(name).toString();
					entry.flagB = this.selected.contains(fullPath);
				}
			}

			// Highlights the first row (the go-up row inside a directory).
			getList().setSelectedIndex(0);

			// With no rows the scroll panel shows the empty-message panel instead of the list.
			if (getList().getItemCount() <= 0) {
				this.contentPane.setContent(getEmptyPanel());
			} else {
				this.contentPane.setContent(getList());
				getList().requestFocus();
			}
		} catch (IOException e) {
			// Ignore
		}
	}

	/**
	 * Checks if file is accepted by the filter.
	 * 
	 * @param fileName
	 *            file name to check
	 * @return true if file is accepted
	 */
	private boolean acceptsFile(String fileName) {
		// Null or empty filter accepts everything.
		if (this.extensions == null || this.extensions.size() <= 0) {
			return true;
		}

		int dotPos = fileName.lastIndexOf(".");
		// Rejects names with no dot or a dot only at position 0 (such as ".profile") when a filter
		// is set.
		if (dotPos <= 0) {
			return false;
		}

		// The extension keeps its dot, matching the form setExtensions stores; the comparison is
		// case-sensitive.
		String ext = fileName.substring(dotPos);
		return this.extensions.contains(ext);
	}

	/**
	 * Draws a file list item.
	 */
	public void drawItem(Graphics g, ItemList list, int index, Object item,
			int x, int y, int width, int height, boolean selected) {
		if (!(item instanceof PageState))
			return;

		if (selected) {
			g.setColor(list.getHighlightColor());
			g.fillRect(x, y, width, height);
			g.setColor(list.getSelectedTextColor());
		} else {
			g.setColor(list.getTextColor());
		}

		g.setFont(list.getFont());
		drawEntry(g, (PageState) item, x, y, width, height);
	}

	/**
	 * Draws a file entry.
	 */
	private void drawEntry(Graphics g, PageState entry, int x, int y,
			int width, int height) {
		int textY = y;
		int iconY = y;

		// Centers text vertically: with a 16-pixel font in a 32-pixel row, textY moves down by 8.
		if (height > getFontHeight()) {
			textY += ((height - getFontHeight()) / 2);
		}

		// The go-up row is recognized by its label text, the same resource string loadDirectory
		// gives it.
		if (entry.label.equals(SettingsStore.getString(388))) {
			// "Go up" entry
			x += 4;
			Image upIcon = ResourceManager.getInstance().getImage(
					ResourceManager.ICON_UP);

			if (height > upIcon.getHeight()) {
				iconY += ((height - upIcon.getHeight()) / 2);
			}

			g.drawImage(ResourceManager.getInstance().getImage(
					ResourceManager.ICON_UP), x, iconY,
					Graphics.LEFT | Graphics.TOP);

			int textX = x
					+ (ResourceManager.getInstance().getImage(
							ResourceManager.ICON_UP).getWidth() + 4);
			g.drawString(entry.label, textX, textY, Graphics.LEFT
					| Graphics.TOP);
		} else {
			// Directory or file
			x += 4;
			Image icon;

			// Directory icon takes priority; among files, flagB picks the selected-file icon.
			if (entry.flagA) {
				icon = ResourceManager.getInstance().getImage(
						ResourceManager.ICON_FOLDER);
			} else if (entry.flagB) {
				icon = ResourceManager.getInstance().getImage(
						ResourceManager.ICON_FILE_SELECTED);
			} else {
				icon = ResourceManager.getInstance().getImage(
						ResourceManager.ICON_FILE);
			}

			if (height > icon.getHeight()) {
				iconY += ((height - icon.getHeight()) / 2);
			}

			g.drawImage(icon, x, iconY, Graphics.LEFT | Graphics.TOP);

			int textX = x + (icon.getWidth() + 4);
			String label = entry.label;

			// Strips the trailing slash from directory names for display, except for a bare "/".
			if (entry.flagA && label.endsWith("/") && !label.equals("/")) {
				label = label.substring(0, label.length() - 1);
			}

			// Leaves 8 pixels of horizontal margin before truncating with an ellipsis.
			label = TextUtils.truncateWithEllipsis(label, width - 4 - 4, g
					.getFont());
			g.drawString(label, textX, textY, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Sets callback listener.
	 */
	public void setListener(Callback listener) {
		this.listener = listener;
	}

	/**
	 * Posts message to listener.
	 */
	public void notifyListener(int messageType, Object data) {
		if (this.listener != null) {
			this.listener.onEvent(messageType, data);
		}
	}

	/**
	 * Handles selection.
	 */
	private void handleSelect() {
		Object selectedItem = getList().getSelectedItem();
		if (selectedItem == null)
			return;

		// The list only holds PageState rows built by loadDirectory.
		PageState entry = (PageState) selectedItem;

		if (entry.flagA) {
			// Directory
			if (entry.flagC) {
				// Go up
				goUp();
			} else {
				// Open directory
				openEntry(entry);
			}

			// After entering another directory the view returns to the top.
			this.contentPane.setScrollOffset(0, 0);
			invalidate2();
		} else {
			// File - toggle selection
			toggleSelection();
			invalidate();
		}
	}

	/**
	 * Opens a directory entry.
	 */
	private void openEntry(PageState entry) {
		try {
			String location;

			if (this.currentDir != null) {
				location = new StringBuffer().append(this.currentDir.getPath())
						.append(entry.label).toString();
				this.currentDir.close();
				this.currentDir = null;
			} else {
				location = new StringBuffer().append("file:///").append(
						entry.label).toString();
			}

			if (location.startsWith("/")) {
				location = new StringBuffer().append("file://")
						.append(location).toString();
			}

			FileHandle newDir = FileHandle.openFile(location, true);

			// If the target cannot be opened or does not exist, the roots are shown and currentDir
			// stays null.
			if (newDir != null && newDir.exists()) {
				// Listing happens before assignment; loadDirectory works only from its argument.
				loadDirectory(newDir);
				this.currentDir = newDir;
			} else {
				loadDirectory(null);
				if (newDir != null) {
					newDir.close();
					newDir = null;
				}
			}

			updatePath();
		} catch (IOException e) {
			// Ignore
		}
	}

	/**
	 * Goes up one directory level.
	 */
	private void goUp() {
		try {
			if (this.currentDir != null) {
				String currentPath = this.currentDir.getPath();
				this.currentDir.close();
				this.currentDir = null;

				// A null parent (already at a root) leads to the roots listing below.
				FileHandle parentDir = parentDir(currentPath);

				if (parentDir != null && parentDir.exists()) {
					loadDirectory(parentDir);
					this.currentDir = parentDir;
				} else {
					loadDirectory(null);
					if (parentDir != null) {
						parentDir.close();
						parentDir = null;
					}
				}
			}

			updatePath();
		} catch (IOException e) {
			// Ignore
		}
	}

	/**
	 * Gets parent directory.
	 */
	private FileHandle parentDir(String currentPath) {
		if (currentPath == null
				|| currentPath.length() <= "file:///".length()) {
			return null;
		}

		int i = 0;
		if (currentPath.endsWith("/")) {
			i = currentPath.lastIndexOf('/', currentPath.length() - 2);
		} else {
			i = currentPath.lastIndexOf('/');
		}

		if (i <= 0) {
			return null;
		}

		String parentPath = currentPath.substring(0, i + 1);
		if (parentPath.length() <= "file:///".length()) {
			return null;
		}

		try {
			return FileHandle.openFile(parentPath, true);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Handles OK action.
	 */
	private void handleOk() {
		boolean isDirOnly = (this.mode & 0x100) == 0x100;
		if (isDirOnly) {
			// Path comes from the highlighted row: a root name at the roots level, the current
			// directory itself when the go-up row is highlighted, otherwise a subdirectory of it.
			String selectedPath = "";
			PageState entry = (PageState) list.getSelectedItem();

			if (this.currentDir == null) {
				selectedPath = new StringBuffer().append("file:///").append(
						entry.label).toString();
			} else if (!entry.label.equals(SettingsStore.getString(388))) {
				selectedPath = new StringBuffer().append(
						this.currentDir.getPath()).append(entry.label)
						.toString();
			} else {
				selectedPath = this.currentDir.getPath();
			}

			// Test write permission
			if (checkWritable(selectedPath)) {
				// Leaves this screen before notifying, so the listener receives 4001 with the path
				// string after navigation.
				host.goBack();
				notifyListener(4001, selectedPath);
			} else {
				ConfirmDialog.show(SettingsStore.getString(533), 2, 1, -1);
				// The dialog's events come back to onEvent, where 9101 dismisses it.
				ConfirmDialog.getInstance().setListener(this);
			}
		} else if (this.selected.size() > 0) {
			// Multiple selection
			host.goBack();
			// Sends the live selection Vector itself with message 4000.
			notifyListener(4000, this.selected);
		} else {
			// Single selection
			handleSelect();
		}
	}

	/**
	 * Checks if path is writable.
	 */
	private boolean checkWritable(String path) {
		FileHandle tmp = null;
		InputStream read = null;
		OutputStream write = null;

		boolean canWrite = true;

		// Test existence
		try {
			// First step: the path must open and exist, otherwise false is returned without
			// writing anything.
			tmp = FileHandle.openFile(path, false);
			if (null == tmp || !tmp.exists()) {
				canWrite = false;
			}
			tmp.close();
			tmp = null;
		} catch (Exception e) {
			canWrite = false;
		}

		if (!canWrite) {
			return canWrite;
		} else {
			canWrite = true;
		}

		try {

			// Test write
			tmp = FileHandle.openFile(path + System.currentTimeMillis() + ".tmp", false);
			tmp.create();

			read = tmp.openInputStream();
			read.close();
			read = null;

			write = tmp.openOutputStream();
			write.close();
			write = null;

			tmp.delete();

			tmp.close();
			tmp = null;

		} catch (IOException e) {

			canWrite = false;

		} catch (SecurityException e) {

			canWrite = false;

		} finally {
			// Releases whatever the write test left open when it failed partway.
			try {
				if (null != read) {
					read.close();
					read = null;
				}
				if (null != write) {
					write.close();
					write = null;
				}
				if (null != tmp) {
					tmp.close();
					tmp = null;
				}
			} catch (IOException e) {
			}
		}

		return canWrite;
	}

	/**
	 * Toggles file selection.
	 */
	private void toggleSelection() {
		String fullPath = "";
		PageState entry = (PageState) list.getSelectedItem();

		if (null != entry && !entry.flagA) {
			// Same full-path form that loadDirectory uses to restore flagB.
			fullPath = new StringBuffer().append(this.currentDir.getPath())
					.append(entry.label).toString();

			// Files that fail the access test show a message naming the file and keep their
			// previous state.
			if (!isValidFile(fullPath)) {
				ConfirmDialog.show(TextUtils.replaceAll(SettingsStore
						.getString(394), "%x", entry.label), 0, 1, -1);
				ConfirmDialog.getInstance().setListener(this);
				return;
			}

			entry.flagB = !entry.flagB;
			// Keeps the Vector free of duplicates and in step with the row's flag.
			if (entry.flagB && !this.selected.contains(fullPath)) {
				this.selected.addElement(fullPath);
			} else if (!entry.flagB && this.selected.contains(fullPath)) {
				this.selected.removeElement(fullPath);
			}
		}
	}

	/**
	 * Validates file by testing read/write access.
	 */
	private boolean isValidFile(String fullPath) {
		FileHandle tmp = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			tmp = FileHandle.openFile(fullPath, false);
			if (null != tmp && tmp.exists()) {
				// Empty files (size zero) are rejected.
				if (tmp.size() <= 0L) {
					tmp.close();
					tmp = null;
					return false;
				}
			} else {
				if (null != tmp) {
					tmp.close();
					tmp = null;
				}
				return false;
			}

			// Read
			inputStream = tmp.openInputStream();
			if (null != inputStream) {
				inputStream.close();
				inputStream = null;
			} else {
				tmp.close();
				tmp = null;
				return false;
			}

			// Write
			outputStream = tmp.openOutputStreamAt(tmp.size());
			if (null != outputStream) {
				outputStream.close();
				outputStream = null;
			} else {
				tmp.close();
				tmp = null;
				return false;
			}
			tmp.close();
			tmp = null;
		} catch (Exception e) {
			try {
				if (null != inputStream) {
					inputStream.close();
					inputStream = null;
				}
				if (null != outputStream) {
					outputStream.close();
					outputStream = null;
				}
				if (null != tmp) {
					tmp.close();
					tmp = null;
				}
			} catch (Exception ex) {
			}
			return false;
		}

		return true;
	}

	/**
	 * Handles events.
	 */
	public void onEvent(int messageType, Object data) {
		switch (messageType) {
		case 9020:
			// Handles 9020 through the same path as pressing select on a row.
			handleSelect();
			break;
		case 2004:
			// 2004 is the id of the OK item from getMenu, which registers this object as its
			// listener.
			handleOk();
			break;
		case 9101:
			ConfirmDialog.getInstance().dismiss();
			break;
		case 28003:
		case 28004:
		case 28006:
		case 28007:
			// These messages are forwarded to the scroll panel unchanged.
			this.contentPane.handleCommand(messageType);
			break;
		}
	}

	/**
	 * Shows error message.
	 */
	public void showError(String error) {
		this.host.setTitle(error);
	}

	/**
	 * Sets accepted file extensions.
	 */
	public void setExtensions(String[] extensions) {
		this.extensions.removeAllElements();

		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				// Normalizes each entry to a leading dot, so "jpg" and ".jpg" are stored the same.
				if (extensions[i].startsWith("."))
					this.extensions.addElement(extensions[i]);
				else
					this.extensions
							.addElement(new StringBuffer().append(".").append(
									extensions[i]).toString());
			}
		}
	}

	/**
	 * Focuses the list and scrolls to the top.
	 */
	public void onShow() {
		// Tells the canvas it is not visible, then focuses the list and scrolls to the top.
		BaseGameCanvas.getInstance().onVisibilityChanged(false);

		this.list.requestFocus();
		this.contentPane.setScrollOffset(0, 0);
	}

	/**
	 * Closes the current directory.
	 */
	public void onResume() {
		// Releases the directory handle and returns to the roots state; the list on screen is not
		// rebuilt here.
		if (this.currentDir != null) {
			try {
				this.currentDir.close();
				this.currentDir = null;
			} catch (IOException e) {
			}
		}
	}

	public void onPause() {
	}

	/**
	 * Returns screen title.
	 */
	public String getTitle() {
		return SettingsStore.getString(471);
	}

	/**
	 * Returns OK menu item.
	 */
	public MenuCommand getMenu() {
		if (this.selectCommand == null) {
			// Created once; this object is the listener, so choosing it reaches onEvent with 2004.
			this.selectCommand = MainMenuHandler.getInstance().createItem(
					2004, 0, this);
		}

		return this.selectCommand;
	}

	/**
	 * Returns back menu item.
	 */
	public MenuCommand getBackCommand() {
		if (this.backCommand == null) {
			// Back item with id 2006 and no listener attached here.
			this.backCommand = MainMenuHandler.getInstance().createItem(
					2006, 0, null);
		}
		return this.backCommand;
	}
}
