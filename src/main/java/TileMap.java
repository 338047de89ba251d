/*
 * Holds a tile grid, then scrolls and draws it horizontally. init, setData, setAttributes, setup,
 * setImage and prepare must fill it in before follow, isBlocked or update run, because those read
 * the view size, layers, attributes, tile size and image. follow eases offsetX toward a target
 * that centres an actor. isBlocked tests map positions against tile attributes. update blits every
 * column that reaches the view, wrapping them when looping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    private static final int SCROLL_SPEED = 6;
    public byte tileType;
    public byte[][] layers;
    public String imageKey;
    public int offsetX;
    public int offsetY;
    public int targetX;
    public int margin = 48;
    public int marginY;
    public int topOffset;
    public int tileSize;
    public int loopWidth;
    public int scrollDelta;
    private boolean loop;
    private int viewWidth;
    private int viewHeight;
    private int minOffsetX;
    private int maxOffsetX;
    private short[] attributes;
    private Image image;

    TileMap(int tileType) {
        this.tileType = (byte) tileType;
    }

    void init(boolean loop, int viewWidth, int viewHeight) {
        this.loop = loop;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    void setData(byte[][] rows) {
        layers = rows;
    }

    void setAttributes(short[] attributes) {
        this.attributes = attributes;
    }

    void setup(int minOffsetX, int maxOffsetX, int top, int tileSize) {
        this.minOffsetX = minOffsetX;
        this.maxOffsetX = maxOffsetX;
        this.tileSize = tileSize;
        // marginY pushes a short grid to the bottom of the view. A 240 view, top 16 and 10 rows of
        // 16 give margin 64 and topOffset 80; a grid taller than the space gets no margin.
        marginY = Math.max(0, viewHeight - top - layers.length * tileSize);
        topOffset = top + marginY;
    }

    void setImage(Image image, String key) {
        this.image = image;
        imageKey = key;
    }

    void prepare() {
        // A tile size of 0 means square tiles as tall as the image.
        if (tileSize == 0) {
            tileSize = image.getHeight();
        }
        loopWidth = layers[0].length * tileSize;
    }

    void release() {
        image = null;
        imageKey = null;
    }

    void clear() {
        layers = null;
        attributes = null;
    }

    // true where an actor cannot stand: off the map or on a tile marked in the attributes
    boolean isBlocked(int x, int y) {
        // x is in map pixels, and rows count from topOffset, so any y above the grid is blocked
        // before a negative row could index the layers.
        int column = x / tileSize;
        int row = (y - topOffset) / tileSize;
        if (x < 0 || y < topOffset || row >= layers.length || column >= layers[row].length) {
            return true;
        }
        // Tile bytes are read unsigned, and tile numbers past the attributes table count as free.
        int tile = layers[row][column] & 0xff;
        return tile < attributes.length && attributes[tile] != 0;
    }

    void follow(boolean now, Actor actor) {
        // Actor x is in 256ths of a pixel, and the target centres the actor within the allowed
        // range: a 240 view with the actor at pixel 300 gives -180 before clamping.
        targetX = Math.max(minOffsetX, Math.min(maxOffsetX, (viewWidth >> 1) - (actor.x >> 8)));
        int previous = offsetX;
        if (now) {
            offsetX = targetX;
        } else {
            // Without now, the camera moves at most 6 pixels a frame, and isScrolling stays true
            // until it arrives; scrollDelta records the step actually taken.
            offsetX += Math.max(-SCROLL_SPEED, Math.min(SCROLL_SPEED, targetX - offsetX));
        }
        scrollDelta = offsetX - previous;
    }

    boolean isScrolling() {
        return offsetX != targetX;
    }

    int getLeft() {
        return -offsetX;
    }

    int getRight() {
        return viewWidth - offsetX;
    }

    void update() {
        BaseCanvas.resetClip();
        int columns = layers[0].length;
        int perRow = image.getWidth() / tileSize;
        // The start is one column before the division's result, because division truncates toward
        // zero. With offset 10 and 16-pixel tiles, column -1 starts at x -6, partly visible. It is
        // wrapped when looping and skipped otherwise.
        int column = -offsetX / tileSize - 1;
        for (int left = column * tileSize + offsetX; left < viewWidth; left += tileSize, column++) {
            int source = column;
            if (loop) {
                // Looping wraps every column, negative ones included, into the grid: with 20
                // columns, column -1 reads column 19.
                source = (column % columns + columns) % columns;
            } else if (column < 0 || column >= columns) {
                continue;
            }
            for (int row = 0; row < layers.length; row++) {
                int tile = layers[row][source] & 0xff;
                // Tile numbers below tileType are skipped.
                if (tile >= tileType) {
                    BaseCanvas.graphics.drawRegion(image, tile % perRow * tileSize, tile / perRow * tileSize, tileSize, tileSize, 0,
                            left, row * tileSize + topOffset + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
