/*
 * Full-screen canvas that drives one game frame per paint(), calling the subclass's updateFrame()
 * with the Graphics kept in a static for the drawing helpers. keyBit() turns key events into bits:
 * heldKeys keeps a bit until release, while pressedKeys collects presses and is cleared after each
 * painted frame, so isKeyPressed sees a press for one frame. The static loaders parse a text
 * resource into numbered parts once and keep only the last file's parts cached, and accessRecord()
 * reads or writes one record-store record.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas {
    /**
     * Set on each paint for the static drawing helpers.
     */
    static Graphics graphics;
    static Font font;
    static int screenWidth;
    static int screenHeight;
    static int viewWidth;
    static int viewHeight;
    static int centerX;
    static int centerY;
    static int state;
    static int previousState;
    /**
     * Bits of keys pressed since the last painted frame.
     */
    static int pressedKeys;
    /**
     * Bits of keys down until they are released.
     */
    static int heldKeys;
    static volatile boolean stopped = true;
    static boolean exiting;
    static boolean soundOn;
    static boolean genericPlatform;
    static boolean nokiaPlatform;
    static Random random = new Random();
    volatile boolean frozen;
    /**
     * Path and parts of the one resource file kept parsed.
     */
    private static String cachedPath;
    private static Vector cachedParts;

    BaseCanvas() {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    protected abstract void updateFrame();

    protected void paint(Graphics g) {
        graphics = g;
        // a frame already on its way when the MIDlet was paused must not start the music again
        if (!frozen) {
            updateFrame();
        }
        // Presses count for exactly one frame.
        pressedKeys = 0;
    }

    // keypad digit n is bit n; arrows, FIRE and the soft keys follow
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        // Soft keys give 1 << (9 - code): -6 is bit 15 and -7 bit 16.
        if (keyCode == -6 || keyCode == -7) {
            return 1 << 9 - keyCode;
        }
        // Other keys map by game action to bits 10 to 14; unmapped keys give 0 and set nothing.
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 10;
            case DOWN:
                return 1 << 11;
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case FIRE:
                return 1 << 14;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        pressedKeys |= bit;
        heldKeys |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Release clears only the held bit; the press bit lasts until the frame ends.
        heldKeys &= ~keyBit(keyCode);
    }

    static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    static void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
    }

    static void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void clearScreen(int color) {
        resetClip();
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reads record id into data, copying at most data.length bytes, or writes data as record id;
     * the store is created only when writing. Any exception returns false.
     */
    static boolean accessRecord(String store, int id, byte[] data, boolean read) {
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore(store, !read);
            if (read) {
                byte[] record = records.getRecord(id);
                System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
            } else {
                // Empty records are added until id exists, e.g. a new store asked for id 3 gets
                // records 1 to 3 before 3 is set.
                while (records.getNextRecordID() <= id) {
                    records.addRecord(null, 0, 0);
                }
                records.setRecord(id, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                records.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    static synchronized void flushCache(String path, int part) {
        // An empty path drops whatever file is cached; otherwise only that path's cache is
        // dropped.
        if (path.length() == 0 || path.equals(cachedPath)) {
            cachedPath = null;
            cachedParts = null;
        }
    }

    // a resource file: "bytes", "shorts", "strings" or "images" start a part, "#" a comment
    private static synchronized Vector loadPart(String path, int part) {
        // The file is read and split only when a different path is asked for; parts of the cached
        // file are returned directly.
        if (!path.equals(cachedPath)) {
            cachedParts = new Vector();
            try {
                InputStream input = BaseCanvas.class.getResourceAsStream(path);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                input.close();
                String text = new String(bytes.toByteArray(), "UTF-8");
                int start = 0;
                while (start < text.length()) {
                    int end = text.indexOf('\n', start);
                    if (end < 0) {
                        end = text.length();
                    }
                    String line = text.substring(start, end);
                    String word = line.trim();
                    start = end + 1;
                    // Blank and comment lines are skipped.
                    if (word.length() == 0 || word.charAt(0) == '#') {
                        continue;
                    }
                    // Each header line opens the next part, so part n holds the lines after the
                    // (n+1)th header.
                    if (word.equals("bytes") || word.equals("shorts") || word.equals("strings") || word.equals("images")) {
                        cachedParts.addElement(new Vector());
                    } else {
                        // strings keep their spaces; a trailing carriage return is dropped
                        ((Vector) cachedParts.lastElement()).addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
                    }
                }
            } catch (Exception e) {
                System.out.println("cannot read " + path + ": " + e);
            }
            // The path is cached even after a read error, so it is not read again until flushed.
            cachedPath = path;
        }
        return (Vector) cachedParts.elementAt(part);
    }

    /**
     * A lone "-" is an empty row; otherwise values are split on spaces, skipping repeats, so "3
     * -1 7" gives 3, -1, 7.
     */
    private static int[] numbers(String line) {
        line = line.trim();
        if (line.equals("-")) {
            return new int[0];
        }
        Vector found = new Vector();
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            if (end > start) {
                found.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        int[] values = new int[found.size()];
        for (int n = 0; n < values.length; n++) {
            values[n] = Integer.parseInt((String) found.elementAt(n));
        }
        return values;
    }

    static byte[][] loadBytes(String path, int part) {
        Vector lines = loadPart(path, part);
        byte[][] rows = new byte[lines.size()][];
        for (int n = 0; n < rows.length; n++) {
            int[] values = numbers((String) lines.elementAt(n));
            rows[n] = new byte[values.length];
            for (int m = 0; m < values.length; m++) {
                // Values are cast to byte, so 200 is stored as -56; readers mask with 0xff to get
                // it back.
                rows[n][m] = (byte) values[m];
            }
        }
        return rows;
    }

    static short[][] loadShorts(String path, int part) {
        Vector lines = loadPart(path, part);
        short[][] rows = new short[lines.size()][];
        for (int n = 0; n < rows.length; n++) {
            int[] values = numbers((String) lines.elementAt(n));
            rows[n] = new short[values.length];
            for (int m = 0; m < values.length; m++) {
                rows[n][m] = (short) values[m];
            }
        }
        return rows;
    }

    static String[] loadStrings(String path, int part) {
        Vector lines = loadPart(path, part);
        String[] strings = new String[lines.size()];
        for (int n = 0; n < strings.length; n++) {
            StringBuffer text = new StringBuffer((String) lines.elementAt(n));
            // Backslash followed by n becomes a newline; the length is read again each pass as the
            // text shrinks.
            for (int pos = 0; pos < text.length() - 1; pos++) {
                if (text.charAt(pos) == '\\' && text.charAt(pos + 1) == 'n') {
                    text.deleteCharAt(pos + 1);
                    text.setCharAt(pos, '\n');
                }
            }
            strings[n] = text.toString();
        }
        return strings;
    }

    static Image[] loadImages(String path, int part) {
        Vector lines = loadPart(path, part);
        Image[] images = new Image[lines.size()];
        for (int n = 0; n < images.length; n++) {
            try {
                // Each line names an image resource; one that fails to load leaves a null entry.
                images[n] = Image.createImage(((String) lines.elementAt(n)).trim());
            } catch (Exception e) {
                System.out.println("cannot load " + lines.elementAt(n) + ": " + e);
            }
        }
        return images;
    }
}
