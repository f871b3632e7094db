/*
 * Full-screen GameCanvas that stacks the app's widgets in layers and drives them: a base screen,
 * an optional single dialog, a soft-key overlay (a MessageDialog) and a stack of pushed screens,
 * whose last element is the top. The key and pointer callbacks only record events in fields.
 * renderFrame dispatches queued events, runs due tasks and paints the layers from bottom to top,
 * and only then does processInput send the recorded events to one widget before resetInputState
 * clears them. keyCodeToAction turns raw key codes into action numbers, and some actions are
 * remapped again through SettingsStore.fastKeyMap.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import com.netease.rpmms.SettingsStore;

public abstract class BaseGameCanvas extends GameCanvas {

	MIDlet midlet = null;
	public Graphics graphics;
	/**
	 * Static screen size shared by all widgets; the constructor and sizeChanged replace these
	 * starting values.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * Width from before the most recent sizeChanged.
	 */
	public static int lastWidth = 240;
	/**
	 * changeScreen and hideScreen compare against these; push mode uses the stack, pop mode uses
	 * the single dialogScreen.
	 */
	public static int MODE_PUSH = 0;
	public static int MODE_POP = 1;
	Widget baseScreen;
	MessageDialog overlayScreen;
	Vector screenStack;
	/**
	 * A single screen shown outside the stack, painted just above the base screen.
	 */
	Lifecycle dialogScreen;
	public boolean paused = false;
	public Vector pendingItems = new Vector();
	static BaseGameCanvas instance;
	/**
	 * Pending input for the next processInput call; -1 means nothing is pending.
	 */
	protected int pendingSoftKey = -1;
	protected int releasedKeyAction = -1;
	protected int pointerX = -1;
	protected int pointerY = -1;
	protected int releasedX = -1;
	protected int releasedY = -1;
	/**
	 * resetInputState sets the drag values to 0, not -1, and processInput treats any nonzero pair
	 * as a drag.
	 */
	protected int dragY = -1;
	protected int dragX = -1;
	TaskScheduler soundManager = null;
	/**
	 * When set, clearBackground lays a translucent white fill over the area above the overlay
	 * once, before the overlay and top screen are drawn.
	 */
	boolean needsRedraw = false;
	/**
	 * Set when a key's action is 21 or more and never cleared in this class.
	 */
	public static boolean anyKeyPressed = false;
	public static boolean touchSupported;
	static {

		if (PlatformFlags.isEmulator()) {

			touchSupported = true;

		} else {

			touchSupported = false;
		}
	}

	boolean active = true;
	int markIndex = -1;
	int markX = -1;
	int markY = -1;

	/**
	 * Passing false keeps key events flowing to keyPressed, and the size is read after switching
	 * to full screen so that it covers the whole display.
	 */
	protected BaseGameCanvas() {
		super(false);
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		lastWidth = screenWidth;
		screenStack = new Vector();
	}

	public void setMidlet(MIDlet midlet) {
		this.midlet = midlet;
	}

	public MIDlet getMidlet() {
		return midlet;
	}

	public static BaseGameCanvas getInstance() {
		if (instance == null) {
			instance = new KeyMapCanvas();
		}
		return instance;
	}
 
	public void onVisibilityChanged(boolean isSelected) {

	}

	/**
	 * Replaces the overlay's buttons, putting the left command in slot 0 and the right in slot 2;
	 * does nothing without an overlay.
	 */
	public void showMenuScreens(MenuCommand leftStack, MenuCommand rightStack) {

		MessageDialog dialog = getOverlay();
		if (dialog != null) {
			dialog.clearButtons();
			dialog.setButton(leftStack, 0);
			dialog.setButton(rightStack, 2);
			dialog.invalidate();
		}
	}

	/**
	 * Acts only when the stack is empty and the base is a NavigationController, taking the buttons
	 * from its getCurrent screen.
	 */
	public void restoreOverlay() {
		if (topScreen() == null) {
			if (baseScreen != null && baseScreen instanceof NavigationController) {

				Screen current = ((NavigationController) baseScreen).getCurrent();
				if (current != null) {
					showMenuScreens(current.getMenu(), current.getBackCommand());
				}
			}
		}
	}

	/**
	 * overlay must not be null, because it is invalidated at once.
	 */
	public void setOverlay(MessageDialog overlay) {
		this.overlayScreen = overlay;
		overlayScreen.invalidate();
	}

	public MessageDialog getOverlay() {
		return overlayScreen;
	}

	public Widget topScreen() {

		synchronized (screenStack) {
			if (screenStack != null && screenStack.size() > 0) {

				return (Widget) screenStack.lastElement();
			}
			return null;
		}
	}

	public void setBaseScreen(Widget baseScreen) {
		this.baseScreen = baseScreen;
		this.baseScreen.invalidate();
	}

	public Widget getBaseScreen() {
		return baseScreen;
	}

	/**
	 * In pop mode the dialog replaces dialogScreen without onHide being called on any dialog
	 * already there.
	 */
	public void changeScreen(Lifecycle dialog, int MODE_TYPE) {
		if (MODE_TYPE == MODE_PUSH) {
			pushScreen(dialog);
		} else if (MODE_TYPE == MODE_POP) {
			dialogScreen = dialog;
			dialog.onShow();
		}
	}

	/**
	 * prev is passed to popScreen as its level; 0 clears the whole stack.
	 */
	public void hideScreen(Lifecycle dialog, int MODE_TYPE, int prev) {
		if (MODE_TYPE == MODE_PUSH) {
			popScreen(dialog, prev);
		} else if (MODE_TYPE == MODE_POP) {
			if (dialogScreen != null) {
				dialogScreen.onHide();
				dialogScreen = null;
				disposeScreens();
			}
		}
	}

	/**
	 * Non-Widget screens and screens already on the stack are ignored. The old top gets onHide,
	 * and a MessageDialog on top is removed instead of staying underneath, so a later pop does not
	 * bring it back. Every push except a KeyUtil asks for the background to be dimmed.
	 */
	public void pushScreen(Lifecycle screen) {
		if (screen instanceof Widget) {
			synchronized (screenStack) {
				if (!screenStack.contains(screen)) {
					Lifecycle prev = (Lifecycle) topScreen();
					if (prev != null) {
						prev.onHide();
						if (getBaseScreen() != null) {
							getBaseScreen().invalidate();
						}
					}
					if (prev instanceof MessageDialog)
						screenStack.removeElement(prev);
					screenStack.addElement(screen);
					screen.onShow();
					if (!(screen instanceof MessageDialog))
						showMenuScreens(screen.getLeftCommand(),
								screen.getRightCommand());
					if (!(screen instanceof KeyUtil))
						needsRedraw = true;
				}
			}
		}
	}

	public void paintWidget(ItemList dialog) {
		if (dialog.isVisible()) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			dialog.render(graphics);
		}
	}

	/**
	 * The screen is removed wherever it sits, but it gets onHide only if it was the top. The new
	 * top gets onShow and supplies the overlay buttons; with an empty stack the buttons come from
	 * the base's active screen. needsRedraw is cleared, which cancels any pending dim.
	 */
	public void popScreen(Lifecycle screen, int LEVEL_TYPE) {
		if (screen == null)
			return;
		synchronized (screenStack) {
			if (screenStack.contains(screen)) {
				needsRedraw = false;
				Lifecycle prev = (Lifecycle) topScreen();

				if ((prev != null) && (prev.equals(screen))) {
					prev.onHide();
				}
				screenStack.removeElement(screen);
				if (LEVEL_TYPE == 0) {
					screenStack.removeAllElements();
				}
				Widget top = topScreen();
				if (top != null) {
					((Lifecycle) top).onShow();
					if (top instanceof ViewContainer) {
						((ViewContainer) top).invalidate2();
					} else {
						top.invalidate();
					}
					showMenuScreens(((Lifecycle) top).getLeftCommand(),
							((Lifecycle) top).getRightCommand());
				} else {
					Screen current = getBackdrop();
					if (current != null) {
						showMenuScreens(current.getMenu(),
								current.getBackCommand());
					}
				}
				if (getBaseScreen() != null) {
					getBaseScreen().invalidate();
				}
			}
		}
	}

	/**
	 * Fills in bands of 20 rows so that the pixel array never exceeds screenWidth*20. For example,
	 * with a height of 320 and an overlay 40 high, sh is 280, which gives 14 full bands; with sh
	 * at 290 there is a 15th band of 10 rows. The overlay must exist whenever needsRedraw is true.
	 */
	private void clearBackground(Graphics g) {
		if (needsRedraw) {
			int sw = screenWidth;
			int sh = screenHeight - getOverlay().getHeight2();
			int chunkSize = 20;
			int rowStart = 0;

			while (rowStart < sh) {
				int remaining = sh - rowStart;

				if (remaining < chunkSize) {
					fillRectColor(g, 0, rowStart, sw, remaining);
					rowStart = sh;
				} else {
					fillRectColor(g, 0, rowStart, sw, chunkSize);
					rowStart += chunkSize;
				}
			}
			needsRedraw = false;
		}
	}

	/**
	 * Builds a w*h array of one translucent white ARGB value; drawRGB with processAlpha true
	 * blends it over what was already drawn.
	 */
	private void fillRectColor(Graphics g, int x, int y, int w, int h) {
		int size = w * h;
		int[] pixels = new int[size];
		int c = 0x80FFFFFF;
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = c;
		}
		g.drawRGB(pixels, 0, w, x, y, w, h, true);
	}

	/**
	 * Input is handled after painting, so its effects show on the following frame.
	 */
	public void renderFrame() {

		if (graphics == null) {
			graphics = getGraphics();
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		EventQueue.getInstance().dispatchAll();
		TaskScheduler.getInstance().runDueTasks();
		paintScreens();
		processInput();
	}

	/**
	 * Paints the base, dialog, dim, overlay and top screen in that order, later layers covering
	 * earlier ones.
	 */
	protected void paintScreens() {

		if (getBaseScreen() != null) {
			Widget baseScreen = getBaseScreen();

			Widget top = topScreen();

			if (top != null) {
				boolean needsInvalidate = false;
				if (baseScreen.dirty) {
					needsInvalidate = true;
				} else {
					if (baseScreen instanceof ViewContainer) {
						if (((ViewContainer) baseScreen).needsRepaint()) {
							needsInvalidate = true;
						}
					}
				}
				// When the base will repaint under a top screen, every upper layer is invalidated
				// too, so each is drawn again over the new base.
				if (needsInvalidate) {
					topScreen().invalidate();
					baseScreen.invalidate();
					if (dialogScreen != null) {
						((Widget) dialogScreen).invalidate();
					}
					if (!(top instanceof KeyUtil))
						needsRedraw = true;
				}
			}
			getBaseScreen().render(graphics);
		}

		if (dialogScreen != null) {
			((Widget) dialogScreen).render(graphics);
		}

		clearBackground(graphics);
		if (overlayScreen != null) {
			overlayScreen.render(graphics);
		}

		if (topScreen() != null) {
			topScreen().render(graphics);
		}
		// flushGraphics copies the off-screen buffer to the display.
		flushGraphics();
		repaint();
	}

	/**
	 * Routes the pending key by the kind of top screen. A ConfirmDialog, an OptionBar or any other
	 * top that is not a KeyUtil tries the soft-key and navigation remaps, while a MessageDialog
	 * tries only the top-mode navigation remap. An OptionBar gives actions 15 and 16 to the
	 * overlay. With an empty stack, 15, 16 or a matched navigation key goes to the overlay, and
	 * anything else goes to the base.
	 */
	protected void processInput() {
		if (pendingSoftKey != -1) {
			Widget screen = null;

			if (topScreen() != null) {
				screen = topScreen();
				if (screen instanceof ConfirmDialog) {
					matchSoftKeyLeft();
					matchNavigationKeys(false);
				} else if (screen instanceof MessageDialog) {
					matchNavigationKeys(true);
				} else if (screen instanceof OptionBar) {
					matchSoftKeyLeft();
					matchNavigationKeys(false);
					if (pendingSoftKey == 15 || pendingSoftKey == 16) {
						screen = overlayScreen;
					}
				} else if (!(screen instanceof KeyUtil)) {
					matchSoftKeyLeft();
					matchNavigationKeys(false);
				}
			} else {
				if (pendingSoftKey == 15 || pendingSoftKey == 16
						|| matchNavigationKeys(true)) {
					screen = overlayScreen;
				}
				if (screen == null) {
					screen = getBaseScreen();
				}
			}
			// A KeyUtil that declines the key hands it to the base screen.
			if (screen != null && !screen.handleKey(pendingSoftKey)) {
				if (screen instanceof KeyUtil) {
					screen = getBaseScreen();
					if (screen != null) {
						screen.handleKey(pendingSoftKey);
					}
				}
			}
			activeScreen = screen;
		}
		if (pointerX != -1 && pointerY != -1) {
			Widget pointerScreen = null;
			Widget baseScreen = getBaseScreen();
			if (topScreen() != null) {
				pointerScreen = topScreen();
			} else {
				pointerScreen = baseScreen;
			}
			// The dialog takes the press if the point is inside it; the overlay then wins only
			// over the base, over no target or over an OptionBar.
			if (dialogScreen != null) {
				Widget dial = (Widget) dialogScreen;
				if (dial.getBounds().contains(pointerX,
						pointerY)) {
					pointerScreen = dial;
				}
			}
			if (overlayScreen != null
					&& overlayScreen.getBounds().contains(pointerX,
							pointerY)) {
				if (pointerScreen == baseScreen || pointerScreen == null
						|| pointerScreen instanceof OptionBar) {
					pointerScreen = overlayScreen;
				}
			}
			if (pointerScreen != null) {
				pointerScreen.onPointerPressed(pointerX, pointerY);
			}
			activeScreen = pointerScreen;
		}
		if (dragX != 0 || dragY != 0) {
			if (activeScreen != null) {
				activeScreen.onPointerDragged(dragX, dragY);
			}
		}
		// The released key is remapped as well, with top-screen matching used except when a
		// ConfirmDialog or MessageDialog is active.
		if (releasedKeyAction != -1) {
			if (activeScreen != null) {
				if (activeScreen instanceof ConfirmDialog) {
					matchDirectionalKeys(false);
				} else if (activeScreen instanceof MessageDialog) {
					matchDirectionalKeys(false);
				} else {

					matchDirectionalKeys(true);
				}
				activeScreen.handleKeyReleased(releasedKeyAction);
			}
		}
		if (releasedX != -1 && releasedY != -1) {
			if (activeScreen != null) {
				activeScreen.onPointerReleased(releasedX, releasedY);
			}
		}
		resetInputState();
	}

	/**
	 * Widget that last received a key or pointer press; it persists across frames, so later drags
	 * and releases go to it.
	 */
	private Widget activeScreen;

	/**
	 * Looks up the mapping for key in fastKeyMap and compares the character code of its first char
	 * with type. For example, a mapping whose first char has code 5 matches type 5 and returns
	 * value. In top mode NavigationController.isBoundTo must also accept it. Returns -1 when there
	 * is no match.
	 */
	private int findKeyAction(int key, int type, int value, boolean topScreen) {
		String mappingStr = (String) SettingsStore.fastKeyMap.get(new Integer(key));

		if (mappingStr != null && mappingStr.length() > 0) {
			if (type == mappingStr.charAt(0)) {
				if (!topScreen
						|| NavigationController.isBoundTo(
								mappingStr.charAt(0), key)) {
					return value;
				}
			}
		}
		return -1;
	}

	/**
	 * The first matching setting wins and rewrites pendingSoftKey to 11 or 10.
	 */
	private boolean matchSoftKeyLeft() {
		if (findKeyAction(28010, pendingSoftKey, 11, false) > 0) {
			pendingSoftKey = 11;
			return true;
		}
		if (findKeyAction(28011, pendingSoftKey, 10, false) > 0) {
			pendingSoftKey = 10;
			return true;
		}
		return false;
	}

	private boolean matchDirectionalKeys(boolean topScreen) {
		if (findKeyAction(28008, releasedKeyAction, 15, topScreen) > 0) {
			releasedKeyAction = 15;
			return true;
		}
		if (findKeyAction(28009, releasedKeyAction, 16, topScreen) > 0) {
			releasedKeyAction = 16;

			return true;
		}
		if (findKeyAction(28014, releasedKeyAction, 14, topScreen) > 0) {
			releasedKeyAction = 14;
			return true;
		}
		return false;
	}

	/**
	 * Like matchDirectionalKeys, but it works on the pressed key and skips action 14 in top mode.
	 */
	private boolean matchNavigationKeys(boolean topScreen) {
		if (findKeyAction(28008, pendingSoftKey, 15, topScreen) > 0) {
			pendingSoftKey = 15;
			return true;
		}
		if (findKeyAction(28009, pendingSoftKey, 16, topScreen) > 0) {
			pendingSoftKey = 16;

			return true;
		}
		if (!topScreen) {
			if (findKeyAction(28014, pendingSoftKey, 14, topScreen) > 0) {
				pendingSoftKey = 14;
				return true;
			}
		}
		return false;
	}

	/**
	 * Drag values go to 0, the value processInput treats as no drag.
	 */
	public void resetInputState() {
		releasedKeyAction = -1;

		pendingSoftKey = -1;

		pointerX = -1;

		pointerY = -1;

		releasedX = -1;

		releasedY = -1;

		dragY = 0;
		dragX = 0;
	}

	/**
	 * Only records the key, so when several presses arrive before one frame, only the last is
	 * handled.
	 */
	protected void keyPressed(int keyCode) {

		pendingSoftKey = keyCodeToAction(keyCode);
		if (pendingSoftKey >= 21) {
			anyKeyPressed = true;
		}
		AppController.getInstance().onIdle();
	}

	protected void keyReleased(int keyCode) {
		releasedKeyAction = keyCodeToAction(keyCode);

	}

	/**
	 * Repeats are recorded only when PlatformFlags.isTrialBuild() is false.
	 */
	protected void keyRepeated(int keyCode) {
		if (!PlatformFlags.isTrialBuild()) {
			pendingSoftKey = keyCodeToAction(keyCode);
		}
	}

	protected void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		AppController.getInstance().onIdle();

	}

	protected void pointerDragged(int x, int y) {
		dragX = x;
		dragY = y;
	}

	protected void pointerReleased(int x, int y) {
		releasedX = x;
		releasedY = y;
	}

	public boolean isAutoPaint() {
		return false;
	}

	public boolean hasPointerEvents2() {
		return this.hasPointerEvents();
	}

	public void onPause() {

	}

	public void onResume() {

	}

	public void onHide(int reason) {

	}

	public void onDestroy() {

	}

	public void onShow() {

	}

	public void onKeyHold(int keyCode) {

	}

	public void onTimer(long timestamp) {

	}

	public void disposeScreens() {

		if (baseScreen != null) {
			baseScreen.invalidate();
		}

		if (overlayScreen != null) {
			overlayScreen.invalidate();
		}
		if (dialogScreen != null) {
			((Widget) dialogScreen).invalidate();
		}

		Widget top = topScreen();
		if (top != null) {
			top.invalidate();
		}
	}

	/**
	 * Tries four stages in turn and stops at the first that maps the key. First, codes 48 to 57
	 * map to 0 to 9, 42 to 17 and 35 to 18. Next come the game action, then the lowercased key
	 * name, then a fixed list of raw codes. A key no stage maps comes back as its own code; for
	 * example, 100 returns 100, and keyPressed then sets anyKeyPressed.
	 */
	protected int keyCodeToAction(int keyCode) {
		int action = keyCode;
		boolean mapped = true;

		switch (keyCode) {
		case 48:
			action = 0;
			break;
		case 49:
			action = 1;
			break;
		case 50:
			action = 2;
			break;
		case 51:
			action = 3;
			break;
		case 52:
			action = 4;
			break;
		case 53:
			action = 5;
			break;
		case 54:
			action = 6;
			break;
		case 55:
			action = 7;
			break;
		case 56:
			action = 8;
			break;
		case 57:
			action = 9;
			break;
		case 42:
			action = 17;
			break;
		case 35:
			action = 18;
			break;
		default:
			mapped = false;
			break;
		}

		if (!mapped) {
			try {
				int game = getGameAction(keyCode);
				mapped = true;
				// the result of this switch is kept only if no later check maps the key
				switch (game) {
				case Canvas.FIRE:
					action = 14;
					break;
				case Canvas.UP:
					action = 11;
					break;
				case Canvas.DOWN:
					action = 10;
					break;
				case Canvas.LEFT:
					action = 12;
					break;
				case Canvas.RIGHT:
					action = 13;
					break;
				default:
					break;
				}
				mapped = false;
			} catch (IllegalArgumentException e) {
			}
		}

		if (!mapped) {
			try {
				String keyName = getKeyName(keyCode);
				if (keyName != null) {
					mapped = true;
					keyName = keyName.toLowerCase();
					if (keyName.equals("right") || keyName.equals("navi-right")
							|| keyName.equals("right arrow")
							|| keyName.equals("sidedown")
							|| keyName.equals("→")) {
						action = 13;
					} else if (keyName.equals("left")
							|| keyName.equals("navi-left")
							|| keyName.equals("left arrow")
							|| keyName.equals("sideup")
							|| keyName.equals("←")) {
						action = 12;
					} else if (keyName.equals("down")
							|| keyName.equals("navi-down")
							|| keyName.equals("down arrow")
							|| keyName.equals("↓")) {
						action = 10;
					} else if (keyName.equals("up") || keyName.equals("navi-up")
							|| keyName.equals("up arrow") || keyName.equals("↑")) {
						action = 11;
					} else if (keyName.equals("select") || keyName.equals("ok")
							|| keyName.equals("send")
							|| keyName.equals("fire")
							|| keyName.equals("navi-center")
							|| keyName.equals("start")
							|| keyName.equals("enter")) {
						action = 14;
					} else if (keyName.equals("clear")) {
						action = 19;
					} else if (keyName.charAt(keyName.length() - 1) == '2'
							|| keyName.startsWith("right")
							|| keyName.charAt(keyName.length() - 1) == '4'
							|| keyName.startsWith("sk1(right)")) {
						action = 16;
					} else if (keyName.charAt(keyName.length() - 1) == '1'
							|| keyName.startsWith("left")
							|| keyName.startsWith("sk2(left)")) {
						action = 15;
					} else {
						mapped = false;
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		if (!mapped) {
			switch (keyCode) {
			case -8:
			case 8:

				action = 19;
				break;
			case -2:
				action = 10;
				break;
			case -1:
				action = 11;
				break;
			case -3:
				action = 12;
				break;
			case -4:
				action = 13;
				break;
			case -200:
			case -10:
			case 23:
			case -26:
			case -14:
			case 13:
			case -5:
			case 20:
			case -20:

				action = 14;
				break;
			case 21:
			case -202:
			case -21:
			case -6:
			case 113:
			case 65:
			case 66:
			case 57345:
				action = 15;
				break;
			case 22:
			case -203:
			case -22:
			case -7:
			case 112:
			case 68:
			case 67:
			case 57346:
			case 106:
				action = 16;
				break;
			}
		}

		return action;
	}

	/**
	 * The base screen's bounds exclude the overlay's height, and a ViewContainer base also lays
	 * out its children again.
	 */
	public void sizeChanged(int width, int height) {
		int last = screenWidth;
		lastWidth = last;
		screenHeight = height;
		screenWidth = width;

		super.sizeChanged(screenWidth, height);
		setFullScreenMode(true);

		if (baseScreen != null) {
			height = screenHeight;
			if (getOverlay() != null) {
				height -= getOverlay().getHeight2();
			}
			baseScreen.setBounds(0, 0, screenWidth, height);
			if (baseScreen instanceof ViewContainer) {
				((ViewContainer) baseScreen).invalidate2();
				((ViewContainer) baseScreen).layoutChildren();
			} else {
				baseScreen.invalidate();
			}
		}

		if (getOverlay() != null) {
			getOverlay().invalidate2();
		}

		Widget top = topScreen();
		if (top != null) {
			if (top instanceof ViewContainer) {
				((ViewContainer) top).invalidate2();
			} else {
				top.invalidate();
			}
		}
	}

	public Form createForm() {
		return new Form(SettingsStore.getString(491));
	}

	public TextInputBox createTextInput() {
		return new TextInputBox("文本输入", midlet);
	}

	public ChoiceForm createChoiceForm() {
		return new ChoiceForm(midlet);
	}

	/**
	 * Returns the base's active screen only when the base is a NavigationController, otherwise
	 * null.
	 */
	private Screen getBackdrop() {
		if (getBaseScreen() == null || !(getBaseScreen() instanceof NavigationController)) {
			return null;
		}
		return ((NavigationController) getBaseScreen()).getActive();
	}
}
