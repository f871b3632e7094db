import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the binary resources of RPMMS from readable sources.
 *
 *   java src/build/MakeResources.java <basedir> <outdir>
 *
 * Writes into <outdir>:
 *   string.dat  from <basedir>/src/main/strings/strings.txt ("N<TAB>text" lines, UTF-8; \n \t \\ escapes):
 *               int count, then count x DataOutput.writeUTF (the format StringTable reads);
 *   gb2u.dat    the GB2312 to UTF-16 table GbkDecoder reads: 81 rows x 94 cells x 2 bytes (big-endian char),
 *               GB2312 rows 1-9 then rows 16-87 (rows 10-15 are left out), 0 for an unassigned cell;
 *   img/*.png   one image per line of <basedir>/src/main/strings/images.txt
 *               ("name<TAB>width<TAB>height[<TAB>style[<TAB>label]]"), file name = name in lower case.
 */
public class MakeResources {

    static final int MIN_STRINGS = 754;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java src/build/MakeResources.java <basedir> <outdir>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        File base = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File strings = new File(base, "src/main/strings");
        int n = writeStrings(new File(strings, "strings.txt"), new File(out, "string.dat"));
        System.out.println("string.dat: " + n + " strings");
        writeGbTable(new File(out, "gb2u.dat"));
        System.out.println("gb2u.dat: 15228 bytes");
        int m = writeImages(new File(strings, "images.txt"), new File(out, "img"));
        System.out.println("img: " + m + " images");
    }

    static List<String> readLines(File f) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (lines.isEmpty() && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                lines.add(line);
            }
        }
        return lines;
    }

    // ---------------------------------------------------------------- string.dat

    static int writeStrings(File src, File dst) throws IOException {
        TreeMap<Integer, String> map = new TreeMap<>();
        int lineNo = 0;
        for (String line : readLines(src)) {
            lineNo++;
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            if (tab < 0) {
                throw new IOException(src + ":" + lineNo + ": no TAB after the index");
            }
            int index = Integer.parseInt(line.substring(0, tab).trim());
            if (map.put(index, unescape(line.substring(tab + 1))) != null) {
                throw new IOException(src + ":" + lineNo + ": index " + index + " given twice");
            }
        }
        int count = Math.max(MIN_STRINGS, map.isEmpty() ? 0 : map.lastKey() + 1);
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(dst))) {
            d.writeInt(count);
            for (int i = 0; i < count; i++) {
                String s = map.get(i);
                d.writeUTF(s == null ? "" : s);
            }
        }
        return count;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    default: b.append(e); break;
                }
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- gb2u.dat

    static void writeGbTable(File dst) throws IOException {
        Charset gb = Charset.forName("GB2312");
        byte[] table = new byte[81 * 94 * 2];
        int p = 0;
        for (int row = 1; row <= 87; row++) {
            if (row >= 10 && row <= 15) {
                continue;
            }
            for (int col = 1; col <= 94; col++) {
                byte[] pair = {(byte) (0xA0 + row), (byte) (0xA0 + col)};
                String s = new String(pair, gb);
                char c = 0;
                if (s.length() == 1 && s.charAt(0) != '\uFFFD') {
                    c = s.charAt(0);
                }
                table[p++] = (byte) (c >> 8);
                table[p++] = (byte) c;
            }
        }
        if (p != table.length) {
            throw new IllegalStateException("gb2u.dat size " + p);
        }
        try (FileOutputStream f = new FileOutputStream(dst)) {
            f.write(table);
        }
    }

    // ---------------------------------------------------------------- img/*.png

    static final int TILE = 0xFFDCE6F2;
    static final int EDGE = 0xFF8FA8C8;
    static final int INK = 0xFF315883;
    static final int WHITE = 0xFFFFFFFF;
    static final int FILL = 0xFFC8D4E0;
    static final int BUTTON = 0xFFE8EDF1;

    static int writeImages(File src, File dir) throws IOException {
        dir.mkdirs();
        int count = 0;
        int lineNo = 0;
        for (String line : readLines(src)) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f.length < 3) {
                throw new IOException(src + ":" + lineNo + ": need name, width and height");
            }
            String name = f[0].trim();
            int w = Integer.parseInt(f[1].trim());
            int h = Integer.parseInt(f[2].trim());
            String style = f.length > 3 ? f[3].trim() : "text";
            String label = f.length > 4 ? f[4] : initials(name);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            switch (style) {
                case "clear":
                    break;
                case "fill":
                    fill(img, 0, 0, w, h, FILL);
                    break;
                case "blue":
                    fill(img, 0, 0, w, h, INK);
                    break;
                case "button":
                    fill(img, 0, 0, w, h, BUTTON);
                    frame(img, 0, 0, w, h, EDGE);
                    break;
                case "box":
                case "tick":
                    fill(img, 0, 0, w, h, WHITE);
                    frame(img, 0, 0, w, h, INK);
                    if (style.equals("tick")) {
                        tick(img, INK);
                    }
                    break;
                case "text":
                    fill(img, 0, 0, w, h, TILE);
                    frame(img, 0, 0, w, h, EDGE);
                    text(img, label.toUpperCase(), INK);
                    break;
                default:
                    throw new IOException(src + ":" + lineNo + ": unknown style " + style);
            }
            ImageIO.write(img, "png", new File(dir, name.toLowerCase() + ".png"));
            count++;
        }
        return count;
    }

    /** First letters of the words of an image name: ICON_FOLDER_OPEN -> FO, iconFirst -> F. */
    static String initials(String name) {
        StringBuilder b = new StringBuilder();
        String[] words = name.replaceAll("([a-z])([A-Z])", "$1_$2").split("_");
        for (String word : words) {
            String u = word.toUpperCase();
            if (word.isEmpty() || u.equals("ICON") || u.equals("IMG") || u.equals("IMAGE")) {
                continue;
            }
            b.append(u.charAt(0));
        }
        return b.length() == 0 ? name.substring(0, 1).toUpperCase() : b.toString();
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                set(img, i, j, argb);
            }
        }
    }

    static void frame(BufferedImage img, int x, int y, int w, int h, int argb) {
        for (int i = x; i < x + w; i++) {
            set(img, i, y, argb);
            set(img, i, y + h - 1, argb);
        }
        for (int j = y; j < y + h; j++) {
            set(img, x, j, argb);
            set(img, x + w - 1, j, argb);
        }
    }

    static void set(BufferedImage img, int x, int y, int argb) {
        if (x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight()) {
            img.setRGB(x, y, argb);
        }
    }

    static void tick(BufferedImage img, int argb) {
        int w = img.getWidth();
        int h = img.getHeight();
        // short stroke down to the bottom point, long stroke up to the right, 2 px thick
        int x0 = w * 3 / 14, y0 = h / 2;
        int x1 = w * 6 / 14, y1 = h * 10 / 14;
        int x2 = w * 11 / 14, y2 = h * 3 / 14;
        line(img, x0, y0, x1, y1, argb);
        line(img, x0, y0 + 1, x1, y1 + 1, argb);
        line(img, x1, y1, x2, y2, argb);
        line(img, x1, y1 + 1, x2, y2 + 1, argb);
    }

    static void line(BufferedImage img, int x0, int y0, int x1, int y1, int argb) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int s = 0; s <= steps; s++) {
            int x = x0 + (steps == 0 ? 0 : (x1 - x0) * s / steps);
            int y = y0 + (steps == 0 ? 0 : (y1 - y0) * s / steps);
            set(img, x, y, argb);
        }
    }

    /** Draws the label centred, in a 5x7 pixel font scaled to the largest size that fits. */
    static void text(BufferedImage img, String label, int argb) {
        int w = img.getWidth();
        int h = img.getHeight();
        int cols = label.length() * 6 - 1;
        int scale = 1;
        while (cols * (scale + 1) <= w - 4 && 7 * (scale + 1) <= h - 4) {
            scale++;
        }
        int x = (w - cols * scale) / 2;
        int y = (h - 7 * scale) / 2;
        for (int k = 0; k < label.length(); k++) {
            String[] g = glyph(label.charAt(k));
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 5; c++) {
                    if (g[r].charAt(c) == '#') {
                        fill(img, x + (k * 6 + c) * scale, y + r * scale, scale, scale, argb);
                    }
                }
            }
        }
    }

    // 5x7 pixel font: one entry per character, the character followed by 7 rows of 5 pixels ('#' = ink)
    static final String[] GLYPHS = {
        "A" + ".###.#...##...#######...##...##...#",
        "B" + "####.#...##...#####.#...##...#####.",
        "C" + ".###.#...##....#....#....#...#.###.",
        "D" + "####.#...##...##...##...##...#####.",
        "E" + "######....#....####.#....#....#####",
        "F" + "######....#....####.#....#....#....",
        "G" + ".###.#...##....#.####...##...#.####",
        "H" + "#...##...##...#######...##...##...#",
        "I" + ".###...#....#....#....#....#...###.",
        "J" + "..###...#....#....#....#.#..#..##..",
        "K" + "#...##..#.#.#..##...#.#..#..#.#...#",
        "L" + "#....#....#....#....#....#....#####",
        "M" + "#...###.###.#.##.#.##...##...##...#",
        "N" + "#...##...###..##.#.##..###...##...#",
        "O" + ".###.#...##...##...##...##...#.###.",
        "P" + "####.#...##...#####.#....#....#....",
        "Q" + ".###.#...##...##...##.#.##..#..##.#",
        "R" + "####.#...##...#####.#.#..#..#.#...#",
        "S" + ".#####....#.....###.....#....#####.",
        "T" + "#####..#....#....#....#....#....#..",
        "U" + "#...##...##...##...##...##...#.###.",
        "V" + "#...##...##...##...##...#.#.#...#..",
        "W" + "#...##...##...##.#.##.#.##.#.#.#.#.",
        "X" + "#...##...#.#.#...#...#.#.#...##...#",
        "Y" + "#...##...#.#.#...#....#....#....#..",
        "Z" + "#####....#...#...#...#...#....#####",
        "0" + ".###.#...##..###.#.###..##...#.###.",
        "1" + "..#...##....#....#....#....#...###.",
        "2" + ".###.#...#....#...#...#...#...#####",
        "3" + "#####...#...#.....#.....##...#.###.",
        "4" + "...#...##..#.#.#..#.#####...#....#.",
        "5" + "######....####.....#....##...#.###.",
        "6" + "..##..#...#....####.#...##...#.###.",
        "7" + "#####....#...#...#...#....#....#...",
        "8" + ".###.#...##...#.###.#...##...#.###.",
        "9" + ".###.#...##...#.####....#...#..##..",
        "." + "..........................##...##..",
        "<" + "...#...#...#...#.....#.....#.....#.",
        ">" + ".#.....#.....#.....#...#...#...#...",
        "*" + ".....#.#.#.###.#####.###.#.#.#.....",
        "?" + ".###.#...#....#...#...#.........#..",
        "!" + "..#....#....#....#....#.........#..",
        "@" + ".###.#...##.####.#.##.####.....####",
        "+" + ".......#....#..#####..#....#.......",
        "-" + "...............#####...............",
        " " + "..................................."
    };

    static String[] glyph(char ch) {
        for (int i = 0; i < GLYPHS.length; i++) {
            if (GLYPHS[i].charAt(0) == ch) {
                String[] rows = new String[7];
                for (int r = 0; r < 7; r++) {
                    rows[r] = GLYPHS[i].substring(1 + r * 5, 6 + r * 5);
                }
                return rows;
            }
        }
        return glyph(' ');
    }
}
