/*
 * Runs a fixed-rate game loop on its own thread and supplies the services that a subclass's tick()
 * and render() use. Each frame first empties the queue filled by postEvent and the show/hide
 * callbacks, then calls tick(), then calls render() into an offscreen 128x160 image that paint()
 * centres on the display. The key callbacks collect bits that pollInput() hands over once a frame.
 * Resources are read in order from one open bank stream, and sprites, animations, texts and fonts
 * are built on it. The animation slots, the selected font and the text bank are shared state, and
 * each must be set before the methods that read it are called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's engine: the frame loop, keys, events, the record store, resource banks,
 * sprites, animations, fonts and texts. GameScreen fills in tick() and render().
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    public static final int WIDTH = 128;
    public static final int HEIGHT = 160;
    private static final String STORE = "save";

    public final MIDlet midlet;
    public int frameTime;
    /**
     * Target milliseconds per frame; run() sleeps whatever part of it the frame did not use.
     */
    public int tickInterval = 50;
    /**
     * True only while render() runs for the one frame after requestRepaint() or showNotify(), so
     * render() can tell that a full redraw was asked for.
     */
    public boolean fullRepaint;
    public int pressedKeys;
    public int heldKeys;
    /**
     * Signed sum of the x moves of the frames that the last updateAnimation call finished; each
     * call resets it to 0.
     */
    public int animDeltaX;

    private volatile boolean running;
    private boolean repaintAll = true;
    /**
     * Bits of the keys pressed since the last pollInput(); keysHeld has the keys currently down.
     * The key callbacks write both under this object's lock.
     */
    private int keysDown;
    private int keysHeld;
    /**
     * Pending events, oldest first; postEvent drops an event when all 16 places are full.
     */
    private final int[] events = new int[16];
    private int eventCount;
    /**
     * Offscreen frame; locking on it keeps paint() from copying it while render() draws into it.
     */
    private final Image screen = Image.createImage(WIDTH, HEIGHT);

    /**
     * The one open bank stream, its bank number (-1 when none is open) and the index of the next
     * entry it will read.
     */
    private DataInputStream bank;
    private int bankId = -1;
    private int bankIndex;

    /**
     * Loaded animation data keyed by the resource id as an Integer; keptAnimations holds the
     * entries that releaseResources puts back.
     */
    private final Hashtable animations = new Hashtable();
    private final Hashtable keptAnimations = new Hashtable();
    /**
     * Eight animation slots: the data, the offset of the chosen sequence's header, the current
     * frame and the milliseconds spent in that frame.
     */
    private final byte[][] animData = new byte[8][];
    private final int[] animStart = new int[8];
    private final int[] animFrame = new int[8];
    private final int[] animTime = new int[8];

    private byte[] textBank;
    private SpriteFrame[] font;

    protected BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public abstract void tick();

    public abstract void render(Graphics graphics);

    public final void start() {
        // Queued before the thread starts, so event 0 is the first thing the loop handles.
        postEvent(0);
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Milliseconds since the previous frame began, available to tick().
            frameTime = (int) (now - last);
            last = now;
            int event;
            while ((event = nextEvent()) >= 0)
                onEvent(event);
            // An event handler may have stopped the loop (event 3 does), so the loop ends here
            // before ticking.
            if (!running)
                break;
            tick();
            synchronized (screen) {
                // The request is handed to this one render and cleared first, so a request made
                // during render() carries over to the next frame.
                fullRepaint = repaintAll;
                repaintAll = false;
                render(screen.getGraphics());
                fullRepaint = false;
            }
            repaint();
            serviceRepaints();
            // Sleep what is left of the frame, at least 1 ms: with tickInterval 50, a 30 ms frame
            // sleeps 20 ms and a 60 ms frame sleeps 1 ms.
            long wait = tickInterval - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop thread.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        synchronized (screen) {
            // Centres the frame: the subtraction binds tighter than the shift, so a 176x208
            // display draws it at (24, 24).
            g.drawImage(screen, getWidth() - WIDTH >> 1, getHeight() - HEIGHT >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void requestRepaint() {
        repaintAll = true;
    }

    protected void showNotify() {
        // The next render is a full one after the canvas is shown again; event 2 reports the show
        // to onEvent.
        repaintAll = true;
        postEvent(2);
    }

    protected void hideNotify() {
        postEvent(1);
    }

    /**
     * Synchronized with nextEvent because the system callbacks and the MIDlet post from threads
     * other than the loop.
     */
    public final synchronized void postEvent(int event) {
        if (eventCount < events.length)
            events[eventCount++] = event;
    }

    private synchronized int nextEvent() {
        if (eventCount == 0)
            return -1;
        int event = events[0];
        // Shift the rest down one place so that events come out in the order they were posted.
        System.arraycopy(events, 1, events, 0, --eventCount);
        return event;
    }

    /**
     * Event 3 ends the loop and the MIDlet; an override keeps that behaviour only if it calls this
     * method.
     */
    public void onEvent(int event) {
        if (event == 3) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    // ---- keys

    private int keyBit(int keyCode) {
        // Maps a key code to one bit: four fixed codes get fixed bits, digits take bits 16 to 25
        // ('5' gives 1 << 21), and any other code becomes 1 << its game action, or 0 when it has
        // none.
        switch (keyCode) {
            case -6:
                return 0x8000000;
            case -7:
                return 0x20000000;
            case -8:
                return 0x10;
            case -11:
                return 0x8000;
        }
        if (keyCode >= '0' && keyCode <= '9')
            return 1 << (16 + keyCode - '0');
        int action;
        try {
            // getGameAction throws for an invalid key code; such a key gives no bit.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        return action > 0 ? 1 << action : 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // A press sets both words, while a release clears only the held bit, so the next pollInput
        // still sees the press.
        keysDown |= bit;
        keysHeld |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
    }

    public final synchronized void pollInput() {
        pressedKeys = keysDown;
        // keysDown is added so that a key pressed and released between two polls still counts as
        // held for that frame.
        heldKeys = keysHeld | keysDown;
        // Each press is reported to one frame only.
        keysDown = 0;
    }

    public final boolean anyKeyPressed() {
        return pressedKeys != 0;
    }

    public final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // the phone cannot open it: nothing to do
        }
    }

    // ---- record store: record index i is kept as one record whose first byte is i

    public static byte[] loadRecord(int index) {
        // Opens the store, creating it if needed, on every call and closes it in finally. Returns
        // the bytes after the index byte, or null when no record starts with index or the store
        // throws.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            int id = findRecord(store, index);
            if (id < 0)
                return null;
            byte[] record = store.getRecord(id);
            byte[] data = new byte[record.length - 1];
            System.arraycopy(record, 1, data, 0, data.length);
            return data;
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Null data deletes the record for index. Otherwise the index byte is put in front and the
     * found record is overwritten, or a new one is added. Returns false only when the store
     * throws.
     */
    public static boolean saveRecord(int index, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            int id = findRecord(store, index);
            if (data == null) {
                if (id >= 0)
                    store.deleteRecord(id);
                return true;
            }
            byte[] record = new byte[data.length + 1];
            // Only the low 8 bits of index are stored.
            record[0] = (byte) index;
            System.arraycopy(data, 0, record, 1, data.length);
            if (id < 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(id, record, 0, record.length);
            return true;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Scans the records one by one and compares first bytes; empty records are passed over, and
     * the result is -1 when none matches.
     */
    private static int findRecord(RecordStore store, int index) throws RecordStoreException {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] record = store.getRecord(id);
                if (record != null && record.length > 0 && record[0] == index)
                    return id;
            }
            return -1;
        } finally {
            // The enumeration is destroyed on every path, including a found record.
            records.destroy();
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // already closed
            }
        }
    }

    // ---- resources: bank file /res/<bank>.bin holds a count, then each entry as a length and its bytes

    public final byte[] loadResource(int id) {
        // An id packs the bank and the entry: 7169 is bank 7 (7169 >> 10), entry 1 (7169 & 1023).
        int bankNo = id >> 10;
        int index = id & 1023;
        try {
            // The open stream is reused only for the same bank and an entry not yet passed;
            // reading backwards or switching banks reopens the file from its start.
            if (bank == null || bankNo != bankId || index < bankIndex) {
                closeStream(null);
                InputStream in = getClass().getResourceAsStream("/res/" + bankNo + ".bin");
                if (in == null)
                    return null;
                bank = new DataInputStream(in);
                bankId = bankNo;
                bankIndex = 0;
                // The entry count is read past and not used.
                bank.readShort();
            }
            // Skip earlier entries by their length prefixes, keeping bankIndex in step so that the
            // next call can go on from here.
            for (; bankIndex < index; bankIndex++)
                skipFully(bank, bank.readInt());
            byte[] data = new byte[bank.readInt()];
            bank.readFully(data);
            bankIndex++;
            return data;
        } catch (IOException e) {
            // Any read failure, including running past the end, drops the stream so the next call
            // reopens it.
            closeStream(null);
            return null;
        }
    }

    private static void skipFully(DataInputStream in, int count) throws IOException {
        // skipBytes may skip fewer bytes than asked, so it loops; no progress at all counts as an
        // I/O failure.
        while (count > 0) {
            int skipped = in.skipBytes(count);
            if (skipped <= 0)
                throw new IOException();
            count -= skipped;
        }
    }

    public final void closeStream(DataInputStream stream) {
        // Null means the bank stream: it is closed and forgotten, so the next loadResource reopens
        // its file.
        if (stream == null) {
            stream = bank;
            bank = null;
            bankId = -1;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    public final Image loadImage(int id) {
        byte[] data = loadResource(id);
        return Image.createImage(data, 0, data.length);
    }

    /** A sprite sheet: a count, six shorts a frame (x, y, width, height, reference x and y), then the PNG. */
    public final SpriteFrame[] loadSprites(int id) {
        return loadSpritesWithPalette(id, null);
    }

    /** The sheet with each colour of the palette (six bytes: from r, g, b to r, g, b) changed. */
    public final SpriteFrame[] loadSpritesWithPalette(int id, byte[] palette) {
        byte[] data = loadResource(id);
        // Unsigned big-endian frame count, then 12 bytes a frame; with 3 frames the PNG starts at
        // 2 + 36 = 38.
        int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        int png = 2 + count * 12;
        Image image = Image.createImage(data, png, data.length - png);
        if (palette != null)
            image = recolour(image, palette);
        SpriteFrame[] frames = new SpriteFrame[count];
        for (int i = 0; i < count; i++) {
            int at = 2 + i * 12;
            frames[i] = new SpriteFrame(image, readShort(data, at), readShort(data, at + 2),
                    readShort(data, at + 4), readShort(data, at + 6),
                    readShort(data, at + 8), readShort(data, at + 10));
        }
        return frames;
    }

    private static int readShort(byte[] data, int at) {
        // Signed big-endian 16-bit value.
        return (short) (data[at] << 8 | data[at + 1] & 0xFF);
    }

    private static Image recolour(Image image, byte[] palette) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Colours are compared without alpha; the first matching palette entry wins, and the
            // pixel keeps its alpha.
            int rgb = pixels[i] & 0xFFFFFF;
            // A trailing entry shorter than 6 bytes is ignored.
            for (int p = 0; p + 5 < palette.length; p += 6) {
                if (rgb == rgbAt(palette, p)) {
                    pixels[i] = pixels[i] & 0xFF000000 | rgbAt(palette, p + 3);
                    break;
                }
            }
        }
        // true keeps the alpha channel of the pixels.
        return Image.createRGBImage(pixels, w, h, true);
    }

    private static int rgbAt(byte[] data, int at) {
        return (data[at] & 0xFF) << 16 | (data[at + 1] & 0xFF) << 8 | data[at + 2] & 0xFF;
    }

    /** Drops the animations not kept by configureAnimation and closes the bank being read. */
    public final void releaseResources() {
        // Each kept entry maps to the data that was loaded when configureAnimation was called for
        // it.
        animations.clear();
        for (Enumeration e = keptAnimations.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            animations.put(key, keptAnimations.get(key));
        }
        closeStream(null);
    }

    // ---- animations: a count of sequences; each a frame count and a loop flag (1 loops),
    // then three bytes a frame: sprite, time in 10 ms, how far it moves the drawn thing along x

    public final void loadAnimationData(int id) {
        Integer key = new Integer(id);
        // Each id is loaded once, and later calls reuse that data.
        if (animations.get(key) == null)
            animations.put(key, loadResource(id));
    }

    /** keep: the animation stays loaded through releaseResources. */
    public final void configureAnimation(int id, boolean keep) {
        Integer key = new Integer(id);
        // Stores the data loaded for id at this moment, so loadAnimationData must be called first.
        if (keep)
            keptAnimations.put(key, animations.get(key));
        else
            keptAnimations.remove(key);
    }

    public final void setAnimation(int slot, int id, int sequence) {
        byte[] data = (byte[]) animations.get(new Integer(id));
        // Cleared first, so an unloaded id or a sequence past the count leaves the slot empty and
        // its updates return false.
        animData[slot] = null;
        if (data == null || sequence >= data[0])
            return;
        int at = 1;
        // Walk past the earlier sequences, each 2 header bytes plus 3 a frame: if sequence 0 has 4
        // frames, sequence 1 starts at 1 + 2 + 12 = 15.
        for (int i = 0; i < sequence; i++)
            at += 2 + 3 * data[at];
        animData[slot] = data;
        animStart[slot] = at;
        animFrame[slot] = 0;
        animTime[slot] = 0;
    }

    /** Plays ms of the slot's sequence; true while it runs, animDeltaX the move of the frames played. */
    public final boolean updateAnimation(int slot, int ms) {
        byte[] data = animData[slot];
        animDeltaX = 0;
        if (data == null)
            return false;
        int at = animStart[slot];
        int count = data[at];
        // A sequence that has ended stays ended until setAnimation is called again.
        if (animFrame[slot] >= count)
            return false;
        animTime[slot] += ms;
        // Consume whole frame durations. For frames of 50 ms (byte 5) that each move 1, 120 ms
        // finishes two frames, leaves 20 ms in the third and sets animDeltaX to 2.
        while (true) {
            int frame = at + 2 + 3 * animFrame[slot];
            int duration = (data[frame + 1] & 0xFF) * 10;
            if (animTime[slot] < duration)
                return true;
            animTime[slot] -= duration;
            animDeltaX += data[frame + 2];
            if (++animFrame[slot] >= count) {
                // With loop flag 0 the frame stays at count, so drawAnimation keeps showing the
                // last frame.
                if (data[at + 1] == 0)
                    return false;
                animFrame[slot] = 0;
            }
        }
    }

    public final void drawAnimation(Graphics g, SpriteFrame[] sprites, int slot, int x, int y, int transform) {
        byte[] data = animData[slot];
        if (data == null || sprites == null)
            return;
        int at = animStart[slot];
        // After a one-shot sequence ends, animFrame equals the count, so it is clamped to the last
        // frame.
        int frame = Math.min(animFrame[slot], data[at] - 1);
        // Sprite numbers are unsigned; a number past the end of the sheet draws nothing.
        int sprite = data[at + 2 + 3 * frame] & 0xFF;
        if (sprite < sprites.length)
            sprites[sprite].draw(g, x, y, transform);
    }

    // ---- drawing helpers

    private static int blend(int from, int to, int step, int steps) {
        // Interpolates each of the low three bytes on its own and drops alpha: from 0x000000 to
        // 0xFF0000 at step 1 of 2 gives red 255 * 1 / 2 = 127.
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            color |= (a + (b - a) * step / steps) << shift;
        }
        return color;
    }

    /** A blend from the first colour at the left to the second at the right. */
    public final void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to) {
        if (h <= 0)
            return;
        for (int i = 0; i < w; i++) {
            // Dividing by w - 1 makes the last column exactly the second colour; a fill one column
            // wide uses the first colour.
            g.setColor(blend(from, to, i, w > 1 ? w - 1 : 1));
            g.fillRect(x + i, y, 1, h);
        }
    }

    /** A blend from the first colour at the top to the second at the bottom. */
    public final void fillShaded(Graphics g, int x, int y, int w, int h, int from, int to) {
        if (w <= 0)
            return;
        for (int i = 0; i < h; i++) {
            // Same as fillGradient, but by rows.
            g.setColor(blend(from, to, i, h > 1 ? h - 1 : 1));
            g.fillRect(x, y + i, w, 1);
        }
    }

    public static void fillBlock(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // ---- texts: a count, an offset a text, then the texts as UTF

    public final void setTextBank(byte[] bankData) {
        textBank = bankData;
    }

    public final String getText(int id) {
        // Layout: a count, one unsigned offset per text measured from the end of that table, then
        // each text as a length-prefixed UTF string. An id outside the count, or no bank set,
        // gives an empty string.
        if (textBank == null || id < 0 || id >= readShort(textBank, 0))
            return "";
        // With 3 texts the table ends at 2 + 6 = 8, so text 1 starts at 8 plus the offset read at
        // byte 4.
        int at = 2 + 2 * readShort(textBank, 0) + (readShort(textBank, 2 + 2 * id) & 0xFFFF);
        try {
            return new DataInputStream(new ByteArrayInputStream(textBank, at, textBank.length - at)).readUTF();
        } catch (IOException e) {
            // A malformed string also gives an empty one.
            return "";
        }
    }

    public static String formatLabel(String text) {
        return text.toUpperCase();
    }

    // ---- sprite fonts: frame i is the character 32 + i, its reference point on the baseline

    public final void selectFont(SpriteFrame[] frames) {
        font = frames;
    }

    public final int fontHeight() {
        // Measured on frame 0; selectFont must have been called first.
        return font[0].height;
    }

    private SpriteFrame glyph(char c) {
        int i = c - 32;
        // Characters below space or past the end of the font draw as '?' (frame 31).
        return font[i >= 0 && i < font.length ? i : '?' - 32];
    }

    public final int charWidth(char c) {
        return glyph(c).width;
    }

    public final int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++)
            width += charWidth(text.charAt(i));
        return width;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        // Horizontal anchors shift the start left by the whole width or by half of it; LEFT needs
        // no shift.
        if ((anchor & Graphics.RIGHT) != 0)
            x -= stringWidth(text);
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(text) >> 1;
        // Glyphs hang from the baseline, so frame 0's refY is the ascent. With height 10 and refY
        // 8, TOP moves y down 8, BOTTOM moves it up 2 and VCENTER moves it down 3; BASELINE leaves
        // y alone.
        int ascent = font[0].refY;
        if ((anchor & Graphics.TOP) != 0)
            y += ascent;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= fontHeight() - ascent;
        else if ((anchor & Graphics.VCENTER) != 0)
            y += ascent - (fontHeight() >> 1);
        for (int i = 0; i < text.length(); i++) {
            SpriteFrame frame = glyph(text.charAt(i));
            // Each glyph is placed by its own reference point, and the pen then advances by the
            // glyph's width.
            frame.draw(g, x, y, 0);
            x += frame.width;
        }
    }

    public final void drawBuffer(Graphics g, StringBuffer text, int x, int y, int anchor) {
        drawString(g, text.toString(), x, y, anchor);
    }
}
