/*
 * Encodes every .txt in args[0], read in file-name order, into one map from resource id to bytes.
 * It then splits the ids into bank (id >> 10) and index (id & 1023) and writes one
 * args[1]/BANK.bin per bank. Image, font and sound lines are encoded as soon as they are read.
 * Sheet, anim, bytes and texts lines open a block whose inner lines are collected, and finish
 * encodes the block when the next top-level line or the end of the file arrives. Fonts reuse the
 * sheet layout.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The project's resource tool, run by the Maven build: reads the readable data in a folder
 * (every *.txt, line by line) and writes the resource banks the game reads, /res/BANK.bin,
 * where a resource id is bank * 1024 + index. Lines:
 * <pre>
 * image ID W H RRGGBB              a flat placeholder picture (PNG)
 * sheet ID                         a sprite sheet of the frames that follow:
 *   frame W H REFX REFY RRGGBB       a flat placeholder frame
 * font ID FILE SIZE RRGGBB         a sprite font: the glyphs 32..126 of a fonts-dejavu-core font
 * anim ID                          an animation of the sequences that follow:
 *   seq LOOP SPRITE/TIME/MOVE ...    a sequence (LOOP 1 loops); TIME in 10 ms, MOVE in pixels
 * bytes ID                         the numbers on the lines that follow, one byte each
 * texts ID                         the texts that follow, "N text" (\n is a line break)
 * sound ID MS                      a silent WAV sound of MS milliseconds
 * </pre>
 * '#' starts a comment.
 */
