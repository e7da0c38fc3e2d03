/*
 * Drives PlayerUnit and Enemy through World.update on tiny tile maps built from strings. Each test
 * calls level(), which resets the static World and GameCanvas state, installs stub animations and
 * lets the player settle for three frames. It then sets GameCanvas key flags and checks positions,
 * facing, state and health. The key flags are static, so keys() clears them before each test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/* Player and enemy moves through World.update on small hand-made levels ('#' solid, 'H' ladder). */
public class ActorTest
{
    @Before
    public void keys()
    {
        GameCanvas.left = GameCanvas.right = GameCanvas.up = GameCanvas.down = false;
        GameCanvas.fire = GameCanvas.zeroKey = false;
    }

    /* Every sequence: two frames of two ticks */
    static Animation anim(int seqs)
    {
        // t[0] holds the sequence count and five bytes follow per sequence; positions 0, 2 and 4
        // of each block get 2 and the rest stay zero.
        byte[] t = new byte[1 + seqs * 5];
        t[0] = (byte) seqs;
        for (int s = 0; s < seqs; s++)
        {
            t[1 + s * 5] = 2;
            t[3 + s * 5] = 2;
            t[5 + s * 5] = 2;
        }
        return new Animation(t, new byte[1], new byte[1], 1, false);
    }

