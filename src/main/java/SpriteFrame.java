import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One frame of a sprite sheet: a region of the sheet's image and the point it is drawn by. */
public final class SpriteFrame {
    public final Image image;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int refX;
    public final int refY;

    public SpriteFrame(Image image, int x, int y, int width, int height, int refX, int refY) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.refX = refX;
        this.refY = refY;
    }

    /** Draws the frame with its reference point at (px, py), turned by a Sprite transform (0-3) around it. */
    public void draw(Graphics g, int px, int py, int transform) {
        // As in Sprite: 2 mirrors, 1 flips and 3 does both, the same as a turn of 180 degrees.
        boolean mirror = transform == 2 || transform == 3;
        boolean flip = transform == 1 || transform == 3;
        // Mirrored, the reference point lies width - refX from the left: width 20 and refX 5 at px
        // 64 give left 49.
        int left = px - (mirror ? width - refX : refX);
        int top = py - (flip ? height - refY : refY);
        g.drawRegion(image, x, y, width, height, transform, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