public class ResourceTool {
    /**
     * A font line names a file inside this folder. A missing file makes createFont throw, and a
     * bad font format is rethrown as IOException, so either one stops the build.
     */
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    /**
     * Sorted by id and shared by all files, so ids must be unique across the whole folder, not
     * just within one file.
     */
    static final TreeMap<Integer, byte[]> resources = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        // args[0] must be a directory. The sort fixes the read order, so a duplicate id is
        // reported against the later file.
        File[] files = new File(args[0]).listFiles((dir, name) -> name.endsWith(".txt"));
        Arrays.sort(files);
        for (File file : files)
            read(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), file.getName());
        File out = new File(args[1]);
        out.mkdirs();
        TreeMap<Integer, TreeMap<Integer, byte[]>> banks = new TreeMap<>();
        // Splits each id into bank and index. For example, id 2049 becomes bank 2, index 1.
        resources.forEach((id, data) -> banks.computeIfAbsent(id >> 10, b -> new TreeMap<>()).put(id & 1023, data));
        for (int bank : banks.keySet()) {
            TreeMap<Integer, byte[]> entries = banks.get(bank);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // The count is the highest index plus one, and any missing index is written as a
            // zero-length entry. With indexes 0 and 3 the count is 4, and entries 1 and 2 are
            // written as length 0. The layout is a short count, then an int length followed by the
            // bytes for each entry.
            int count = entries.lastKey() + 1;
            data.writeShort(count);
            for (int i = 0; i < count; i++) {
                byte[] entry = entries.getOrDefault(i, new byte[0]);
                data.writeInt(entry.length);
                data.write(entry);
            }
            try (FileOutputStream file = new FileOutputStream(new File(out, bank + ".bin"))) {
                file.write(bytes.toByteArray());
            }
        }
    }

    /**
     * A line-driven state machine. id and kind hold the block that is open (id is -1 when no block
     * is open), and body and raw collect its inner lines as split words and as text.
     */
    static void read(List<String> lines, String name) throws IOException {
        int id = -1;
        String kind = "";
        List<String[]> body = new ArrayList<>();
        List<String> raw = new ArrayList<>();
        // Loops one line past the end with a made-up "end" line, so the last open block still gets
        // finished. A real top-level "end" line also stops the file there.
        for (int n = 0; n <= lines.size(); n++) {
            String line = n < lines.size() ? lines.get(n) : "end";
            // Inside an open texts block '#' is kept as part of the text. Everywhere else it cuts
            // the rest of the line.
            String text = kind.equals("texts") ? line : line.replaceAll("#.*", "");
            String[] words = text.trim().split("\\s+");
            // Splitting an empty trimmed line gives [""], so blank lines and comment-only lines
            // are skipped here.
            if (words[0].isEmpty() || text.trim().startsWith("#"))
                continue;
            // frame and seq lines count as inner lines in any block. In a bytes block, every line
            // that does not start with a letter is inner, so "12 -3 7" is. In a texts block, only
            // lines that start with a digit are inner.
            boolean inner = words[0].equals("frame") || words[0].equals("seq")
                    || kind.equals("bytes") && !Character.isLetter(words[0].charAt(0))
                    || kind.equals("texts") && Character.isDigit(words[0].charAt(0));
            if (inner) {
                body.add(words);
                // Text lines lose only their leading spaces, so trailing spaces stay part of the
                // text.
                raw.add(kind.equals("texts") ? text.replaceAll("^\\s+", "") : text.trim());
                continue;
            }
            // id >= 0 means a block is still open. Single-line kinds set id back to -1, so finish
            // never runs for them.
            if (id >= 0)
                finish(kind, id, body, raw);
            body.clear();
            raw.clear();
            if (words[0].equals("end"))
                break;
            kind = words[0];
            id = Integer.parseInt(words[1]);
            // Checked before anything is encoded. Because resources is shared, a clash with any
            // earlier file counts.
            if (resources.containsKey(id))
                throw new IOException(name + ": resource " + id + " twice");
            switch (kind) {
                case "image":
                    resources.put(id, png(box(num(words[2]), num(words[3]), hex(words[4]))));
                    id = -1;
                    break;
                case "font":
                    resources.put(id, font(words[2], num(words[3]), hex(words[4])));
                    id = -1;
                    break;
                case "sound":
                    resources.put(id, wav(num(words[2])));
                    id = -1;
                    break;
                case "sheet":
                case "anim":
                case "bytes":
                case "texts":
                    break;
                // A line in a bytes block that starts with a letter but is not a known keyword
                // also ends up here.
                default:
                    throw new IOException(name + ": unknown line " + line);
            }
        }
    }

    /**
     * Encodes the collected block and stores it under id. An empty sheet still gets a count of 0
     * and a 1x1 PNG.
     */
    static void finish(String kind, int id, List<String[]> body, List<String> raw) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (kind) {
            case "sheet": {
                List<BufferedImage> frames = new ArrayList<>();
                int[][] refs = new int[body.size()][];
                for (int i = 0; i < body.size(); i++) {
                    String[] w = body.get(i);
                    // The words are frame W H REFX REFY RRGGBB, so the colour is w[5] and the
                    // reference point is w[3], w[4].
                    frames.add(box(num(w[1]), num(w[2]), hex(w[5])));
                    refs[i] = new int[] {num(w[3]), num(w[4])};
                }
                sheet(out, frames, refs);
                break;
            }
            case "anim":
                // Layout: a byte with the sequence count, then for each sequence a byte with its
                // step count, a byte with LOOP, and three bytes per step for sprite, time and
                // move. writeByte keeps only the low 8 bits. For example, "seq 1 3/10/2 4/10/-2"
                // gives 2, 1, 3, 10, 2, 4, 10, 0xFE.
                out.writeByte(body.size());
                for (String[] w : body) {
                    out.writeByte(w.length - 2);
                    out.writeByte(num(w[1]));
                    for (int i = 2; i < w.length; i++) {
                        String[] f = w[i].split("/");
                        // Time must fit one unsigned byte and be at least 1, so 0 or 256 fails the
                        // build.
                        if (num(f[1]) < 1 || num(f[1]) > 255)
                            throw new IOException("anim " + id + ": time out of range");
                        out.writeByte(num(f[0]));
                        out.writeByte(num(f[1]));
                        out.writeByte(num(f[2]));
                    }
                }
                break;
            case "bytes":
                // Each number keeps its low 8 bits, so 300 is written as 44 and -1 as 0xFF.
                for (String[] w : body)
                    for (String v : w)
                        out.writeByte(num(v));
                break;
            case "texts": {
                // Keyed by the number, so a later line with the same number replaces an earlier
                // one. A line with only a number gives an empty text, and a literal backslash-n
                // becomes a line break.
                TreeMap<Integer, String> texts = new TreeMap<>();
                for (String line : raw) {
                    int space = line.indexOf(' ');
                    String text = space < 0 ? "" : line.substring(space + 1);
                    texts.put(num(space < 0 ? line : line.substring(0, space)), text.replace("\\n", "\n"));
                }
                // Layout: a short count, then one short offset per index into the string area,
                // then that area of writeUTF strings. For texts 0 "Hi" and 2 "Yo", the offsets are
                // 0, 4, 6, because an empty string still takes 2 bytes. The block needs at least
                // one text line, or lastKey throws.
                int count = texts.lastKey() + 1;
                ByteArrayOutputStream strings = new ByteArrayOutputStream();
                DataOutputStream s = new DataOutputStream(strings);
                out.writeShort(count);
                for (int i = 0; i < count; i++) {
                    out.writeShort(strings.size());
                    s.writeUTF(texts.getOrDefault(i, ""));
                }
                out.write(strings.toByteArray());
                break;
            }
        }
        resources.put(id, bytes.toByteArray());
    }

    /**
     * Decimal, with a minus sign allowed. hex reads RRGGBB with no prefix, for example FF8000.
     */
    static int num(String s) {
        return Integer.parseInt(s);
    }

    static int hex(String s) {
        return Integer.parseInt(s, 16);
    }

    /**
     * Alpha is forced to 0xFF, so every pixel is opaque and the colour is given as RRGGBB.
     */
    static BufferedImage box(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, 0xFF000000 | rgb);
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The engine's sheet: a count, x, y, width, height and reference point a frame, then the PNG. */
    static void sheet(DataOutputStream out, List<BufferedImage> frames, int[][] refs) throws IOException {
        // Frames go left to right in one row, all at y 0. Frames of 8x4 and 5x6 make a 13x6 image
        // with rectangles (0,0,8,4) and (8,0,5,6). The minimum width of 1 and height of 1 keep an
        // empty sheet a valid image.
        int width = 0;
        int height = 1;
        for (BufferedImage f : frames) {
            width += f.getWidth();
            height = Math.max(height, f.getHeight());
        }
        BufferedImage all = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = all.createGraphics();
        out.writeShort(frames.size());
        int x = 0;
        for (int i = 0; i < frames.size(); i++) {
            BufferedImage f = frames.get(i);
            g.drawImage(f, x, 0, null);
            out.writeShort(x);
            out.writeShort(0);
            out.writeShort(f.getWidth());
            out.writeShort(f.getHeight());
            out.writeShort(refs[i][0]);
            out.writeShort(refs[i][1]);
            x += f.getWidth();
        }
        out.write(png(all));
    }

    /** The glyphs 32..126 of a DejaVu font, each as wide as its advance, the reference point on the baseline. */
    static byte[] font(String file, int size, int rgb) throws IOException {
        Font font;
        try {
            font = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)).deriveFont((float) size);
        } catch (java.awt.FontFormatException e) {
            throw new IOException(e);
        }
        // Each glyph is drawn in a cell 3 * size tall with its baseline at row 2 * size, leaving
        // room above and below. Size 10 gives 30 rows with the baseline at row 20.
        int cell = size * 3;
        int base = size * 2;
        BufferedImage probe = new BufferedImage(cell, cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics metrics = pg.getFontMetrics();
        List<BufferedImage> glyphs = new ArrayList<>();
        // top and bottom collect the inked rows of all the glyphs together, so every glyph is
        // cropped to one shared height.
        int top = cell;
        int bottom = 0;
        for (char c = 32; c < 127; c++) {
            // Width is the character's advance, at least 1, so zero-width glyphs still make an
            // image.
            BufferedImage g = new BufferedImage(Math.max(1, metrics.charWidth(c)), cell, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gg = g.createGraphics();
            gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            gg.setFont(font);
            gg.setColor(new Color(rgb));
            gg.drawString(String.valueOf(c), 0, base);
            for (int y = 0; y < cell; y++)
                for (int x = 0; x < g.getWidth(); x++)
                    if ((g.getRGB(x, y) >>> 24) != 0) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
            glyphs.add(g);
        }
        List<BufferedImage> frames = new ArrayList<>();
        int[][] refs = new int[glyphs.size()][];
        for (int i = 0; i < glyphs.size(); i++) {
            BufferedImage g = glyphs.get(i);
            frames.add(g.getSubimage(0, top, g.getWidth(), bottom - top + 1));
            // With top 11 and bottom 23, each frame is 13 rows tall and its reference y, base -
            // top, lands on the baseline.
            refs[i] = new int[] {0, base - top};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sheet(new DataOutputStream(bytes), frames, refs);
        return bytes.toByteArray();
    }

    /** A silent WAV: 8 kHz, 8 bits, mono. */
    static byte[] wav(int ms) throws IOException {
        // 8 kHz means 8 samples per millisecond, so 250 ms gives 2000 one-byte samples.
        int samples = 8 * ms;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV fields are little-endian and DataOutputStream writes big-endian, hence reverseBytes.
        // 36 + samples is the RIFF size: 4 bytes for WAVE, 24 for the fmt chunk and 8 for the data
        // header.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // PCM format 1 and one channel. Next come a sample rate of 8000, a byte rate of 8000 (one
        // byte per sample), a block align of 1 and 8 bits per sample.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++)
            out.writeByte(128);
        return bytes.toByteArray();
    }
}
