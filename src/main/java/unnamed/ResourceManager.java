package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Images by id (also known in the code as ImageManager and ImageStore).
 * The image of id N is read from /img/&lt;name of N in lower case&gt;.png and kept
 * until releaseImage(N). Also holds the font specs and the menu item factory.
 */
public class ResourceManager {

    // font specs for Widget.fontFor / Widget.setFontSize (face 0x60, style 0x07, size 0x18)
    public static int FONT_SIZE = Widget.getDefaultFontSize() | Font.STYLE_BOLD;
    public static int emphasisFontStyle = Widget.getDefaultFontSize() | Font.STYLE_BOLD;
    public static int smallFontSize = Font.SIZE_SMALL;

    // image ids
    public static final int ANIM_FRAME = 0;
    public static final int ARROW_ICON = 1;
    public static final int BACKDROP = 2;
    public static final int BUTTON_ACCENT = 3;
    public static final int BUTTON_BACKGROUND = 4;
    public static final int CHECKBOX_OFF = 5;
    public static final int CHECKBOX_ON = 6;
    public static final int CHECKED_BOX = 7;
    public static final int CHECKED_ICON = 8;
    public static final int CHECK_OFF = 9;
    public static final int CHECK_ON = 10;
    public static final int CLEAR_ICON = 11;
    public static final int CLEAR_ICON_SELECTED = 12;
    public static final int CONTACT_ICON = 13;
    public static final int DRAFT_ICON = 14;
    public static final int FLAGGED_CONTACT_ICON = 15;
    public static final int FLAG_ICON = 16;
    public static final int FOLDER_ICON_TYPE_1 = 17;
    public static final int FOLDER_ICON_TYPE_2 = 18;
    public static final int FOLDER_ICON_TYPE_3 = 19;
    public static final int FOLDER_ICON_TYPE_4 = 20;
    public static final int FOLDER_ICON_TYPE_5 = 21;
    public static final int FOLDER_ICON_TYPE_6 = 22;
    public static final int FOLDER_ICON_TYPE_7 = 23;
    public static final int FORM_FOCUS_IMAGE = 24;
    public static final int FORM_NORMAL_IMAGE = 25;
    public static final int FORM_PRESSED_IMAGE = 26;
    public static final int FRAME_BOTTOM = 27;
    public static final int FRAME_MIDDLE = 28;
    public static final int FRAME_TOP = 29;
    public static final int HIGHLIGHT_BACKGROUND = 30;
    public static final int ICON_ACCOUNT_ACTIVE = 31;
    public static final int ICON_ACCOUNT_ERROR = 32;
    public static final int ICON_ACCOUNT_LINKED = 33;
    public static final int ICON_ACCOUNT_NORMAL = 34;
    public static final int ICON_ACCOUNT_UNLINKED = 35;
    public static final int ICON_ALT = 36;
    public static final int ICON_ALT2 = 37;
    public static final int ICON_CHECKED = 38;
    public static final int ICON_COLLAPSED = 39;
    public static final int ICON_DEFAULT = 40;
    public static final int ICON_DROPDOWN = 41;
    public static final int ICON_EXPANDED = 42;
    public static final int ICON_FILE = 43;
    public static final int ICON_FILE_SELECTED = 44;
    public static final int ICON_FIRST = 45;
    public static final int ICON_FLAG = 46;
    public static final int ICON_FOLDER = 47;
    public static final int ICON_FOLDER_CLOSED = 48;
    public static final int ICON_FOLDER_OPEN = 49;
    public static final int ICON_GROUP = 50;
    public static final int ICON_GROUP_HIGHLIGHT = 51;
    public static final int ICON_GROUP_NORMAL = 52;
    public static final int ICON_GROUP_SPECIAL = 53;
    public static final int ICON_HIGHLIGHT = 54;
    public static final int ICON_ITEM = 55;
    public static final int ICON_ITEM_DEFAULT = 56;
    public static final int ICON_ITEM_FLAGGED = 57;
    public static final int ICON_ITEM_TYPE_10 = 58;
    public static final int ICON_ITEM_TYPE_8 = 59;
    public static final int ICON_ITEM_TYPE_9 = 60;
    public static final int ICON_KEYS = 61;
    public static final int ICON_LAUNCH_LOGO = 62;
    public static final int ICON_NORMAL = 63;
    public static final int ICON_SECOND = 64;
    public static final int ICON_SELECTION_BG = 65;
    public static final int ICON_STORAGE = 66;
    public static final int ICON_SYNC = 67;
    public static final int ICON_UNCHECKED = 68;
    public static final int ICON_UP = 69;
    public static final int IMAGE_SELECTION = 70;
    public static final int IMG_2E = 71;
    public static final int IMG_ACCOUNT = 72;
    public static final int IMG_ACTIVE_ACCOUNT = 73;
    public static final int IMG_ALERT_ICON = 74;
    public static final int IMG_ATTACHMENT = 75;
    public static final int IMG_ATTACHMENT_ALT = 76;
    public static final int IMG_CHECKBOX_OFF = 77;
    public static final int IMG_CHECKBOX_ON = 78;
    public static final int IMG_CONFIRM_ICON = 79;
    public static final int IMG_DEFAULT = 80;
    public static final int IMG_DIALOG_BG = 81;
    public static final int IMG_HIGHLIGHT = 82;
    public static final int IMG_INBOX_ACCOUNT = 83;
    public static final int IMG_INFO_ICON = 84;
    public static final int IMG_LIST_ROW = 85;
    public static final int IMG_LIST_SELECTION = 86;
    public static final int IMG_SELECTION_BAR = 87;
    public static final int IMG_SELECTION_BG = 88;
    public static final int IMG_WAIT_ICON = 89;
    public static final int ITEM_LEFT = 90;
    public static final int ITEM_MIDDLE = 91;
    public static final int ITEM_RIGHT = 92;
    public static final int KEY_CONFIG = 93;
    public static final int LEFT_ICON = 94;
    public static final int LIST_ITEM_ICON = 95;
    public static final int LIST_ROW = 96;
    public static final int LIST_SELECTION = 97;
    public static final int LOCKED_ICON = 98;
    public static final int MAIL_ICON = 99;
    public static final int MAIL_ICON_ALT = 100;
    public static final int MENU_HIGHLIGHT = 101;
    public static final int NO_FLAG_ICON = 102;
    public static final int RESOURCE_SWITCH_OFF = 103;
    public static final int RESOURCE_SWITCH_ON = 104;
    public static final int ROW_ICON = 105;
    public static final int SEARCH_ICON = 106;
    public static final int SELECTED_BG = 107;
    public static final int SELECTED_LEFT = 108;
    public static final int SELECTED_MIDDLE = 109;
    public static final int SELECTED_RIGHT = 110;
    public static final int SELECTED_ROW = 111;
    public static final int SELECTION_IMAGE = 112;
    public static final int STATUS_ICON_0 = 113;
    public static final int STATUS_ICON_2 = 114;
    public static final int STATUS_ICON_3 = 115;
    public static final int TAB_BACKGROUND = 116;
    public static final int TITLE_BACKGROUND = 117;
    public static final int UNCHECKED_BOX = 118;
    public static final int UNCHECKED_ICON = 119;
    public static final int aboutIcon = 120;
    public static final int dialogBar = 121;
    public static final int dialogIcon = 122;
    public static final int iconA = 123;
    public static final int iconB = 124;
    public static final int iconFifth = 125;
    public static final int iconFirst = 126;
    public static final int iconFourth = 127;
    public static final int iconImage1 = 128;
    public static final int iconImage2 = 129;
    public static final int iconImage3 = 130;
    public static final int iconOff = 131;
    public static final int iconOn = 132;
    public static final int iconSecond = 133;
    public static final int iconThird = 134;
    public static final int imageCenter = 135;
    public static final int imageLeft = 136;
    public static final int imageRight = 137;
    public static final int spinnerFrame1 = 138;
    public static final int spinnerFrame2 = 139;

