import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

final class Shot {
    static java.util.List<BufferedImage> shots = new java.util.ArrayList<>();
    static void take(GameScreen s) throws Exception {
        java.lang.reflect.Field f = BaseCanvas.class.getDeclaredField("screen");
        f.setAccessible(true);
        Image img = (Image) f.get(s);
        int[] px = new int[128 * 160];
        synchronized (img) { img.getRGB(px, 0, 128, 0, 0, 128, 160); }
        BufferedImage b = new BufferedImage(128, 160, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 128, 160, px, 0, 128);
        shots.add(b);
    }
    static void write(String name) throws Exception {
        BufferedImage all = new BufferedImage(132 * shots.size(), 160, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < shots.size(); i++) all.getGraphics().drawImage(shots.get(i), i * 132, 0, null);
        ImageIO.write(all, "png", new File("/tmp/dbg/" + name + ".png"));
        shots.clear();
    }
}
