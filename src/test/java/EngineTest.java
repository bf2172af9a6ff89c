/*
 * Checks BaseCanvas's loading, animation and drawing rules on an anonymous canvas whose tick and
 * render do nothing. start() is never called, so no frame loop runs and the test makes every call
 * directly. All tests share this canvas, so its open bank, animation table, text bank and font
 * carry over from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules that the screens rest on, through a canvas of its own in the running emulator. */
public class EngineTest {
    private static BaseCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Game game = Game.start();
        // Only the midlet of the started game is needed to build the canvas.
        canvas = new BaseCanvas(game.midlet) {
            public void tick() {
            }

            public void render(Graphics graphics) {
            }
        };
    }

    private static int[] pixels(Image image) {
        // Reads the whole 128x160 image as ARGB ints in row order.
        int[] rgb = new int[128 * 160];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    private static Image blank() {
        // Filled black, so any non-zero RGB marks a drawn pixel.
        Image image = Image.createImage(128, 160);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        return image;
    }

    @Test
    public void aWalkMovesByItsFramesAndKeepsRunningAndAStrikeEnds() {
        // 10240 is bank 10, entry 0.
        canvas.loadAnimationData(10240);
        canvas.setAnimation(3, 10240, 21);
        assertTrue(canvas.updateAnimation(3, 100));
        // 100 ms of sequence 21 adds up to a move of 3; the sequence loops, so 1000 ms more still
        // returns true.
        assertEquals(3, canvas.animDeltaX);
        assertTrue(canvas.updateAnimation(3, 1000));
        assertEquals(30, canvas.animDeltaX);
        canvas.setAnimation(3, 10240, 22);
        assertTrue(canvas.updateAnimation(3, 200));
        assertEquals(-8, canvas.animDeltaX);
        // Sequence 9 does not loop: it is still running at 200 ms, has ended by 300 ms and stays
        // ended.
        canvas.setAnimation(3, 10240, 9);
        assertTrue(canvas.updateAnimation(3, 200));
        assertFalse(canvas.updateAnimation(3, 100));
        assertFalse(canvas.updateAnimation(3, 1000));
    }

    @Test
    public void framesTurnAroundTheirReferencePoint() {
        SpriteFrame[] bars = canvas.loadSprites(3072);
        Image image = blank();
        Graphics g = image.getGraphics();
        // Transform 0 draws the bar left of x 64, the mirror (2) draws it to the right, and the
        // flip (1) puts it above y 11.
        bars[1].draw(g, 64, 148, 0);
        int[] rgb = pixels(image);
        assertTrue((rgb[150 * 128 + 10] & 0xFFFFFF) != 0);
        assertEquals(0, rgb[150 * 128 + 100] & 0xFFFFFF);
        bars[1].draw(g, 64, 148, 2);
        assertTrue((pixels(image)[150 * 128 + 100] & 0xFFFFFF) != 0);
        bars[1].draw(g, 64, 11, 1);
        rgb = pixels(image);
        assertTrue((rgb[5 * 128 + 10] & 0xFFFFFF) != 0);
        assertEquals(0, rgb[20 * 128 + 10] & 0xFFFFFF);
    }

    @Test
    public void theOpponentIsTheFighterRecolouredByThePalette() {
        SpriteFrame mine = canvas.loadSprites(13313)[1];
        // 13313 is bank 13, entry 1; the palette is bank 1, entry 12 (1036).
        SpriteFrame theirs = canvas.loadSpritesWithPalette(13313, canvas.loadResource(1036))[1];
        int[] a = new int[1];
        int[] b = new int[1];
        mine.image.getRGB(a, 0, 1, mine.x + 2, mine.y + 2, 1, 1);
        theirs.image.getRGB(b, 0, 1, theirs.x + 2, theirs.y + 2, 1, 1);
        // The same pixel, at (2, 2) inside frame 1, changes from 0x2060C0 to 0xC03020.
        assertEquals(0x2060C0, a[0] & 0xFFFFFF);
        assertEquals(0xC03020, b[0] & 0xFFFFFF);
    }

    @Test
    public void resourcesAreFoundInAnyOrderAcrossBanks() {
        byte[] item = canvas.loadResource(7168);
        byte[] menus = canvas.loadResource(7169);
        byte[] sound = canvas.loadResource(18432);
        // Reads forward in bank 7 and then in bank 18. After the close, it reads entry 1 of bank 7
        // before entry 0, which forces the file to reopen.
        canvas.closeStream(null);
        // 4 * 27 * 9 = 972 bytes.
        assertEquals(4 * 27 * 9, item.length);
        assertEquals(37, menus[0]);
        assertEquals('R', sound[0]);
        assertEquals(37, canvas.loadResource(7169)[0]);
        assertEquals(4 * 27 * 9, canvas.loadResource(7168).length);
    }

    @Test
    public void aTextComesFromTheBankSetLast() {
        byte[] texts = canvas.loadResource(5120);
        byte[] story = canvas.loadResource(20480);
        canvas.setTextBank(texts);
        assertEquals("Fight", canvas.getText(84));
        canvas.setTextBank(story);
        assertEquals("The Ladder", canvas.getText(0));
        // An id past the count gives an empty string.
        assertEquals("", canvas.getText(5000));
    }

    @Test
    public void anchorsPlaceTextAsMidpDoes() {
        canvas.selectFont(canvas.loadSprites(4096));
        int width = canvas.stringWidth("Hello");
        int height = canvas.fontHeight();
        assertTrue(width > 10 && height > 6);
        Image image = blank();
        Graphics g = image.getGraphics();
        canvas.drawString(g, "Hello", 100, 40, Graphics.BASELINE | Graphics.RIGHT);
        canvas.drawString(g, "Hello", 10, 100, Graphics.TOP | Graphics.LEFT);
        canvas.drawString(g, "Hello", 64, 150, Graphics.BOTTOM | Graphics.HCENTER);
        int[] rgb = pixels(image);
        // One box of {minX, maxX, minY, maxY} per string, started inverted so the first lit pixel
        // sets it; the bands split at y 60 and y 125.
        int[][] box = {{128, 0, 160, 0}, {128, 0, 160, 0}, {128, 0, 160, 0}};
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 128; x++)
                if ((rgb[y * 128 + x] & 0xFFFFFF) != 0) {
                    int[] b = box[y < 60 ? 0 : y < 125 ? 1 : 2];
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.max(b[1], x);
                    b[2] = Math.min(b[2], y);
                    b[3] = Math.max(b[3], y);
                }
        // BASELINE|RIGHT ends just left of x 100 and sits above the baseline at 40, within one
        // font height.
        assertTrue(box[0][1] <= 99 && box[0][1] >= 95 && box[0][0] >= 100 - width);
        assertTrue(box[0][3] >= 38 && box[0][2] < 40 && box[0][2] >= 40 - height);
        // TOP|LEFT starts at about (10, 100); BOTTOM|HCENTER ends above y 150 and is centred
        // within 2 of x 64.
        assertTrue(box[1][0] >= 10 && box[1][0] <= 12 && box[1][2] >= 100 && box[1][2] <= 103);
        assertTrue(box[2][3] <= 149 && box[2][3] >= 145);
        assertTrue(Math.abs((box[2][0] + box[2][1]) / 2 - 64) <= 2);
    }
}
