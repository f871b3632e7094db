/*
 * Stand-in for a handset camera (JSR-135 "capture://" player with a VideoControl), which MicroEmulator
 * 2.0.4 lacks. Made by the stand-in Manager. getSnapshot returns a real encoded picture: a 320x240 test
 * card with the capture time drawn on it, as PNG (type null or "encoding=png") or JPEG ("encoding=jpeg").
 * No live preview is painted.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /** segments a-g of the digits 0-9 */
    private static final int[] DIGIT_SEGMENTS = {
        0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F
    };

    private int state = UNREALIZED;

    // Player

    public void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        checkOpen();
        if (state > REALIZED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) throws MediaException {
        checkOpen();
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
            return this;
        }
        return null;
    }

    // VideoControl

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        checkOpen();
        String format;
        if (imageType == null || imageType.indexOf("png") >= 0) {
            format = "png";
        } else if (imageType.indexOf("jpeg") >= 0 || imageType.indexOf("jpg") >= 0) {
            format = "jpg";
        } else {
            throw new MediaException("Unsupported snapshot type: " + imageType);
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] bars = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE };
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * WIDTH / bars.length, 0, WIDTH / bars.length + 1, HEIGHT);
        }
        g.setColor(Color.BLACK);
        g.fillRect(0, HEIGHT / 2 - 34, WIDTH, 68);
        Calendar now = Calendar.getInstance();
        String time = two(now.get(Calendar.HOUR_OF_DAY)) + ":" + two(now.get(Calendar.MINUTE)) + ":"
                + two(now.get(Calendar.SECOND));
        g.setColor(Color.WHITE);
        drawDigits(g, time, 30, HEIGHT / 2 - 26, 26, 52);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** Draws digits and ':' as seven-segment figures (no font needed) */
    private static void drawDigits(Graphics2D g, String text, int x, int y, int w, int h) {
        int t = Math.max(2, w / 6);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ':') {
                g.fillRect(x + w / 4, y + h / 3 - t, t, t);
                g.fillRect(x + w / 4, y + 2 * h / 3, t, t);
                x += w / 2 + t;
                continue;
            }
            int s = DIGIT_SEGMENTS[c - '0'];
            int mid = y + h / 2 - t / 2;
            if ((s & 0x01) != 0) g.fillRect(x, y, w, t);
            if ((s & 0x02) != 0) g.fillRect(x + w - t, y, t, h / 2);
            if ((s & 0x04) != 0) g.fillRect(x + w - t, y + h / 2, t, h / 2);
            if ((s & 0x08) != 0) g.fillRect(x, y + h - t, w, t);
            if ((s & 0x10) != 0) g.fillRect(x, y + h / 2, t, h / 2);
            if ((s & 0x20) != 0) g.fillRect(x, y, t, h / 2);
            if ((s & 0x40) != 0) g.fillRect(x, mid, w, t);
            x += w + t * 2;
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }
}
