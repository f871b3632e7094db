package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Reading a mail: server answers parsed by XmlTreeParser, gzip streams, and the HTML view's line layout. */
public class LayoutTest {

    @Test
    public void gzipStreamsMatchJavaUtilZipBothWays() throws Exception {
        StringBuilder vcards = new StringBuilder();
        Random r = new Random(7);
        for (int i = 0; i < 900; i++) { // ~50 KB: more than one 32 KB window, repeats and literals
            vcards.append("BEGIN:VCARD\r\nFN:联系人").append(r.nextInt(100000)).append("\r\nTEL:138")
                    .append(r.nextInt(99999999)).append("\r\nEND:VCARD\r\n");
        }
        byte[] raw = vcards.toString().getBytes("UTF-8");

        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(CompressUtil.deflate(raw)));
        assertArrayEquals(raw, readAll(in));

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        out.write(raw);
        out.close();
        assertArrayEquals(raw, CompressUtil.inflate(gz.toByteArray()));
    }

    @Test
    public void mailAnswerParsesIntoItsTree() throws Exception {
        String answer = "<iq t='result'><msg v='m42' sz='2048'><mp><hdp>"
                + "<dsc n='From'>&quot;张三&quot; &lt;zhang@163.com&gt;</dsc><dsc n='Subject'>会议 &amp; 安排</dsc>"
                + "<dsc n='Cc'/></hdp><main t='html' big='false'><fl uri='b1' sz='300'><pg count='1'/></fl></main>"
                + "<amp><fl uri='a1' n='照片.jpg' sz='1234' t='image/jpeg'/></amp></mp></msg></iq>";
        XmlElement iq = new XmlTreeParser().parse(answer.getBytes("UTF-8"));
        assertEquals("iq", iq.getName());
        XmlElement msg = iq.getChild(0);
        assertEquals("m42", msg.getAttribute("v"));
        assertEquals(2048L, msg.getLongAttribute("sz"));
        XmlElement mp = msg.getChild(0);
        assertEquals(3, mp.getChildCount());
        XmlElement hdp = mp.getChild(0);
        assertEquals("\"张三\" <zhang@163.com>", hdp.getChild(0).getText());
        assertEquals("会议 & 安排", hdp.getChild(1).getText());
        assertEquals("", hdp.getChild(2).getText());
        assertEquals("1", mp.getChild(1).getChild(0).getChild(0).getAttribute("count"));
        assertEquals("照片.jpg", mp.getChild(2).getChild(0).getAttribute("n"));
        assertTrue(!StanzaBuilder.getInstance().isError(iq));

        XmlElement err = new XmlTreeParser().parse("<iq t='error' id='5'><err code='602'/></iq>".getBytes("UTF-8"));
        assertTrue(StanzaBuilder.getInstance().isError(err));
        assertEquals(602, StanzaBuilder.getInstance().parseErrorCode(err));
    }

    @Test
    public void htmlMailIsWrappedIntoLinesOfTheViewWidth() throws Exception {
        TestHost.device();
        Image placeholder = Image.createImage(40, 30);
        CommandMenu view = new CommandMenu(null, false, placeholder, placeholder, placeholder); // as MailDetailCanvas
        view.setDataSource(new KeyValueStore() {
            public Object getObject(String s) {
                return null;
            }

            public String getString(String s) {
                return null;
            }
        });
        int w = 176;
        view.setOffset(w, 0);
        view.setPosition(0, 20);
        view.setTitle("<p>第一段：这是一封测试邮件，内容足够长，需要折成好几行才能放下。</p>"
                + "<p>Second paragraph with <a href='http://www.163.com/'>a link</a> inside.</p>"
                + "<ul><li>one</li><li>two</li></ul><img src='cid:pic1' /><p>end</p>");
        view.resizeAndShow(w, 5);

        ItemSelector doc = (ItemSelector) field(field(view, CommandMenu.class, "controller"), RichTextView.class, "document");
        Vector runs = doc.getItems();
        Selectable first = run(runs, 0), second = run(runs, 1);
        assertTrue(first.getText().startsWith("第一段"));
        assertTrue("the paragraph wraps", second.getY() >= first.getY() + first.getHeight());
        int charWidth = second.getWidth() / second.getText().length();
        assertTrue("the first line is full", first.getX() + first.getWidth() + charWidth > w);
        Selectable link = null, image = null, previous = null;
        int bottom = 0;
        for (int i = 0; i < runs.size(); i++) {
            Selectable s = run(runs, i);
            assertTrue(s.getText() + " inside the view", s.getX() >= 2 && s.getX() + s.getWidth() <= w);
            if (previous != null && s.getY() != previous.getY()) {
                assertTrue("lines do not overlap", s.getY() >= previous.getY() + previous.getHeight());
            }
            if ("a link".equals(s.getText())) {
                link = s;
                assertEquals("the link continues its line", previous.getX() + previous.getWidth(), s.getX());
                assertEquals(previous.getY(), s.getY());
            }
            if (s.getType() == 3) {
                image = s;
            }
            bottom = Math.max(bottom, s.getY() + s.getHeight());
            previous = s;
        }
        TypedValue kind = new TypedValue();
        assertEquals("http://www.163.com/", doc.extractText(link, kind));
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());
        assertEquals("·two", run(runs, runs.indexOf(image) - 1).getText());
        assertEquals("end", previous.getText());
        assertEquals(bottom - first.getY(), view.getOffset().height);
    }

    @Test
    public void phoneNumberIsFoundInTextWithADotOrAtSignElsewhere() {
        assertEquals(11, LayoutEngine.phoneNumberLength("Call 13812345678 or mail kim@163.com.", 5));
        assertEquals(0, LayoutEngine.phoneNumberLength("13812345678@163.com", 0)); // an address, not a number
    }

    private static Selectable run(Vector runs, int i) {
        return (Selectable) runs.elementAt(i);
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
