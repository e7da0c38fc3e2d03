import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data under /res, read by the game's own loading code, and the twelve levels played.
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

    static Field field(Class cls, String name) throws Exception
    {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void loadLevel(int level) throws Exception
    {
        GameCanvas.level = level;
        GameCanvas.boss = null;
        PlayerUnit.instance = null;
        field(GameCanvas.class, "reloadMap").setBoolean(null, true);
        call("loadMap", level);
    }

    static boolean solid(int col, int row)
    {
        return World.isSolid(World.columnX(col) + 800, World.rowY(row) + 800);
    }

    /* Every image slot is filled; every sequence of every animation names one of its images */
    @Test
    public void everyPackLoadsWhole() throws Exception
    {
        Image[][] all = { GameCanvas.logoImages, GameCanvas.menuImages, GameCanvas.uiImages, Pickup.images };
        for (int i = 0; i < all.length; i++)
            for (int j = 0; j < all[i].length; j++)
                assertNotNull(i + "/" + j, all[i][j]);
        Image menu = GameCanvas.menuImages[0];
        assertTrue(menu.getWidth() == 240 && menu.getHeight() == 320 && GameCanvas.menuImages[2].getHeight() == 20);
        checkSequences(PlayerUnit.heroAnimation, 12, 12);
        checkSequences(PlayerUnit.heroAnimation.hitFrames, 12, 12);
        checkSequences((Animation) field(GameCanvas.class, "effects").get(null), 9, 9);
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
            int[] f = a.frameTable[s];
            assertTrue(f.length >= 2);
            for (int k = 0; k < f.length; k += 2)
                assertTrue(f[k] < images && f[k + 1] >= 1 && f[k + 1] <= 4);
        }
    }

    /* Each level: the floor above the HUD, bosses on 4, 8, 12, an exit but on 12, room for every
     * actor but the door and the slab, a ladder on the ground under one solid cell with 4 free
     * over it; all object codes */
    @Test
    public void everyLevelKeepsTheRules() throws Exception
    {
        long seen = 0;
        for (int level = 1; level <= 12; level++)
        {
            loadLevel(level);
            String at = "level " + level;
            int rows = GameCanvas.mapRows, ladder = GameCanvas.ladderTiles[level / 5], ladders = 0, exits = 0;
            PlayerUnit p = PlayerUnit.instance;
            assertTrue(at, GameCanvas.mapCols >= 15 && rows >= 20 && p.posY + p.heightOffset <= rows * 1600 - 6000);
            assertEquals(at, level % 4 == 0, GameCanvas.boss != null);
            Sprite[] sprites = (Sprite[]) field(World.class, "sprites").get(null);
            for (int i = 0; i < field(World.class, "spriteCount").getInt(null); i++)
            {
                seen |= 1L << sprites[i].spriteType;
                exits += sprites[i].spriteType == 29 ? 1 : 0;
            }
            assertEquals(at, level == 12 ? 0 : 1, exits);
            for (int i = 0; i < World.actorCount; i++)
            {
                Actor a = World.actors[i];
                int w = a.getOffsetX(), h = a.heightOffset;
                seen |= 1L << a.spriteType; // the door meets its wall, the slab the tile 1 that wakes it
                assertTrue(at + " " + a.spriteType, a.spriteType == 6 || a.spriteType == 7 || World.isFree(a, a.posX - w, a.posY - h, a.posX + w, a.posY + h));
            }
            for (int r = 5; r + 1 < rows; r++)
                for (int c = 0; c < GameCanvas.mapCols; c++)
                    if (World.tiles[r][c] == ladder)
                    {
                        ladders++;
                        assertTrue(at, (World.tiles[r + 1][c] == ladder || solid(c, r + 1)) && (World.tiles[r - 1][c] == ladder
                                || solid(c, r - 1) && !solid(c, r - 2) && !solid(c, r - 3) && !solid(c, r - 4) && !solid(c, r - 5)));
                    }
            assertTrue(at, ladders > 0);
        }
        assertEquals(Long.toBinaryString((1L << 28) - 2 | 1L << 29), Long.toBinaryString(seen)); // 1-27, 29
    }

    /* Holding 6, with 2 at a ladder's foot or a wall and 5 on the lever, the unhurt heroine ends
     * each level (its enemies but the door beaten); level 3's door holds her until then */
    @Test
    public void everyLevelIsPlayedToItsEnd() throws Exception
    {
        assertFalse(walk(3, false));
        assertTrue(PlayerUnit.instance.posX < World.findActor(0, 0, 6).posX);
        for (int level = 1; level <= 12; level++)
            assertTrue("level " + level, walk(level, true));
    }

    /* Level 6's slab (type 7) wakes as she comes near; then weapon 7's homing shot ends it */
    @Test
    public void slabWakesAndFallsToAHomingShot() throws Exception
    {
        loadLevel(6);
        Actor slab = World.findActor(0, 0, 7);
        GameCanvas.right = true;
        for (int i = 0; i < 200 && slab.checkFlag(16384); i++)
            frame();
        GameCanvas.right = false;
        assertFalse(slab.checkFlag(16384));
        PlayerUnit.selectedWeapon = 7;
        PlayerUnit.ammo[7] = 1;
        PlayerUnit.resourceCounts[2] = 6;
        GameCanvas.zeroKey = true;
        for (int i = 0; i < 100 && World.contains(slab); i++)
            frame();
        assertFalse(World.contains(slab));
        assertEquals(0, PlayerUnit.resourceCounts[2]);
    }

    /* Off level 9's tower she falls 16 rows to the floor, and the landing hurts */
    @Test
    public void levelNineDropHurts() throws Exception
    {
        loadLevel(9);
        PlayerUnit p = PlayerUnit.instance;
        p.setPosition(World.columnX(18) + 800, World.rowY(5) - p.heightOffset);
        frame();
        assertTrue(p.isPhaseDone(3)); // she stands on the tower
        GameCanvas.right = true;
        for (int i = 0; i < 100 && p.posY + p.heightOffset < World.rowY(21); i++)
            frame();
        frame(); // the landing
        GameCanvas.right = false;
        assertTrue(p.health < 100);
    }

    static void frame()
    {
        PlayerUnit p = PlayerUnit.instance;
        World.centerOn(p.posX, p.posY);
        World.update();
    }

    static boolean walk(int level, boolean lever) throws Exception
    {
        loadLevel(level);
        for (int i = World.actorCount - 1; i >= 0; i--)
            if (World.actors[i] instanceof Enemy && World.actors[i].spriteType != 6)
                ((Enemy) World.actors[i]).takeDamage(10000);
        GameCanvas.nextState = 2;
        for (int i = 0; i < 1000 && GameCanvas.nextState == 2; i++)
        {
            PlayerUnit p = PlayerUnit.instance;
            int feet = World.probe(p.posX, p.posY + p.heightOffset - 800);
            p.invulnerableTimer = 9;
            p.boostTimer = 0;
            GameCanvas.right = true;
            GameCanvas.up |= p.state < 2 && (feet == GameCanvas.ladderTiles[level / 5] || p.isPhaseDone(2));
            GameCanvas.fire = lever && feet == 32 - 36 && PlayerUnit.resourceCounts[1] > 0; // lever, key
            World.centerOn(p.posX, p.posY);
            World.update();
        }
        GameCanvas.right = GameCanvas.up = GameCanvas.fire = false;
        return GameCanvas.nextState == 15;
    }

    @Test
    public void missingPackOrRecordGivesNull()
    {
        assertNull(ResourceLoader.loadBytes(0, "/res/none.pak", (byte) 89, getClass()));
        assertNull(ResourceLoader.loadBytes(2, "/res/logo.pak", (byte) 89, getClass()));
        assertNotNull(ResourceLoader.loadBytes(1, "/res/logo.pak", (byte) 89, getClass()));
    }
}
