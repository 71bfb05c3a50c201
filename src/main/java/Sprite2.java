import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: animations made of frames, each frame with a duration and a box.
 * The art is a blank placeholder: a frame is drawn as its box, a flat rectangle in a colour per
 * sheet, lighter or darker per palette. Frame counts, durations and boxes come from
 * /sheets.txt (see its header); anything not listed there gets the file's defaults.
 */
public final class Sprite2 {

    /** By key(): row 0 the box {w, h}, row 1 + anim {frames, ticks, w, h, w2, h2}. */
    private static int[][][] sheets;
    /** Default {frames, ticks, w, h}. */
    private static int[] defaults = {6, 1, 16, 16};

    /**
     * Shared by all instances; paintFrame refills it on every call, so its contents never outlive
     * one call.
     */
    private static final int[] scratch = new int[4];

    private final int[][] rows;
    private final int color;
    private int palette;

    Sprite2(int imageId, int variant) {
        if (sheets == null) {
            // Loads on first construction only; load always leaves sheets non-null, even when the
            // file is missing.
            load(getClass().getResourceAsStream("/sheets.txt"));
        }
        int k = key(imageId, variant);
        int[][] r = k >= 0 ? sheets[k] : null;
        if (r == null) {
            // A sheet that is out of range or not listed gets only the default box and no
            // animations.
            r = new int[][] {{defaults[2], defaults[3]}};
        }
        rows = r;
        // spreads the sheets over the colour range, never too dark
        k = imageId * 8 + variant + 1;
        // Each channel lands in 64..255. Example: imageId 0, variant 0 gives k 1 and channels 131,
        // 195, 71, i.e. 0x83C347.
        color = (64 + k * 67 % 192) << 16 | (64 + k * 131 % 192) << 8 | (64 + k * 199 % 192);
    }

    // number of frames of anim
    int frameCount(int anim) {
        int[] a = anim(anim);
        // A negative anim counts one frame; an anim not listed gets the default count.
        return a != null ? a[0] : anim < 0 ? 1 : defaults[0];
    }

    // ticks the frame is shown; 0 holds it
    int frameDuration(int anim, int frame) {
        int[] a = anim(anim);
        // Every frame of an anim has the same duration; frame is not read.
        return a != null ? a[1] : anim < 0 ? 0 : defaults[1];
    }

    // palette for the next paintFrame: 0 plain, 1 lighter, 2 darker
    void selectPalette(int variant) {
        palette = variant;
    }

    // draws the frame box at (x, y); flags bit 0 mirrors it horizontally
    void paintFrame(Graphics g, int anim, int frame, int x, int y, int flags, int hx, int hy) {
        int[] rc = scratch;
        box(rc, anim, frame, x + hx, y + hy, flags);
        if (g == null || rc[2] <= rc[0] || rc[3] <= rc[1]) {
            return;
        }
        int c = color;
        if (palette == 1) {
            // The mask drops the bit each channel shifts into its neighbour, so halving stays per
            // channel and adding 0x80 cannot carry: 0x83C347 becomes 0xC1E1A3 here and 0x416123
            // when darker.
            c = (c >> 1 & 0x7f7f7f) + 0x808080;
        } else if (palette == 2) {
            c = c >> 1 & 0x7f7f7f;
        }
        g.setColor(c);
        g.fillRect(rc[0], rc[1], rc[2] - rc[0], rc[3] - rc[1]);
    }

    // rc = {x0, y0, x1, y1} of the frame box at anchor (x, y), in 8.8
    void apply(int[] rc, int anim, int frame, int x, int y, int flags, int hx, int hy) {
        box(rc, anim, frame, x + hx, y + hy, flags);
        for (int i = 0; i < 4; i++) {
            // 8.8 fixed point: pixel 10 becomes 2560.
            rc[i] <<= 8;
        }
    }

