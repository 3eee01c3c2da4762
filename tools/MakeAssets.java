// Writes the game's resources into src/main/resources from tools/texts.txt: the data file d
// (identifier, font, texts, frames, menu pieces, as GameCanvas.loadAll reads it), the placeholder
// images i0..i14 and the sounds s/0.mid..s/2.mid.  Run from the project's root:
//     java tools/MakeAssets.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MakeAssets {

    /**
     * Every output path starts here and is relative to the working directory, so the run must
     * start in the project's root.
     */
    static final String OUT = "src/main/resources/";
    static final Color GOLD = new Color(0xB36B01), DARK = new Color(0x160808), TEXT = new Color(0xF4EBD0);
    /**
     * LINE is the height of one atlas row and the line height stored with the font; DIGIT is the
     * fixed cell width shared by the ten digit glyphs.
     */
    static final int LINE = 14, DIGIT = 12;

    public static void main(String[] args) throws Exception {
        // Each line is expected to be its index, a space, then its text.
        List<String> lines = Files.readAllLines(new File("tools/texts.txt").toPath());
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);

        // glyphs 0..9 are the digits, the other characters the texts use follow from 10
        TreeSet<Character> chars = new TreeSet<>();
        for (String line : lines) {
            for (char c : line.substring(line.indexOf(' ') + 1).toCharArray()) {
                // Digits already hold glyphs 0..9, and space, '|' and '^' are stored as negative
                // codes in the loop below, so none of them gets a glyph.
                if ("0123456789 |^".indexOf(c) < 0) chars.add(c);
            }
        }
        String glyphs = "0123456789";
        // The TreeSet yields characters in ascending order, so the same texts always give the same
        // indices; texts using only 'A' and 'b' give "0123456789Ab", with 'A' at 10.
        for (char c : chars) glyphs += c;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(5);
        d.writeBytes("M600i");
        writeFont(d, font, glyphs);

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // One offset per line plus the closing one written after the loop, so text i spans the
        // bytes from entry i up to entry i+1.
        d.writeShort(lines.size() + 1);
        for (int i = 0; i < lines.size(); i++) {
            // The appended space makes sure indexOf finds a space even on a line holding only its
            // number; trim removes it again.
            String line = lines.get(i) + " ";
            // A line whose number differs from its position stops the run; "3 Hello" must be the
            // fourth line.
            if (Integer.parseInt(line.substring(0, line.indexOf(' '))) != i) throw new IllegalStateException(line);
            // The offset is taken before the line's bytes are added, so it marks where text i
            // starts.
            d.writeShort(text.size());
            line = line.substring(line.indexOf(' ') + 1).trim();
            if (i == 20) {
                // not text: the name-entry grid's columns and rows
                for (String n : line.split(" ")) text.write(Integer.parseInt(n));
                continue;
            }
            for (char c : line.toCharArray()) {
                // write keeps only the low 8 bits, so -1, -2 and -5 land as 0xFF, 0xFE and 0xFB;
                // every other character was collected above, so indexOf always finds it.
                text.write(c == ' ' ? -1 : c == '|' ? -2 : c == '^' ? -5 : glyphs.indexOf(c));
            }
        }
        d.writeShort(text.size());
        // Written again, this value equals the byte length of the block that follows.
        d.writeShort(text.size());
        d.write(text.toByteArray());

        writeFrames(d);

        // menu pieces in image 5: side strip, top border, bar, side ornament, small piece, arrow
        int[][] pieces = {{0, 0, 4, 160}, {4, 0, 120, 24}, {4, 24, 120, 24}, {4, 48, 6, 30}, {10, 48, 40, 12}, {50, 48, 12, 8}};
        d.writeByte(0);
        d.writeByte(pieces.length);
        // Each piece is x, y, width, height in image 5, matching the fills in writeImages; the top
        // border 4, 0, 120, 24 is the fillRect at that spot.
        for (int[] p : pieces) for (int v : p) d.writeShort(v);
        Files.write(new File(OUT + "d").toPath(), bytes.toByteArray());

        writeImages(font);
        writeSounds();
    }

    static void writeFont(DataOutputStream d, Font font, String glyphs) throws Exception {
        // The 1x1 image only supplies font metrics and a render context.
        Graphics2D scratch = graphics(image(1, 1));
        FontMetrics fm = scratch.getFontMetrics(font);
        // top and bottom track the ink's extent relative to the baseline, with negative values
        // above it.
        int n = glyphs.length(), atlasWidth = 128, top = 0, bottom = 0;
        int[] x = new int[n], y = new int[n], w = new int[n], left = new int[n];
        int cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            // a cell holds its glyph's advance and whatever ink lies beyond it, so that no glyph
            // reaches into a neighbour's cell; digits are centred in cells of their own width
            int advance = fm.charWidth(glyphs.charAt(i));
            Rectangle ink = font.createGlyphVector(scratch.getFontRenderContext(), glyphs.substring(i, i + 1)).getPixelBounds(null, 0, 0);
            // A digit with advance 7 gets left (12 - 7) / 2 = 2; any other glyph is shifted right
            // only when its ink starts left of its origin, so ink.x = -1 gives left 1.
            left[i] = i < 10 ? (DIGIT - advance) / 2 : Math.max(0, -ink.x);
            // With left 1, advance 6 and ink from -1 to 7, the cell is 1 + max(6, 7) = 8 wide.
            w[i] = i < 10 ? DIGIT : left[i] + Math.max(advance, ink.x + ink.width);
            top = Math.min(top, ink.y);
            bottom = Math.max(bottom, ink.y + ink.height);
            // Cells are placed left to right and wrap to the next LINE-high row once one would
            // pass the atlas width.
            if (cx + w[i] > atlasWidth) {
                cx = 0;
                cy += LINE;
            }
            x[i] = cx;
            y[i] = cy;
            cx += w[i];
        }
        // the baseline as low as the deepest descender lets it lie, and every glyph whole above it
        int baseline = LINE - bottom;
        // With an ascent of 12 (top -12) and baseline 11, the ink would start one pixel above the
        // row, so the run fails.
        if (baseline + top < 0) throw new IllegalStateException("a glyph is taller than a line");
        BufferedImage atlas = image(atlasWidth, cy + LINE);
        Graphics2D g = graphics(atlas);
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 0; i < n; i++) {
            g.drawString(glyphs.substring(i, i + 1), x[i] + left[i], y[i] + baseline);
        }
        // The count is one byte, followed by x and y tables as shorts and widths as bytes, all in
        // glyph order.
        d.writeByte(n);
        for (int v : x) d.writeShort(v);
        for (int v : y) d.writeShort(v);
        for (int v : w) d.writeByte(v);
        d.writeByte(LINE);
        d.writeByte(fm.charWidth(' '));
        d.writeByte(1); // no spacing between glyphs: the cells hold it
        writeStrippedPng(d, atlas);
    }

    // The atlas as an indexed PNG whose IHDR, PLTE, tRNS and IDAT are each written as a short
    // length, the chunk's data and its CRC (GameCanvas.buildImage puts the file back together)
    static void writeStrippedPng(DataOutputStream d, BufferedImage img) throws Exception {
        int levels = 5, w = img.getWidth(), h = img.getHeight();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int yy = 0; yy < h; yy++) {
            raw.write(0);
            // Alpha is rounded to one of five levels that double as palette indices: 255 gives 4,
            // 128 gives (512 + 127) / 255 = 2, and 0 gives 0.
            for (int xx = 0; xx < w; xx++) raw.write(((img.getRGB(xx, yy) >>> 24) * (levels - 1) + 127) / 255);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib stream IDAT expects; closing it finishes the stream
        // before the bytes are read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream(), plte = new ByteArrayOutputStream(), trns = new ByteArrayOutputStream();
        // Width and height go big-endian into four bytes each, of which only the low two are
        // filled, then bit depth 8, colour type 3 (palette) and zero compression, filter and
        // interlace.
        new DataOutputStream(ihdr).write(new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        // All five palette entries share the TEXT colour, so the glyphs are drawn in white and
        // take their colour here; only tRNS alpha differs: 0, 63, 127, 191, 255.
        for (int i = 0; i < levels; i++) {
            plte.write(TEXT.getRed());
            plte.write(TEXT.getGreen());
            plte.write(TEXT.getBlue());
            trns.write(255 * i / (levels - 1));
        }
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "PLTE", plte.toByteArray());
        chunk(d, "tRNS", trns.toByteArray());
        chunk(d, "IDAT", idat.toByteArray());
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        // The CRC covers the type name as well as the data, as in a full PNG chunk, even though
        // the name itself is not written.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeShort(data.length);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // Frames 0..6 empty; 7, 8 the carousel's left arrow plain and pressed, 9, 10 the right one;
    // 11..14 the help text's page marks (PageMarks.frames)
    static void writeFrames(DataOutputStream d) throws Exception {
        // Each part is x, y, width, height in image 2 plus one more value; parts 4..7 are the
        // 10x10 cells holding the four diamonds drawn at 24 + 10k.
        int[][] parts = {{0, 0, 12, 12, 0}, {12, 0, 12, 12, 0}, {0, 0, 12, 12, 2}, {12, 0, 12, 12, 2},
            {24, 0, 10, 10, 0}, {34, 0, 10, 10, 0}, {44, 0, 10, 10, 0}, {54, 0, 10, 10, 0}};
        d.writeShort(parts.length);
        for (int[] p : parts) d.writeByte(2);
        // The table is column by column: every x, then every y, then every width, then every
        // height.
        for (int k = 0; k < 4; k++) for (int[] p : parts) d.writeByte(p[k]);
        for (int[] p : parts) d.writeShort(p[4]);
        // list: entry 0 ends the empty frames, then each frame is one part and an end
        d.writeShort(15);
        // Frames 0..6 point at the end entry 0; frame 7 + p points at 1 + 2p, where part p sits,
        // so frame 11 starts at 9 and shows part 4, the first page mark.
        for (int f = 0; f < 15; f++) d.writeShort(f < 7 ? 0 : 1 + (f - 7) * 2);
        // One shared end entry plus a part and an end for each part: 1 + 8 * 2 = 17.
        int q = 1 + parts.length * 2;
        d.writeShort(q);
        d.writeShort(-1);
        for (int p = 0; p < parts.length; p++) {
            d.writeShort(p);
            d.writeShort(-1);
        }
        d.writeByte(0);
        // Two byte-pair tables per part, each led by a zero byte; only their first bytes differ,
        // with the arrows set apart from the page marks.
        for (int p = 0; p < parts.length; p++) d.write(new byte[] {(byte) (p < 4 ? -6 : 0), 0});
        d.writeByte(0);
        for (int p = 0; p < parts.length; p++) d.write(new byte[] {(byte) (p < 4 ? -6 : 2), 0});
    }

    static void writeImages(Font font) throws Exception {
        save(plain(240, 320, DARK), 0);
        save(plain(240, 320, new Color(0x0E3B24)), 3);
        save(plain(240, 24, new Color(0x082414)), 4);
        save(plain(240, 320, new Color(0x10402A)), 12);
        save(plain(240, 320, new Color(0x102A40)), 13);
        save(plain(240, 320, new Color(0x3A1A10)), 14);

        BufferedImage panel = plain(164, 200, new Color(0x2A1410));
        Graphics2D g = graphics(panel);
        g.setColor(GOLD);
        // drawRect spans width + 1 pixels, so 163 by 199 outlines the 164x200 panel's outermost
        // pixels.
        g.drawRect(0, 0, 163, 199);
        save(panel, 7);

        // frames sheet: left arrow plain and pressed, four page marks
        BufferedImage sheet = image(64, 12);
        g = graphics(sheet);
        g.setColor(GOLD);
        // The plain left arrow fills the 12x12 cell at x 0, pointing left from (1, 6); the pressed
        // copy, in TEXT, sits in the cell at x 12.
        g.fillPolygon(new Polygon(new int[] {1, 11, 11}, new int[] {6, 0, 12}, 3));
        g.setColor(TEXT);
        g.fillPolygon(new Polygon(new int[] {13, 23, 23}, new int[] {6, 0, 12}, 3));
        Color[] marks = {new Color(0xC03020), new Color(0x30A040), new Color(0x3060C0), GOLD};
        for (int k = 0; k < 4; k++) {
            g.setColor(marks[k]);
            // Diamond k spans x 25..33 + 10k and y 0..10, inside part 4 + k's cell.
            g.fillPolygon(new Polygon(new int[] {29 + k * 10, 33 + k * 10, 29 + k * 10, 25 + k * 10}, new int[] {0, 5, 10, 5}, 4));
        }
        save(sheet, 2);

        // menu pieces, where GameCanvas's piece table (in d) says
        BufferedImage pieces = image(124, 160);
        g = graphics(pieces);
        g.setColor(GOLD);
        g.fillRect(1, 0, 2, 160);
        g.setColor(new Color(0x3A1010));
        g.fillRect(4, 0, 120, 24);
        g.setColor(GOLD);
        g.fillRect(4, 22, 120, 2);
        g.fillRect(4, 46, 120, 1);
        g.fillRect(5, 48, 4, 30);
        g.fillRect(10, 48, 40, 1);
        // The arrow fills the 12x8 piece at 50, 48 from its table entry.
        g.fillPolygon(new Polygon(new int[] {50, 56, 62}, new int[] {56, 48, 56}, 3));
        save(pieces, 5);

        // the lock over a locked level's preview
        BufferedImage lock = image(36, 44);
        g = graphics(lock);
        g.setColor(TEXT);
        g.setStroke(new java.awt.BasicStroke(5));
        // The upper half-arc and the two short lines form the shackle, which runs down into the
        // body starting at y 18.
        g.drawArc(8, 3, 20, 24, 0, 180);
        g.drawLine(8, 15, 8, 20);
        g.drawLine(28, 15, 28, 20);
        g.setColor(GOLD);
        g.fillRoundRect(2, 18, 32, 24, 6, 6);
        g.setColor(DARK);
        g.fillOval(15, 24, 6, 6);
        g.fillRect(17, 28, 2, 8);
        save(lock, 6);

        // the tiles: 11 x 3 faces, each showing its number; the overlay is the tile's rim
        int tw = 18, th = 22;
        BufferedImage faces = image(tw * 11, th * 3);
        g = graphics(faces);
        Color[] suits = {new Color(0xB02020), new Color(0x207030), new Color(0x2040A0)};
        g.setFont(font.deriveFont(11f));
        for (int f = 0; f < 33; f++) {
            // Face 13 sits at column 2, row 1, so at (36, 22); it shows "14" under the second suit
            // colour's stripe.
            int x = f % 11 * tw, y = f / 11 * th;
            g.setColor(new Color(0xF4EBD0));
            g.fillRect(x, y, tw, th);
            g.setColor(suits[f / 11]);
            g.fillRect(x + 2, y + 2, tw - 4, 3);
            String s = "" + (f + 1);
            // The number is centred across the tile's width with its baseline 17 pixels down.
            g.drawString(s, x + (tw - g.getFontMetrics().stringWidth(s)) / 2, y + 17);
        }
        save(faces, 10);
        BufferedImage rim = image(tw, th);
        g = graphics(rim);
        g.setColor(new Color(0x5A4A30));
        g.drawRect(0, 0, tw - 1, th - 1);
        save(rim, 9);
    }

    static void writeSounds() throws Exception {
        new File(OUT + "s").mkdirs();
        int[][] tunes = {{64, 67, 69, 72, 69, 67, 64, 62, 60, 62, 64, 67, 64, 62, 60, 60}, {76, 81}, {72, 76, 79, 84}};
        for (int i = 0; i < tunes.length; i++) {
            // Four ticks per quarter note; note k sounds from tick 2k to 2k + 2, so notes run
            // without gaps and the 16-note tune lasts 32 ticks.
            Sequence seq = new Sequence(Sequence.PPQ, 4);
            Track t = seq.createTrack();
            for (int k = 0; k < tunes[i].length; k++) {
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, tunes[i][k], 96), k * 2));
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, tunes[i][k], 0), k * 2 + 2));
            }
            // Type 0 suits a sequence with a single track.
            MidiSystem.write(seq, 0, new File(OUT + "s/" + i + ".mid"));
        }
    }

    static BufferedImage image(int w, int h) {
        // ARGB leaves undrawn pixels transparent, and that alpha is what the font atlas quantizes.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage plain(int w, int h, Color c) {
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        return img;
    }

    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Antialiasing gives glyph edges partial alpha, which lands on the palette's middle
        // levels.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void save(BufferedImage img, int id) throws Exception {
        // The file is named i plus its id with no extension but holds PNG data.
        try (FileOutputStream out = new FileOutputStream(OUT + "i" + id)) {
            ImageIO.write(img, "png", out);
        }
    }
}
