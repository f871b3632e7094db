package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A real screen of the program laid out and drawn headless into an image. */
public class ScreenTest {

    @Test
    public void termsScreenStacksTitleTextAndCheckbox() {
        TestHost.midlet();
        ClauseScreen clause = new ClauseScreen(null); // its host is only used by its commands; a new one would take over the canvas' menu bar
        int w = BaseGameCanvas.screenWidth, h = BaseGameCanvas.screenHeight;
        clause.setBounds(0, 0, w, h);
        Image img = Image.createImage(w, h);
        clause.render(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);

        assertEquals(3, clause.getChildCount()); // BorderLayout: title North, terms Center, checkbox South
        Widget title = clause.getChild(0), terms = clause.getChild(1), box = clause.getChild(2);
        assertTrue(title instanceof Label && terms instanceof ScrollPanel && box instanceof CheckBoxItem);
        assertEquals(5, title.getY()); // top padding
        assertTrue(title.getY() + title.getHeight2() <= terms.getY());
        assertTrue(terms.getY() + terms.getHeight2() <= box.getY());
        assertTrue(box.getY() + box.getHeight2() <= h);
        assertTrue(terms.getHeight2() > h / 2); // the text takes the room that is left
        for (Widget c : new Widget[] { title, terms, box }) {
            assertEquals(10, c.getX()); // left padding
            assertEquals(w - 20, c.getWidth2());
            assertTrue(c.getClass().getSimpleName() + " drew nothing", ink(rgb, w, c) > 20);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < 10; x++) {
                assertEquals("left padding is white", 0xffffff, rgb[y * w + x] & 0xffffff);
            }
        }
    }

    private static int ink(int[] rgb, int w, Widget c) {
        int n = 0;
        for (int y = c.getY(); y < c.getY() + c.getHeight2(); y++) {
            for (int x = c.getX(); x < c.getX() + c.getWidth2(); x++) {
                if ((rgb[y * w + x] & 0xffffff) != 0xffffff) {
                    n++;
                }
            }
        }
        return n;
    }
}
