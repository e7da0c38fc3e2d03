/*
 * Each test starts from setUp, which resets the static state that World, GameCanvas and PlayerUnit
 * share between tests. It builds a 20 x 12 map with solid tile 1 on rows 10-11, a one-image hero
 * animation and cleared input flags, and lets the player settle for three frames. Tests then add
 * pickups, enemies or bullets, set GameCanvas's flags as held keys, advance with run, and check
 * health, counts and positions.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * World and Bullet, driven the way the game runs them: World.update each frame, with the
 * player's and enemies' own code deciding. A small level: floor rows 10-11 of 12 x 20 cells,
 * the player standing at column 4 (posX 7200, posY 13000).
 */
public class WorldTest {
    private PlayerUnit player;

    @Before
    public void setUp() {
        Phone.boot();
        // Byte 0 is the sequence count, then each sequence gives its length and an image index and
        // tick count per frame; here there are 12 one-frame sequences showing image 0 for 20
        // ticks, so bytes 1-3 are 1, 0, 20.
        byte[] table = new byte[1 + 12 * 3];
        table[0] = 12;
        for (int i = 0; i < 12; ++i) {
            table[1 + i * 3] = 1;
            table[3 + i * 3] = 20;
        }
        PlayerUnit.heroAnimation = new Animation(table, new byte[1], new byte[1], 1, false);
        GameCanvas.tileWidth = 16;
        GameCanvas.tileHeight = 16;
        GameCanvas.level = 1;
        // Input flags are static and several tests leave fire, right or zeroKey set, so they are
        // cleared here.
        GameCanvas.fire = GameCanvas.up = GameCanvas.down = GameCanvas.right = GameCanvas.zeroKey = false;
        // Cells are 1600 world units square, 100 units per pixel of the 16 px tiles, so the
        // floor's top, row 10, lies at y 16000.
        World.setSize(1600, 1600);
        World.tiles = new byte[12][20];
        for (int c = 0; c < 20; ++c) {
            World.tiles[10][c] = World.tiles[11][c] = 1;
        }
        // Starts at 0 because the mine test expects it to drop to -1.
        PlayerUnit.resourceCounts[0] = 0;
        player = new PlayerUnit(4 * 1600, 9 * 1600 - 200);
        run(3);
        player.cloakTimer = 1000; // enemies stand still
    }

    private void run(int frames) {
        for (int i = 0; i < frames; ++i) {
            World.centerOn(player.posX, player.posY);
            World.update();
        }
    }

    private Enemy enemy(int column, int type) {
        // Puts the enemy at the column's left edge, 200 units above row 9's bottom; the tests use
        // it without calling World.add.
        return new Enemy(column * 1600, 9 * 1600 - 200, type);
    }

    @Test
    public void heartIsTakenAndHealsAtMostTo100() {
        player.health = 70;
        World.add(new Pickup(player.posX, player.posY + 1000, 18));
        run(1);
        // Healing from 70 is capped at 100; the second run shows the heart was used up.
        assertEquals(100, player.health);
        player.health = 10;
        run(1);
        assertEquals(10, player.health); // gone
    }

    @Test
    public void mineGoesOffWhenThePlayerLingersNear() {
        World.add(new Pickup(7 * 1600, 9 * 1600, 15));
        // Thirty frames near the mine leave her unhurt; the thirty-first sets it off for 30
        // damage.
        run(30);
        assertEquals(100, player.health);
        run(1);
        assertEquals(70, player.health);
        assertEquals(-1, PlayerUnit.resourceCounts[0]);
    }

    @Test
    public void swordKillsBossWhichDropsItsPickups() {
        Enemy boss = enemy(6, 2);
        boss.health = 30;
        boss.state = 9; // a state its AI leaves alone
        GameCanvas.fire = true;
        run(8);
        assertFalse(World.contains(boss));
        assertEquals(0, World.enemyCount);
        // the key it dropped lies where it stood
        player.posX = boss.posX;
        run(1);
        assertEquals(1, PlayerUnit.resourceCounts[1]);
    }

    @Test
    public void bossClosingInRollsItsOwnAttackOdds() {
        for (int i = 0; i < Enemy.animations.length; ++i) {
            Enemy.animations[i] = ActorTest.anim(8);
        }
        Enemy boss = enemy(16, 4);
        int attacks = 0;
        // Each trial restores the same static and boss state, so only the random roll differs; at
        // 15 in 100 about 6 of 40 trials attack, and the bound of 20 leaves room for chance.
        for (int i = 0; i < 40; ++i) {
            Enemy.turnChance = 15; // as a patrolling minion leaves it
            boss.posX = 16 * 1600 + 800;
            boss.aiMode = 5;
            boss.state = 1;
            boss.subState = 14;
            Enemy.frameCounter = 0;
            run(1);
            if (boss.state == 3) {
                ++attacks;
            }
        }
        // about 15 in 100 rolls win, not nearly all of them
        assertTrue(attacks < 20);
    }

