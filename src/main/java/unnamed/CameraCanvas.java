/*
 * Runs a full-screen camera screen as one shared GameCanvas. open() shows it in preview state; the
 * capture command or the FIRE key takes a snapshot through VideoCapture; saveImage then writes the
 * JPEG bytes into the photo directory under a timestamp name. Each saved path is kept in
 * savedPaths and registered with VideoCapture. The delete, rename and discard commands act on the
 * last entry, and retake() restarts the preview afterwards. The byte state, set by each step,
 * tells drawPreview which status text to paint when no image data is present. exitCamera releases
 * the camera, removes every command, drops savedPaths and returns the display to BaseGameCanvas.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import com.netease.rpmms.SettingsStore;

public class CameraCanvas extends GameCanvas implements CommandListener {
	/**
	 * Set to true only after a snapshot has been saved, and back to false by retake and
	 * exitCamera. While it is true, keyPressed ignores FIRE.
	 */
	boolean captured;
	Form renameForm;
	TextField nameField;
	Graphics graphics;
	/**
	 * Set to 1 by open and retake, 2 by capturePhoto and 3 by exitCamera. drawPreview picks its
	 * status string from this value.
	 */
	byte state;
	private MIDlet midlet;
	/**
	 * Full paths of the photos saved in this session, newest last. Created in open and set to null
	 * in exitCamera, so it is only valid between those calls.
	 */
	private Vector savedPaths;
	Command captureCommand = new Command(SettingsStore.getString(128),
			Command.ITEM, 0);
	Command deleteCommand = new Command(SettingsStore.getString(129),
			Command.ITEM, 0);
	Command discardCommand = new Command(SettingsStore.getString(131),
			Command.ITEM, 0);
	Command renameCommand = new Command(SettingsStore.getString(133),
			Command.ITEM, 0);
	Command exitCommand = new Command(SettingsStore.getString(132), Command.EXIT, 0);
	Command okCommand = new Command(SettingsStore.getString(4), Command.ITEM, 0);
	Command backCommand = new Command(SettingsStore.getString(8), Command.CANCEL, 0);
	Alert alert;

	/**
	 * Private so that getInstance is the only way in. getGraphics is cached once and used by every
	 * later drawPreview call.
	 */
	private CameraCanvas() {
		super(false);
		midlet = BaseGameCanvas.getInstance().getMidlet();
		setCommandListener(this);
		graphics = getGraphics();
	}

	private static CameraCanvas instance = null;

	public static CameraCanvas getInstance() {
		if (instance == null)
			instance = new CameraCanvas();
		return instance;
	}

	/**
	 * Paints either the current snapshot with its pixel size and byte count, or, when VideoCapture
	 * has no data, a status line chosen by state. Each call ends with flushGraphics, so the screen
	 * updates as soon as this returns.
	 */
	private void drawPreview(Graphics g) {
		byte[] b = VideoCapture.getInstance().getData();
		if (b != null) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			Image image = Image.createImage(b, 0, b.length);
			int width = image.getWidth();
			int height = image.getHeight();
			int margin = 5;
			int start = margin;
			// The image may use the width inside the two margins and the height left after the top
			// margin and three font lines, which are reserved for the separator and the two info
			// lines.
			int size[] = fitSize(width, height, getWidth() - margin * 2,
					getHeight() - start - Font.getDefaultFont().getHeight() * 3);
			// fitSize never enlarges, so scaling happens only when both dimensions shrink. An
			// image already inside the bounds is drawn as is.
			if (size[0] != width && size[1] != height)
				image = scaleImage(image, size[0], size[1]);
			g.drawImage(image, margin + (getWidth() - margin * 2) / 2, start,
					Graphics.HCENTER | Graphics.TOP);
			g.setColor(0x8e8989);
			g.drawLine(0, start + size[1] + margin, getWidth(), start + size[1]
					+ margin);
			g.setColor(0xffffff);
			g.drawLine(0, start + size[1] + margin + 1, getWidth(), start
					+ size[1] + margin + 1);
			g.setColor(0);
			// The info strings use a BOTTOM anchor, so start is moved down by a full font height
			// plus margin before each one is drawn.
			start = start + size[1] + margin + 1
					+ Font.getDefaultFont().getHeight() + margin;
			g.drawString(SettingsStore.getString(582) + width
					+ "\u00d7" + height, margin, start,
					Graphics.BOTTOM | Graphics.LEFT);
			start = start + Font.getDefaultFont().getHeight() + margin;
			// Integer division by 1000 rounds down: 45678 bytes shows as 45KB.
			g.drawString(SettingsStore.getString(583)
					+ b.length / 1000 + "KB", margin, start, Graphics.BOTTOM
					| Graphics.LEFT);
		} else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0x8e8989);
			String stateStr = "";
			// Any state other than 1, 2 or 3 leaves the text empty, so only the white background
			// shows.
			switch (state) {
			case 1:
				stateStr = SettingsStore.getString(584);
				break;
			case 2:
				stateStr = SettingsStore.getString(586);
				break;
			case 3:
				stateStr = SettingsStore.getString(585);
				break;
			default:
				break;
			}
			g.drawString(stateStr, getWidth() / 2, getHeight() / 2
					- g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
		}
		flushGraphics();
	}

	/**
	 * Capture and exit are acted on only while VideoCapture reports it is capturing. A
	 * SecurityException from any branch, such as denied camera or file access, closes the camera
	 * screen instead of propagating.
	 */
	public void commandAction(Command c, Displayable d) {
		try {
			if (d == this) {
				if (c == captureCommand && VideoCapture.getInstance().isCapturing())
					capturePhoto();
				else if (c == deleteCommand) {
					deleteLast();
					retake();
				} else if (c == renameCommand)
					showRenameForm();
				else if (c == discardCommand)
					retake();
				else if (c == exitCommand && VideoCapture.getInstance().isCapturing())
					exitCamera();
			} else if (d == renameForm) {
				if (c == okCommand)
					renameLast();
				else if (c == backCommand)
					Display.getDisplay(midlet).setCurrent(this);
			}
		} catch (SecurityException e) {
			exitCamera();
		}
	}
	
	/**
	 * Lets FIRE act as the capture command, but only before a photo has been taken; after capture
	 * the player must delete, rename or discard first.
	 */
	public void keyPressed(int keyCode) {
		if (this.getGameAction(keyCode) == FIRE && !captured) {
			commandAction(captureCommand, this);
		}
	}
	
	/**
	 * Starts a fresh session: a new savedPaths list, only the capture and exit commands, and the
	 * preview-state text drawn at once.
	 */
	public void open() {
		state = 1;
		savedPaths = new Vector();
		addCommand(captureCommand);
		addCommand(exitCommand);
		Display.getDisplay(midlet).setCurrent(this);
		drawPreview(graphics);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void returnToMenu() {
		Display.getDisplay(midlet).setCurrent(BaseGameCanvas.getInstance());
	}

	/**
	 * The capture command is removed before the snapshot so it cannot be triggered again
	 * mid-capture. A failed snapshot logs and leaves the camera entirely. A failed save goes back
	 * to preview mode.
	 */
	private void capturePhoto() {
		state = 2;
		drawPreview(graphics);
		removeCommand(captureCommand);
		if (!VideoCapture.getInstance().takeSnapshot()) {
			Log.writeMessage("camera error");
			exitCamera();
			return;
		}
		if (saveImage()) {
			repaint();
			drawPreview(graphics);
			captured = true;
			addCommand(deleteCommand);
			addCommand(renameCommand);
			addCommand(discardCommand);
		} else {
			retake();
			addCommand(captureCommand);
		}
	}

	/**
	 * Returns true once the bytes are written and the path recorded. It returns false with no file
	 * written when there is no data, no photo directory, or an IOException; the last two also show
	 * an alert.
	 */
	private boolean saveImage() {
		byte[] b = VideoCapture.getInstance().getData();
		if (b == null)
			return false;
		String timestamp = buildTimestamp();
		String dir = StoragePaths.getInstance().getPhotoDir();
		if (dir == null) {
			showAlert(SettingsStore.getString(368), this);
			return false;
		}
		String fName;
		FileHandle fHandle = null;
		OutputStream os = null;
		boolean proceed = true;
		try {
			// Opens the directory itself and creates its parent directories when it does not exist
			// yet, before any file is written inside it.
			fHandle = FileHandle.openFile(dir, false);
			if (!fHandle.exists()) {
				fHandle.createParentDirs();
			}
		} catch (IOException e) {
			e.printStackTrace();
			showAlert(SettingsStore.getString(368), this);
			return false;
		} finally {
			try {
				if (fHandle != null)
					fHandle.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Append "(n)" to the timestamp until an unused file name is found
		for (int index = 0; proceed; index++) {
			FileHandle file = null;
			try {
				if (index == 0)
					fName = timestamp + ".jpg";
				else
					fName = timestamp + "(" + index + ")" + ".jpg";
				// fName is appended directly to dir, so dir is expected to end with a separator.
				// The first try is timestamp.jpg, then timestamp(1).jpg, timestamp(2).jpg and so
				// on, until a name that does not exist is found.
				file = FileHandle.openFile(dir + fName, false);
				if (!file.exists()) {
					file.create();
					os = file.openOutputStream();
					os.write(b);
					os.flush();
					// The same path goes to VideoCapture and to savedPaths; deleteLast and
					// renameLast keep both in step.
					VideoCapture.getInstance().add(dir + fName);
					savedPaths.addElement(dir + fName);
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				showAlert(SettingsStore.getString(368), this);
				return false;
			} finally {
				try {
					if (os != null)
						os.close();
					if (file != null)
						file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Deletes the newest saved photo. It is only reachable after a successful capture, so
	 * savedPaths holds at least one path here and lastElement does not throw.
	 */
	private boolean deleteLast() {
		FileHandle fHandle = null;
		try {
			String fileName = (String) savedPaths.lastElement();
			// The path leaves the list before the file is touched, so it is dropped from
			// savedPaths even when the delete itself fails.
			savedPaths.removeElement(fileName);
			fHandle = FileHandle.openFile(fileName,
					false);
			if (fHandle.exists())
				fHandle.delete();
			savedPaths.removeElement(fileName);
			VideoCapture.getInstance().remove(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			showAlert(SettingsStore.getString(369), this);
			return false;
		} finally {
			try {
				if (fHandle != null)
					fHandle.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Pre-fills the form with the bare file name of the newest photo.
	 */
	private void showRenameForm() {
		String fileName = (String) savedPaths.lastElement();
		// Takes the text between the last "/" and the last ".": a path ending in
		// "/photos/shot(1).jpg" gives "shot(1)".
		String name = fileName.substring(fileName.lastIndexOf("/")
				+ "/".length(), fileName.lastIndexOf("."));
		// The form and its field are built once and reused. Only the text is reset on each call.
		if (renameForm == null) {
			renameForm = new Form(SettingsStore.getString(133));
			nameField = new TextField(SettingsStore.getString(367), "", 100, TextField.ANY);
			renameForm.append(nameField);
			renameForm.addCommand(okCommand);
			renameForm.addCommand(backCommand);
			renameForm.setCommandListener(this);
		}
		nameField.setString(name);
		Display.getDisplay(midlet).setCurrent(renameForm);
	}

	/**
	 * A blank name or an existing target file shows an alert over renameForm and keeps the form
	 * open. Success returns to the camera screen.
	 */
	private void renameLast() {
		String name = nameField.getString();
		if (name == null || name.trim().length() == 0) {
			showAlert(SettingsStore.getString(513), renameForm);
			return;
		}
		FileHandle fs = null;
		String orginPath = (String) savedPaths.lastElement();
		// The new name stays in the same directory and always gets the .jpg extension, whatever
		// the user typed.
		String newPath = orginPath.substring(0, orginPath.lastIndexOf("/")
				+ "/".length())
				+ name + ".jpg";
		try {
			fs = FileHandle.openFile(newPath, true);
			if (fs.exists()) {
				showAlert(SettingsStore.getString(529), renameForm);
				fs.close();
				return;
			}
			fs = FileHandle.openFile((String) savedPaths.lastElement(),
					false);
			// rename is given the bare new name, not the full path; the new full path is read back
			// from the handle with getPath.
			fs.rename(name + ".jpg");
			VideoCapture.getInstance().remove(orginPath);
			VideoCapture.getInstance().add(fs.getPath());
			// Replaces the newest entry in place, so a later delete or rename targets the renamed
			// file.
			savedPaths.setElementAt(fs.getPath(), savedPaths.size() - 1);
		} catch (IOException e) {
			e.printStackTrace();
			showAlert(SettingsStore.getString(370), renameForm);
			return;
		} finally {
			try {
				if (fs != null)
					fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Clearing the data first makes drawPreview show the preview status text instead of the old
	 * photo. If the preview cannot restart, the camera screen is closed.
	 */
	private void retake() {
		state = 1;
		VideoCapture.getInstance().setData(null);
		drawPreview(graphics);
		if (!VideoCapture.getInstance().startPreview()) {
			exitCamera();
			return;
		}
		captured = false;
		removeCommand(deleteCommand);
		removeCommand(renameCommand);
		removeCommand(discardCommand);
		addCommand(captureCommand);
	}

	/**
	 * Paints the closing status, releases the camera and removes all five commands, so the next
	 * open starts from a clean command set.
	 */
	private void exitCamera() {
		state = 3;
		drawPreview(graphics);
		VideoCapture.getInstance().release();
		captured = false;
		removeCommand(deleteCommand);
		removeCommand(renameCommand);
		removeCommand(discardCommand);
		removeCommand(captureCommand);
		removeCommand(exitCommand);
		// open builds a new list, so each camera session tracks only its own photos.
		savedPaths = null;
		returnToMenu();
	}

	/**
	 * A single Alert is reused for every message. After its 2000 ms timeout the display goes to
	 * back, the screen the alert was shown over.
	 */
	private void showAlert(String message, Displayable back) {
		if (alert == null) {
			alert = new Alert("", "", null, AlertType.WARNING);
		}
		alert.setString(message);
		alert.setTimeout(2000);

		Display.getDisplay(midlet).setCurrent(alert, back);
	}

	/**
	 * Builds a 14-digit name of the form yyyyMMddHHmmss from the current local time, with each
	 * field zero-padded to two digits.
	 */
	public String buildTimestamp() {
		Calendar date = Calendar.getInstance();

		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);
		int day = date.get(Calendar.DAY_OF_MONTH);
		int hour = date.get(Calendar.HOUR_OF_DAY);
		int minute = date.get(Calendar.MINUTE);
		int second = date.get(Calendar.SECOND);
		StringBuffer sb = new StringBuffer();
		sb.append(year);
		// Calendar months count from 0, so the padding test is month < 9 before 1 is added: a raw
		// value of 2 is written as 03.
		if (month < 9) {
			sb.append(0);
		}
		sb.append(month + 1);
		if (day < 10) {
			sb.append(0);
		}
		sb.append(day);

		if (hour < 10) {
			sb.append(0);
		}
		sb.append(hour);

		if (minute < 10) {
			sb.append(0);
		}
		sb.append(minute);

		if (second < 10) {
			sb.append(0);
		}
		sb.append(second);
		String t = sb.toString();
		return t;
	}

	// Shrinks the size to fit within the bounds, keeping the aspect ratio
	public static int[] fitSize(int srcWidth, int srcHeight, int maxWidth,
			int maxHeight) {
		// Example: 320x480 into 230x200 first gives width 230 and height 480*230/320 = 345. That
		// is still too tall, so height becomes 200 and width 230*200/345 = 133. A size already
		// inside both bounds is returned unchanged.
		int width = srcWidth;
		int height = srcHeight;
		if (srcWidth > maxWidth) {
			width = maxWidth;
			height = height * width / srcWidth;
			if (height > maxHeight) {
				int tmp = height;
				height = maxHeight;
				width = width * height / tmp;
			}
		} else if (srcHeight > maxHeight) {
			height = maxHeight;
			width = srcWidth * height / srcHeight;
			if (width > maxWidth) {
				int tmp = width;
				width = maxWidth;
				height = height * width / tmp;
			}
		}
		int size[] = { width, height };
		return size;
	}

	// Nearest-neighbour scaling: columns first, then rows
	public static final Image scaleImage(Image source, int width, int height) {
		// First stretches or squeezes columns into a width x sheight image, then rows into the
		// final width x height image. Each target line is drawn through a one-pixel clip with the
		// source shifted so the right source line falls under it.
		int swidth = source.getWidth();
		int sheight = source.getHeight();
		Image tmp = Image.createImage(width, sheight);
		Graphics g = tmp.getGraphics();
		int start = 0;
		for (int x = 0; x < width; x++) {
			g.setClip(x, 0, 1, sheight);
			// Source column x*swidth/width lands at x. With swidth 640 and width 320, x = 10 takes
			// column 20, so the source is drawn at offset -10.
			g.drawImage(source, x - x * swidth / width, start,
					Graphics.TOP | Graphics.LEFT);
		}
		Image tmp2 = Image.createImage(width, height);
		g = tmp2.getGraphics();
		// The same mapping for rows, reading from the column-scaled image tmp.
		for (int y = 0; y < height; y++) {
			g.setClip(0, y, width, 1);
			g.drawImage(tmp, 0, y - y * sheight / height, Graphics.TOP
					| Graphics.LEFT);
		}
		return tmp2;
	}

}
