import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest
{
    static GameCanvas canvas;

    /* The game as GameMIDlet builds it (fonts from /res/font.pak), its loop running from state */
    static GameCanvas start(int state)
    {
        Phone.boot();
        canvas = new GameCanvas(null);
        for (int i = 0; i < GameCanvas.menuImages.length; i++)
            GameCanvas.menuImages[i] = Image.createImage(180, 20);
        GameCanvas.nextState = state;
        canvas.gameThread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    canvas.run();
                }
                catch (NullPointerException e)
                {
                    // no MIDlet to notify at the end
                }
            }
        });
        canvas.gameThread.start();
        return canvas;
    }

    static void stop() throws Exception
    {
        Thread t = canvas.gameThread;
        canvas.stopRequested = true;
        t.join(5000);
    }

    /* Waits until n more menu ticks have run completely */
    static void ticks(int n) throws Exception
    {
        int end = GameCanvas.animFrame + n + 1;
        for (int i = 0; i < 1000 && GameCanvas.animFrame < end; i++)
            Thread.sleep(10);
    }

    static void press(int key) throws Exception
    {
        canvas.keyPressed(key);
        ticks(2);
        canvas.keyReleased(key);
    }

    /* Moves the main menu's frame down (8) to the item, then takes it (5) */
    static void choose(int item) throws Exception
    {
        press('1'); // the first key only wakes the menu
        Field f = GameCanvas.class.getDeclaredField("menuSelection");
        f.setAccessible(true);
        for (int i = 0; i < 6 && f.getInt(null) != item; i++)
            press('8');
        assertEquals(item, f.getInt(null));
        press('5');
    }

    /* Whether the help panel shows text (light pixels) in rows y0..y1-1 of its 178 px viewport */
    static boolean lit(int offset, int y0, int y1)
    {
        Image img = Image.createImage(240, 320);
        canvas.scrollOffset = offset;
        canvas.paint(img.getGraphics());
        int[] row = new int[178];
        for (int y = y0; y < y1; y++)
        {
            img.getRGB(row, 0, 178, 31, y, 178, 1);
            for (int x = 0; x < 178; x++)
                if ((row[x] >> 8 & 0xff) > 0x80)
                    return true;
        }
        return false;
    }

    @Test
    public void helpScrollStopsWithLastLineAtViewportBottom() throws Exception
    {
        start(3);
        int limit;
        try
        {
            choose(3); // Справка
            limit = GameCanvas.scrollLimit;
            // 8 held scrolls 2 px a tick and stops at the limit
            canvas.scrollOffset = limit - 6;
            canvas.keyPressed('8');
            ticks(6);
            canvas.keyReleased('8');
            assertTrue(canvas.scrollOffset >= limit && canvas.scrollOffset <= limit + 1);
        }
        finally
        {
            stop();
        }
        int lh = Renderer.getLineHeight();
        assertTrue(limit > lh);

        // viewport: y 47..272; at the limit the last line fills its bottom line, a line later
        // that line is empty, and nothing is drawn below the viewport
        assertTrue(lit(limit, 273 - lh, 273));
        assertFalse(lit(limit + lh, 273 - lh, 273));
        assertFalse(lit(0, 273, 286));
        assertTrue(lit(0, 47, 47 + lh));
    }

    @Test
    public void wrapsAtSpacesAndNewlines()
    {
        Phone.boot();
        // glyph 0 'x' advances 5 px, glyph 1 ' ' 3 px: "xx xx" is 23 px
        Renderer.loadFont("x ".getBytes(), new short[] { 0, 0, 4, 6, 0, 0, 0, 0 }, new byte[] { 5, 3 },
                          Image.createImage(4, 6), 1);
        Renderer.setFont(1);
        assertEquals(8, Renderer.getLineHeight());
        assertEquals(1, Renderer.measureHeight("xx xx", 23));
        assertEquals(2, Renderer.measureHeight("xx xx xx", 23)); // at the space, not in a word
        assertEquals(2, Renderer.measureHeight("xx xx", 22));
        assertEquals(3, Renderer.measureHeight("xx\n\nxx", 100)); // a blank line stays
        assertEquals(3, Renderer.measureHeight("xxxxxx", 10)); // a word wider than the line is cut
        assertEquals(1, Renderer.measureHeight("x?x", 13)); // unknown: a space's advance
        assertEquals(2, Renderer.measureHeight("x?x", 12));
    }
}
