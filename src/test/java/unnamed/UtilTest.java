package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.netease.rpmms.SettingsStore;

/** The AddressUtil helpers the jobs rest on, fed and read the way their callers do. */
public class UtilTest {

    @Test
    public void nextIdIsUniqueAcrossThreads() throws Exception {
        final Set<String> ids = java.util.Collections.synchronizedSet(new HashSet<String>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 500; i++) {
                        ids.add(AddressUtil.nextId());
                    }
                }
            };
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(2000, ids.size());
    }

    @Test
    public void xmlEscapingSurvivesWriteAndParse() throws Exception {
        String text = "<b>R&D</b> \"引号\" 'x' &amp;";
        XmlElement iq = new XmlElement(null, "iq", null);
        iq.setAttribute("subject", text);
        new XmlElement(iq, "body", null).setText(text);
        String wire = iq.toString();
        assertTrue(wire, wire.indexOf("<b>") < 0);
        XmlElement back = XmlTreeParser.parseString(wire);
        assertEquals(text, back.getAttribute("subject"));
        assertEquals(text, back.findChildByName("body").getText());
    }

    @Test
    public void progressIsSplitByTheTaskScreen() {
        TestHost.device();
        TaskScreen screen = TaskScreen.createLoading();
        screen.handleNotify(5154, AddressUtil.formatProgress(4, 1, 0));
        assertEquals(25, screen.progress);
        assertEquals(TextUtils.replaceAll(TextUtils.replaceAll(SettingsStore.getString(331), "%x", "1"), "%y", "4"),
                screen.message);
        TaskScreen upload = TaskScreen.createUpload(null);
        upload.handleNotify(5154, AddressUtil.formatProgress(3, 2, 70));
        assertEquals(70, upload.progress);
    }

    @Test
    public void byteReaderInvertsTheMailStoreWriter() {
        long id = 3L << 32 | 0x80FF; // record id: store 3, record 0x80FF (bytes with the sign bit set)
        byte b1 = (byte) (id >>> 32), b3 = (byte) (id >>> 8), b4 = (byte) id; // as EmailStore.persistMails writes
        assertEquals(id, AddressUtil.shiftByte(b1, 32) + AddressUtil.shiftByte(b3, 8) + AddressUtil.shiftByte(b4, 0));
    }

    @Test
    public void sizesAreShortUnits() {
        assertEquals("512B", AddressUtil.formatSize(512));
        assertEquals("2K", AddressUtil.formatSize(2048));
        assertEquals("1.5M", AddressUtil.formatSize(1536L * 1024));
    }
}