    /* The level, and the player standing at (col, row) after landing */
    static PlayerUnit level(int col, int row, String[] rows)
    {
        // Level 1 makes World.isSolid compare tile ids with GameCanvas.ladderTiles[0].
        GameCanvas.level = 1;
        GameCanvas.tileWidth = GameCanvas.tileHeight = 16;
        // setSize also clears the world, so no actor, pickup or hitbox survives from an earlier
        // test.
        World.setSize(1600, 1600);
        byte[][] tiles = new byte[rows.length][rows[0].length()];
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < tiles[0].length; c++)
            {
                char ch = rows[r].charAt(c);
                tiles[r][c] = (byte) (ch == '#' ? 1 : ch == 'H' ? 16 : 0);
            }
        World.tiles = tiles;
        PlayerUnit.heroAnimation = anim(12);
        for (int i = 0; i < Enemy.animations.length; i++)
            Enemy.animations[i] = anim(8);
        // The player starts 200 units above the top of row `row` and falls onto whatever lies
        // below, so she must be placed over a floor.
        PlayerUnit player = new PlayerUnit(col * 1600, row * 1600 - 200);
        run(3);
        return player;
    }

    static void run(int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            // Recentring on the player each frame keeps every actor within viewWidth and
            // viewHeight of her updating.
            World.centerOn(PlayerUnit.instance.posX, PlayerUnit.instance.posY);
            World.update();
        }
    }

    static int feet(Actor a)
    {
        // The box spans posY ± heightOffset, so this is its bottom edge.
        return a.posY + a.heightOffset;
    }

    @Test
    public void walkTurnsFirstThenStopsAtTheWall()
    {
        PlayerUnit p = level(5, 2, new String[] { "........", ".#......", ".#......", "########" });
        // 4800 = 3 * 1600, the top of the solid bottom row.
        assertEquals(4800, feet(p));
        assertEquals(1, p.facing);
        GameCanvas.left = true;
        run(4);
        // the turn plays its four ticks on the spot, then she faces left
        assertEquals(8800, p.posX);
        assertEquals(-1, p.facing);
        run(20);
        // The wall occupies column 1, x 1600 to 3200, and she stops at 3900, 700 past its right
        // edge.
        assertEquals(3200 + 700, p.posX);
        assertTrue(p.isPhaseDone(1));
        assertEquals(4800, feet(p));
    }

    @Test
    public void jumpRisesAndLandsWhereItCanStand()
    {
        PlayerUnit p = level(1, 4, new String[] { "............", "............", "............", "............", "............", "############" });
        GameCanvas.up = true;
        int top = p.posY;
        int frames = 0;
        do
        {
            run(1);
            top = Math.min(top, p.posY);
            frames++;
        }
        while (p.state == 3 && frames < 60);
        // The game clears the up flag itself once the jump starts.
        assertFalse(GameCanvas.up);
        assertEquals(0, p.state);
        assertEquals(8000, feet(p));
        // This fixes the highest point reached: top = 8000 - 3000 - 4620 = 380.
        assertEquals(4620, 8000 - 3000 - top);
        assertEquals(100, p.health);
    }

    @Test
    public void longFallCrouchesAndHurts()
    {
        String[] rows = new String[18];
        for (int r = 0; r < 17; r++)
            rows[r] = "....";
        rows[17] = "####";
        PlayerUnit p = level(1, 0, rows);
        for (int i = 0; i < 40 && !p.isPhaseDone(3); i++)
            run(1);
        run(1);
        // 17 * 1600 = 27200, the top of the last row.
        assertEquals(17 * 1600, feet(p));
        int hurt = p.health;
        assertEquals(6, p.state);
        // walking off a ledge the same drop costs the same: the speed along x plays no part
        rows[1] = "##..";
        p = level(0, 0, rows);
        GameCanvas.right = true;
        for (int i = 0; i < 60 && p.state != 6; i++)
            run(1);
        assertEquals(17 * 1600, feet(p));
        assertEquals(hurt, p.health);
    }

    @Test
    public void ladderClimbsUpAndOffOntoTheCellAbove()
    {
        PlayerUnit p = level(3, 7, new String[] { "........", "........", "...#....", "...H....", "...H....", "...H....",
                "...H....", "...H....", "########" });
        assertEquals(8 * 1600, feet(p));
        GameCanvas.up = true;
        run(1);
        assertEquals(4, p.state);
        assertFalse(p.checkFlag(4));
        run(8);
        assertFalse(GameCanvas.up);
        run(6);
        assertEquals(0, p.state);
        assertTrue(p.checkFlag(516));
        assertEquals(2 * 1600, feet(p));
        // 5600 = 3 * 1600 + 800, the centre of the ladder column.
        assertEquals(5600, p.posX);
    }

    @Test
    public void swordSwingLastsItsSequenceThoughTheIdleEndsAsItStarts()
    {
        PlayerUnit p = level(1, 1, new String[] { "......", "......", "######" });
        // The loop waits, for at most nine frames, until the idle animation is at layer 1 with
        // delay 1, so the swing starts from a known tick.
        for (int i = 0; i < 9 && !(p.layer == 1 && p.delay == 1); i++)
            run(1);
        GameCanvas.fire = true;
        run(1);
        assertEquals(2, p.state);
        run(2);
        Actor sword = p.target;
        assertEquals(p, sword.owner);
        assertEquals(2, p.frameNo);
        run(3);
        assertEquals(2, p.state);
        run(1);
        // its sequence has played: 131072 ends the swing and the hitbox goes
        assertEquals(0, p.state);
        assertNull(sword.owner);
    }

    @Test
    public void enemyPacesAndTurnsAtLedges()
    {
        PlayerUnit p = level(14, 8, new String[] { "................", "................", "................", "..#####.........",
                "................", "................", "................", "................", "................", "################" });
        // The platform in row 3 covers columns 2 to 6, x 3200 to 11200, and the enemy starts above
        // column 4.
        Enemy e = new Enemy(4 * 1600, 2 * 1600 - 200, 8);
        run(2);
        int min = e.posX, max = e.posX;
        for (int i = 0; i < 150; i++)
        {
            run(1);
            min = Math.min(min, e.posX);
            max = Math.max(max, e.posX);
            assertEquals(3 * 1600, feet(e));
        }
        // it walks to either end of the platform (3200 to 11200), turns and never falls off
        assertTrue(min > 3200 && min < 3200 + 1000);
        assertTrue(max < 11200 && max > 11200 - 1000);
        assertEquals(9 * 1600, feet(p));
    }
}
