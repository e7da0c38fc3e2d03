import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data under /res, read by the game's own loading code.
 */
public class ResourcesTest
{
    static GameCanvas canvas;

    @BeforeClass
    public static void load() throws Exception
    {
        Phone.boot();
        java.util.Arrays.fill(GameCanvas.menuImages, null); // loadAssets(3) fills empty slots only
        canvas = new GameCanvas(null); // both fonts
        int[] groups = { 1, 3, 6, 7, 10, 11, 12 }; // the sounds: SoundTest
        for (int i = 0; i < groups.length; i++)
            call("loadAssets", groups[i]);
    }

    static void call(String method, int arg) throws Exception
    {
        Method m = GameCanvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, arg);
    }

    static Object field(Class cls, String name) throws Exception
    {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void loadLevel(int level) throws Exception
    {
        GameCanvas.level = level;
        PlayerUnit.instance = null;
        Field reload = GameCanvas.class.getDeclaredField("reloadMap");
        reload.setAccessible(true);
        reload.setBoolean(null, true);
        call("loadMap", level);
    }

    /* Every image slot is filled, and every sequence of every animation names one of its images */
    @Test
    public void everyPackLoadsWhole() throws Exception
    {
        Image[][] all = { GameCanvas.logoImages, GameCanvas.menuImages, GameCanvas.uiImages, Pickup.images };
        for (int i = 0; i < all.length; i++)
            for (int j = 0; j < all[i].length; j++)
                assertNotNull(i + "/" + j, all[i][j]);
        assertEquals(240, GameCanvas.menuImages[0].getWidth());
        assertEquals(320, GameCanvas.menuImages[0].getHeight());
        assertEquals(20, GameCanvas.menuImages[2].getHeight());

        checkSequences(PlayerUnit.stateHolder, 12, 12);
        checkSequences(PlayerUnit.stateHolder.hitFrames, 12, 12);
        checkSequences((Animation) field(GameCanvas.class, "effects"), 9, 9);
        for (int i = 0; i < Enemy.animations.length; i++)
        {
            checkSequences(Enemy.animations[i], 8, Enemy.animationLengths[i]);
            checkSequences(Enemy.animations[i].hitFrames, 8, Enemy.animationLengths[i]);
        }
        // four MIDI tracks, then the pack ends
        ResourceLoader.open("/res/sound.pak", (byte) 89, getClass());
        for (int i = 0; i < 4; i++)
            assertEquals("MThd", new String(ResourceLoader.readNext(), 0, 4, "ISO-8859-1"));
        assertNull(ResourceLoader.readNext());
        ResourceLoader.close();
    }

    static void checkSequences(Animation a, int sequences, int images)
    {
        assertTrue(a.frameTable.length >= sequences);
        for (int s = 0; s < sequences; s++)
        {
            assertTrue(a.frameTable[s].length >= 2);
            for (int k = 0; k < a.frameTable[s].length; k += 2)
            {
                assertTrue(a.frameTable[s][k] < images);
                assertTrue(a.frameTable[s][k + 1] >= 1 && a.frameTable[s][k + 1] <= 4);
            }
        }
    }

    /* Each level: a player, an exit (or a boss, whose drop ends level 12) and a ladder on the
     * ground; over the twelve, every enemy and pickup code */
    @Test
    public void everyLevelLoadsPlayable() throws Exception
    {
        long seen = 0;
        for (int level = 1; level <= 12; level++)
        {
            GameCanvas.castle = null;
            loadLevel(level);
            String at = "level " + level;
            assertNotNull(at, PlayerUnit.instance);
            assertTrue(at, GameCanvas.mapCols >= 15 && GameCanvas.mapRows >= 20);
            assertEquals(at, level % 4 == 0, GameCanvas.castle != null);

            Sprite[] sprites = (Sprite[]) field(World.class, "sprites");
            int exits = 0;
            for (int i = 0; i < ((Integer) field(World.class, "spriteCount")).intValue(); i++)
            {
                seen |= 1L << sprites[i].spriteType;
                if (sprites[i].spriteType == 29)
                    exits++;
            }
            for (int i = 0; i < World.actorCount; i++)
                seen |= 1L << World.actors[i].spriteType;
            assertEquals(at, level == 12 ? 0 : 1, exits);

            int ladder = GameCanvas.levelWidthBase[level / 5], feet = 0;
            for (int r = 0; r + 1 < GameCanvas.mapRows; r++)
                for (int c = 0; c < GameCanvas.mapCols; c++)
                    if (World.tiles[r][c] == ladder && World.isSolid(World.columnX(c) + 800, World.rowY(r + 1)))
                        feet++;
            assertTrue(at, feet > 0);
        }
        assertEquals(Long.toBinaryString((1L << 28) - 2 | 1L << 29), Long.toBinaryString(seen)); // 1-27, 29
    }

    /* 2 at the ladder's foot: the player climbs and stands on the ledge above it */
    @Test
    public void ladderLeadsOntoItsLedge() throws Exception
    {
        loadLevel(5);
        for (int i = World.actorCount - 1; i >= 0; i--)
            if (World.actors[i] instanceof Enemy)
                World.remove(World.actors[i]);
        PlayerUnit p = PlayerUnit.instance;
        p.posX = World.columnX(10) + 800;
        for (int i = 0; i < 60; i++)
        {
            GameCanvas.left = GameCanvas.left || i == 5; // the climb keeps it down; the top lets go
            World.centerOn(p.posX, p.posY);
            World.update();
        }
        assertEquals(0, p.state);
        assertEquals(World.rowY(14), p.posY + p.heightOffset);
        assertEquals(10, World.columnAt(p.posX));
    }

    @Test
    public void missingPackOrRecordGivesNull()
    {
        assertNull(ResourceLoader.loadBytes(0, "/res/none.pak", (byte) 89, getClass()));
        assertNull(ResourceLoader.loadBytes(2, "/res/logo.pak", (byte) 89, getClass()));
        assertNotNull(ResourceLoader.loadBytes(1, "/res/logo.pak", (byte) 89, getClass()));
    }
}