    private static final String[] NAMES = {
        "ANIM_FRAME",
        "ARROW_ICON",
        "BACKDROP",
        "BUTTON_ACCENT",
        "BUTTON_BACKGROUND",
        "CHECKBOX_OFF",
        "CHECKBOX_ON",
        "CHECKED_BOX",
        "CHECKED_ICON",
        "CHECK_OFF",
        "CHECK_ON",
        "CLEAR_ICON",
        "CLEAR_ICON_SELECTED",
        "CONTACT_ICON",
        "DRAFT_ICON",
        "FLAGGED_CONTACT_ICON",
        "FLAG_ICON",
        "FOLDER_ICON_TYPE_1",
        "FOLDER_ICON_TYPE_2",
        "FOLDER_ICON_TYPE_3",
        "FOLDER_ICON_TYPE_4",
        "FOLDER_ICON_TYPE_5",
        "FOLDER_ICON_TYPE_6",
        "FOLDER_ICON_TYPE_7",
        "FORM_FOCUS_IMAGE",
        "FORM_NORMAL_IMAGE",
        "FORM_PRESSED_IMAGE",
        "FRAME_BOTTOM",
        "FRAME_MIDDLE",
        "FRAME_TOP",
        "HIGHLIGHT_BACKGROUND",
        "ICON_ACCOUNT_ACTIVE",
        "ICON_ACCOUNT_ERROR",
        "ICON_ACCOUNT_LINKED",
        "ICON_ACCOUNT_NORMAL",
        "ICON_ACCOUNT_UNLINKED",
        "ICON_ALT",
        "ICON_ALT2",
        "ICON_CHECKED",
        "ICON_COLLAPSED",
        "ICON_DEFAULT",
        "ICON_DROPDOWN",
        "ICON_EXPANDED",
        "ICON_FILE",
        "ICON_FILE_SELECTED",
        "ICON_FIRST",
        "ICON_FLAG",
        "ICON_FOLDER",
        "ICON_FOLDER_CLOSED",
        "ICON_FOLDER_OPEN",
        "ICON_GROUP",
        "ICON_GROUP_HIGHLIGHT",
        "ICON_GROUP_NORMAL",
        "ICON_GROUP_SPECIAL",
        "ICON_HIGHLIGHT",
        "ICON_ITEM",
        "ICON_ITEM_DEFAULT",
        "ICON_ITEM_FLAGGED",
        "ICON_ITEM_TYPE_10",
        "ICON_ITEM_TYPE_8",
        "ICON_ITEM_TYPE_9",
        "ICON_KEYS",
        "ICON_LAUNCH_LOGO",
        "ICON_NORMAL",
        "ICON_SECOND",
        "ICON_SELECTION_BG",
        "ICON_STORAGE",
        "ICON_SYNC",
        "ICON_UNCHECKED",
        "ICON_UP",
        "IMAGE_SELECTION",
        "IMG_2E",
        "IMG_ACCOUNT",
        "IMG_ACTIVE_ACCOUNT",
        "IMG_ALERT_ICON",
        "IMG_ATTACHMENT",
        "IMG_ATTACHMENT_ALT",
        "IMG_CHECKBOX_OFF",
        "IMG_CHECKBOX_ON",
        "IMG_CONFIRM_ICON",
        "IMG_DEFAULT",
        "IMG_DIALOG_BG",
        "IMG_HIGHLIGHT",
        "IMG_INBOX_ACCOUNT",
        "IMG_INFO_ICON",
        "IMG_LIST_ROW",
        "IMG_LIST_SELECTION",
        "IMG_SELECTION_BAR",
        "IMG_SELECTION_BG",
        "IMG_WAIT_ICON",
        "ITEM_LEFT",
        "ITEM_MIDDLE",
        "ITEM_RIGHT",
        "KEY_CONFIG",
        "LEFT_ICON",
        "LIST_ITEM_ICON",
        "LIST_ROW",
        "LIST_SELECTION",
        "LOCKED_ICON",
        "MAIL_ICON",
        "MAIL_ICON_ALT",
        "MENU_HIGHLIGHT",
        "NO_FLAG_ICON",
        "RESOURCE_SWITCH_OFF",
        "RESOURCE_SWITCH_ON",
        "ROW_ICON",
        "SEARCH_ICON",
        "SELECTED_BG",
        "SELECTED_LEFT",
        "SELECTED_MIDDLE",
        "SELECTED_RIGHT",
        "SELECTED_ROW",
        "SELECTION_IMAGE",
        "STATUS_ICON_0",
        "STATUS_ICON_2",
        "STATUS_ICON_3",
        "TAB_BACKGROUND",
        "TITLE_BACKGROUND",
        "UNCHECKED_BOX",
        "UNCHECKED_ICON",
        "aboutIcon",
        "dialogBar",
        "dialogIcon",
        "iconA",
        "iconB",
        "iconFifth",
        "iconFirst",
        "iconFourth",
        "iconImage1",
        "iconImage2",
        "iconImage3",
        "iconOff",
        "iconOn",
        "iconSecond",
        "iconThird",
        "imageCenter",
        "imageLeft",
        "imageRight",
        "spinnerFrame1",
        "spinnerFrame2"
    };

    private static ResourceManager instance;

    private Image[] images;

    private ResourceManager() {
        images = new Image[NAMES.length];
    }

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public Image getImage(int id) {
        if (id < 0 || id >= images.length) {
            return null;
        }
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/img/" + NAMES[id].toLowerCase() + ".png");
            } catch (IOException ex) {
                System.out.println("[ERR] image " + NAMES[id] + " " + ex);
            }
        }
        return images[id];
    }

    public Image loadImage(int id) {
        return getImage(id);
    }

    public Image getIcon(int id) {
        return getImage(id);
    }

    public void releaseImage(int id) {
        if (id >= 0 && id < images.length) {
            images[id] = null;
        }
    }

    public static TreeItem createMenuItem(int id, String text) {
        return new TreeItem(id, text);
    }
}
