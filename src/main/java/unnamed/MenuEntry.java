/*
 * Data record for one menu item: a key code plus optional command, label and image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class MenuEntry {
  public String command;
  public short key;
  public String label;
  public Image image;

  public MenuEntry(short key) {
    this.key = key;
  }
}