    @Test
    public void slowZoneHoldsTheWalkBack() {
        World.add(new Pickup(4 * 1600, 9 * 1600, 16));
        GameCanvas.right = true;
        run(4);
        // With right held, each of the 4 frames moves her 80 units inside the slow zone: 7200 +
        // 320.
        assertEquals(7200 + 4 * 80, player.posX);
    }

    @Test
    public void leverOpensTheDoorForAKey() {
        for (int i = 0; i < Enemy.animations.length; ++i) {
            Enemy.animations[i] = ActorTest.anim(8);
        }
        Enemy door = new Enemy(7 * 1600, 9 * 1600, 6);
        World.add(new Pickup(6 * 1600, 9 * 1600, 17));
        GameCanvas.right = true;
        run(15);
        assertEquals(11000, player.posX); // the shut door stops her at the lever
        GameCanvas.right = false;
        // With fire held at the lever the key is spent, after which the door lets her pass.
        PlayerUnit.resourceCounts[1] = 1;
        GameCanvas.fire = true;
        run(10);
        assertEquals(0, PlayerUnit.resourceCounts[1]);
        GameCanvas.right = true;
        run(20);
        assertTrue(player.posX > door.posX);
    }

    @Test
    public void chargerHurtsAndThrowsThePlayerOnContact() {
        enemy(5, 13);
        run(1);
        // Contact costs 20 of her 100 health even while she is cloaked, and pushes her up from
        // posY 13000.
        assertEquals(80, player.health);
        assertTrue(player.posY < 13000);
    }

    @Test
    public void homingShotTurnsThroughTheFloorToItsTarget() {
        Enemy walker = enemy(1, 8);
        // The shot starts right and down, away from the walker at column 1; only its target turns
        // it back, and the hit takes 50 health.
        Bullet shot = Bullet.spawn(player.posX, player.posY + 2000, 1, 1, 1000, (short) 700, (short) 700, false, (byte) 1, (byte) 41);
        shot.target = walker;
        run(20);
        assertEquals(50, walker.health);
    }

    @Test
    public void enemyShotHurtsPlayerAndEnds() {
        Bullet.spawn(player.posX + 3000, player.posY + 1000, -1, 0, 500, (short) 200, (short) 200, false, (byte) 8, (byte) 35);
        run(8);
        assertEquals(90, player.health);
        assertEquals(0, Bullet.count);
    }

    @Test
    public void reflectedShotSparesPlayerAndHurtsEnemies() {
        Enemy walker = enemy(12, 8);
        Bullet shot = Bullet.spawn(player.posX + 1800, player.posY - 1500, -1, 0, 10, (short) 200, (short) 200, false, (byte) 8, (byte) 35);
        GameCanvas.fire = true;
        run(6);
        // The sword swing turns the shot, which then reads homing 1; it passes the player
        // harmlessly and takes 40 from the walker before it ends.
        assertEquals(1, shot.homing);
        shot.setPosition(player.posX, player.posY + 1000);
        run(1);
        assertEquals(100, player.health);
        shot.setPosition(walker.posX, walker.posY + 1000);
        run(1);
        assertEquals(60, walker.health);
        assertEquals(0, Bullet.count);
    }

    @Test
    public void diskFliesAndHurtsButAWallStopsIt() {
        Enemy walker = enemy(9, 8);
        PlayerUnit.ammo[0] = 2;
        GameCanvas.zeroKey = true;
        run(12);
        assertEquals(60, walker.health);
        // This wall stands between the player at column 4 and the walker at column 9, so the
        // second disk ends without a hit.
        for (int r = 5; r < 10; ++r) {
            World.tiles[r][7] = 1;
        }
        GameCanvas.zeroKey = true;
        run(30);
        assertEquals(0, PlayerUnit.ammo[0]);
        assertEquals(60, walker.health);
        assertEquals(0, Bullet.count);
    }

    @Test
    public void moveOutRefusesWhenWalledIn() {
        for (int r = 5; r < 10; ++r) {
            for (int c = 2; c < 7; ++c) {
                World.tiles[r][c] = 1;
            }
        }
        assertFalse(World.moveOut(player));
        assertEquals(13000, player.posY);
    }

    @Test
    public void minionInAWallIsRefused() {
        Enemy inWall = new Enemy(5 * 1600, 11 * 1600, 8);
        // Row 11 is floor, so this enemy sits inside solid cells; the refused one is not counted,
        // and the count after one accepted minion is 1.
        assertFalse(World.tryAdd(inWall));
        World.remove(inWall);
        assertTrue(World.tryAdd(enemy(5, 8)));
        assertEquals(1, World.enemyCount);
    }
}
