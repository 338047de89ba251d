/*
 * Word-wraps text into a fixed array of lines and draws a clipped, scrollable window of them.
 * setText must run before draw, scroll or nextPage, because it sets the font, size and line height
 * that they use. scroll moves by pixels, and nextPage moves by whole windows.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {
    public int lineCount;
    public int visibleLines;
    private String[] lines;
    private Font font;
    private int width;
    private int height;
    private int lineHeight;
    private int offset;

    TextBox(int maxLines) {
        lines = new String[maxLines];
    }

    void setText(String text, int width, int height, Font font) {
        this.width = width;
        this.height = height;
        this.font = font;
        lineHeight = font.getHeight() + 1;
        // Lines are one pixel taller than the font.
        visibleLines = height / lineHeight;
        lineCount = 0;
        offset = 0;
        int start = 0;
        int lineEnd = 0;
        int pos = 0;
        int length = text.length();
        // A virtual newline past the end flushes the last line. At each space or newline, if the
        // text since start is wider than width - 4 and an earlier break exists, the line ends at
        // that break and the same character is tested again against the new start. A single word
        // too wide stays whole, and lines beyond the array's size are dropped.
        while (pos <= length && lineCount < lines.length) {
            char c = pos < length ? text.charAt(pos) : '\n';
            if (c == ' ' || c == '\n') {
                if (font.substringWidth(text, start, pos - start) > width - 4 && lineEnd > start) {
                    lines[lineCount++] = text.substring(start, lineEnd);
                    start = lineEnd + 1;
                    continue;
                }
                lineEnd = pos;
                if (c == '\n') {
                    lines[lineCount++] = text.substring(start, pos);
                    start = pos + 1;
                }
            }
            pos++;
        }
    }

    void draw(Graphics g, int x, int y, int align, int color) {
        // align 0 centres lines on x; any other value left-aligns them 2 pixels right of x.
        int left = align == 0 ? x - (width >> 1) : x + 2;
        BaseCanvas.resetClip();
        g.clipRect(left, y, width, height);
        g.setFont(font);
        g.setColor(color);
        for (int n = 0; n < lineCount; n++) {
            int lineY = y + n * lineHeight - offset;
            // Only lines at least partly inside the box are drawn.
            if (lineY > y - lineHeight && lineY < y + height) {
                g.drawString(lines[n], align == 0 ? x : left, lineY, align == 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    void scroll(int pixels) {
        // With fewer lines than fit, max is negative, and the offset clamps back to 0.
        int max = (lineCount - visibleLines) * lineHeight;
        offset += pixels;
        if (offset > max) {
            offset = max;
        }
        if (offset < 0) {
            offset = 0;
        }
    }

    void nextPage() {
        offset += visibleLines * lineHeight;
        // Paging past the last line wraps to the top: 10 lines of 12 pixels with 4 visible go 0,
        // 48, 96, then 144 ≥ 120 resets to 0.
        if (offset >= lineCount * lineHeight) {
            offset = 0;
        }
    }
}
