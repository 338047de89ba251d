/*
 * Draws sprites built from pieces. The constructor loads five consecutive tables from one
 * resource. draw composes a frame by blitting each listed module from the sprite's own image, or
 * from another sprite's image when one is shared, mirrored on request. drawFrame looks up an
 * animation's step list and wraps the step index, so any step count cycles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public byte[][] frames;
    short[][] modules;
    short[][] frameData;
    short[][] boxes;
    short[][] anchors;
    private Image image;
    private Sprite shared;

    /**
     * The tables sit at indices part to part + 4: modules, frame pieces, animation steps, boxes,
     * then anchors.
     */
    Sprite(String path, int part) {
        modules = BaseCanvas.loadShorts(path, part);
        frameData = BaseCanvas.loadShorts(path, part + 1);
        frames = BaseCanvas.loadBytes(path, part + 2);
        boxes = BaseCanvas.loadShorts(path, part + 3);
        anchors = BaseCanvas.loadShorts(path, part + 4);
    }

    void setImage(Image image) {
        this.image = image;
    }

    void shareImage(Sprite other) {
        shared = other;
    }

    // frame rows hold (module, dx, dy) triples relative to the pivot, facing right
    void draw(int x, int y, int frame, boolean flipX, boolean topLeft) {
        // With no image yet, nothing is drawn.
        Image source = shared != null ? shared.image : image;
        if (source == null) {
            return;
        }
        BaseCanvas.resetClip();
        short[] parts = frameData[frame];
        // topLeft shifts the frame so its smallest piece offsets land on x and y instead of on the
        // pivot.
        if (topLeft) {
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            for (int n = 0; n < parts.length; n += 3) {
                left = Math.min(left, parts[n + 1]);
                top = Math.min(top, parts[n + 2]);
            }
            x -= left;
            y -= top;
        }
        for (int n = 0; n < parts.length; n += 3) {
            short[] module = modules[parts[n]];
            // Mirroring reflects each piece about x. A piece at dx 4 that is 10 wide spans x+4 to
            // x+14 unflipped and x-14 to x-4 flipped.
            int drawX = flipX ? x - parts[n + 1] - module[2] : x + parts[n + 1];
            BaseCanvas.graphics.drawRegion(source, module[0], module[1], module[2], module[3],
                    flipX ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, drawX, y + parts[n + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawFrame(int x, int y, int anim, int step, boolean flipX, boolean topLeft) {
        byte[] steps = frames[anim];
        draw(x, y, steps[step % steps.length], flipX, topLeft);
    }
}