    // rc = {x0, y0, x1, y1} in pixels; a negative anim gives an empty box
    private void box(int[] rc, int anim, int frame, int x, int y, int flags) {
        int w = rows[0][0];
        int h = rows[0][1];
        int[] a = anim(anim);
        if (anim < 0) {
            w = h = 0;
        } else if (a != null && a.length > 2) {
            w = a[2];
            h = a[3];
            // the box moves from w,h on the first frame to w2,h2 on the last
            if (a.length > 4 && a[0] > 1) {
                int f = frame < 0 ? 0 : frame >= a[0] ? a[0] - 1 : frame;
                w += (a[4] - w) * f / (a[0] - 1);
                h += (a[5] - h) * f / (a[0] - 1);
            }
        }
        // Centred on x; width 5 spans x-2..x+3, mirrored x-3..x+2, so the odd pixel swaps sides.
        int x0 = -(w >> 1);
        if ((flags & 1) != 0) {
            x0 = -(x0 + w);
        }
        rc[0] = x + x0;
        // y is the bottom edge; the box rises from it.
        rc[1] = y - h;
        rc[2] = x + x0 + w;
        rc[3] = y;
    }

    private int[] anim(int anim) {
        return anim >= 0 && anim + 1 < rows.length ? rows[anim + 1] : null;
    }

    // imageId 0..31, variant 0..7; -1 otherwise
    private static int key(int imageId, int variant) {
        if (imageId < 0 || imageId >= 32 || variant < 0 || variant >= 8) {
            return -1;
        }
        // Packs into 0..255, one slot per entry of the 256-entry sheets table.
        return imageId << 3 | variant;
    }

    // reads sheets.txt once for all sheets
    private static void load(InputStream in) {
        // Allocated first, so a missing or unreadable file still ends loading and everything falls
        // back to defaults.
        sheets = new int[256][][];
        if (in == null) {
            return;
        }
        StringBuffer text = new StringBuffer();
        try {
            int c;
            while ((c = in.read()) >= 0) {
                // Each byte becomes one char, so only single-byte text reads as written.
                text.append((char) c);
            }
            in.close();
        } catch (Exception e) {
            return;
        }
        String all = text.toString();
        int[][] sheet = null;
        int sheetKey = 0;
        int[] v = new int[8];
        int pos = 0;
        int len = all.length();
        while (pos < len) {
            int end = all.indexOf('\n', pos);
            if (end < 0) {
                end = len;
            }
            // trim also drops a trailing '\r'.
            String line = all.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int sp = 0;
            while (sp < line.length() && line.charAt(sp) > ' ') {
                sp++;
            }
            String word = line.substring(0, sp);
            boolean named = word.equals("sheet") || word.equals("default");
            // Any other first word is parsed as a number; a non-integer token makes parseInt throw
            // out of load.
            int n = numbers(named ? line.substring(word.length()) : line, v);
            if (word.equals("default") && n >= 4) {
                defaults = new int[] {v[0], v[1], v[2], v[3]};
            } else if (word.equals("sheet")) {
                // A sheet line with a bad key or fewer than four numbers leaves no current sheet,
                // so the anim lines after it are dropped. A repeated sheet replaces the earlier
                // one.
                sheet = null;
                if (n >= 4 && (sheetKey = key(v[0], v[1])) >= 0) {
                    sheet = new int[][] {{v[2], v[3]}};
                    sheets[sheetKey] = sheet;
                }
            } else if (!named && sheet != null && n >= 3 && v[0] >= 0) {
                if (v[0] + 1 >= sheet.length) {
                    // Indexes not listed stay null and read as defaults; the grown array must be
                    // stored again.
                    int[][] grown = new int[v[0] + 2][];
                    System.arraycopy(sheet, 0, grown, 0, sheet.length);
                    sheet = grown;
                    sheets[sheetKey] = sheet;
                }
                // Seven or more numbers keep six, five or six keep four, else two: "3 8 2 12 20"
                // sets row 4 to {8, 2, 12, 20}.
                int[] a = new int[n >= 7 ? 6 : n >= 5 ? 4 : 2];
                System.arraycopy(v, 1, a, 0, a.length);
                sheet[v[0] + 1] = a;
            }
        }
    }

    // parses up to v.length whitespace-separated integers, returns how many
    private static int numbers(String s, int[] v) {
        int n = 0;
        int i = 0;
        int len = s.length();
        // At most eight numbers per line; the rest are ignored.
        while (n < v.length) {
            while (i < len && s.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < len && s.charAt(i) > ' ') {
                i++;
            }
            if (start == i) {
                break;
            }
            v[n++] = Integer.parseInt(s.substring(start, i));
        }
        return n;
    }
}
