import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The game as the phone runs it: GameMIDlet starts GameCanvas's loop, and keys go in through
 * keyPressed and keyReleased.
 */
public class GameTest
{
    private GameMIDlet midlet;
    private GameCanvas canvas;

    @Before
    public void start() throws Exception
    {
        Phone.boot();
        try
        {
            RecordStore.deleteRecordStore("GFIDev_Reflex_save");
        }
        catch (Exception e)
        {
            // no save yet
        }
        launch();
    }

    /* A new GameMIDlet: the two logos are read, then the menu waits */
    private void launch() throws Exception
    {
        midlet = new GameMIDlet();
        midlet.startApp();
        canvas = (GameCanvas) field(GameMIDlet.class, "canvas").get(midlet);
        waitFor(14);
        assertNotNull(GameCanvas.logoImages[0]);
        assertNotNull(GameCanvas.logoImages[1]);
        waitFor(3);
        key('1'); // the first key only wakes the menu
    }

    private static Field field(Class cls, String name) throws Exception
    {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @After
    public void quit() throws Exception
    {
        midlet.quit();
        canvas.gameThread.join(5000);
    }

    private void waitFor(int state) throws Exception
    {
        for (int i = 0; i < 600 && GameCanvas.nextState != state; i++)
            Thread.sleep(25);
        assertEquals(state, GameCanvas.nextState);
    }

    private void key(int code) throws Exception
    {
        canvas.keyPressed(code);
        Thread.sleep(200);
        canvas.keyReleased(code);
        Thread.sleep(100);
    }

    private int selection() throws Exception
    {
        return field(GameCanvas.class, "menuSelection").getInt(null);
    }

    /* Main menu: 8 moves the frame down to the item, 5 takes it */
    private void choose(int item) throws Exception
    {
        for (int i = 0; i < 6 && selection() != item; i++)
            key('8');
        key('5');
    }

    /* New game: through the intro and the loading into level 1 */
    private void newGame() throws Exception
    {
        choose(0);
        waitFor(10);
        key('5');
        waitFor(2);
    }

    @Test
    public void startsAtTheMenuWhichWrapsAndExitEndsTheProgram() throws Exception
    {
        assertEquals(0, selection()); // no save: the frame starts on New game
        key('2');
        assertEquals(5, selection());
        key('8');
        assertEquals(0, selection());
        choose(5);
        canvas.gameThread.join(3000);
        assertFalse(canvas.gameThread.isAlive());
    }

    @Test
    public void continueNeedsASaveAndLoadsTheSavedLevel() throws Exception
    {
        choose(1); // no save: nothing happens
        Thread.sleep(300);
        assertEquals(3, GameCanvas.nextState);

        newGame();
        assertEquals(1, GameCanvas.level);
        PlayerUnit.resourceCounts[2] = 9; // notes taken on level 1 count only once saved
        GameCanvas.loadMode = 2; // the exit (29) was reached
        GameCanvas.nextState = 15;
        waitFor(2);
        assertEquals(2, GameCanvas.level);

        key('*'); // game menu, then To main menu
        waitFor(5);
        key('8');
        key('5');
        waitFor(3);
        key('1');
        assertEquals(1, selection());
        PlayerUnit.resourceCounts[2] = 0;
        choose(1);
        waitFor(2);
        assertEquals(2, GameCanvas.level);
        assertEquals(9, PlayerUnit.resourceCounts[2]);
        assertNotNull(PlayerUnit.instance);
    }

    @Test
    public void theSaveOutlivesTheProgram() throws Exception
    {
        newGame(); // entering level 1 writes the save
        quit();
        GameCanvas.level = 0; // as in a new program
        launch();
        assertEquals(1, selection()); // the frame starts on Continue
        key('5');
        waitFor(2);
        assertEquals(1, GameCanvas.level);
    }

    @Test
    public void creditsOpenAndFiveClosesThem() throws Exception
    {
        choose(4); // Авторы
        assertEquals(4, field(GameCanvas.class, "screenState").getInt(null));
        key('5');
        assertEquals(0, field(GameCanvas.class, "screenState").getInt(null));
        assertEquals(3, GameCanvas.nextState);
        assertEquals(4, selection());
    }

    @Test
    public void hashChoosesTheNextWeaponAndZeroUsesIt() throws Exception
    {
        newGame();
        PlayerUnit.ammo[1] = 3; // disks of the second kind were picked up
        key('#');
        waitFor(20);
        key('6');
        assertEquals(1, PlayerUnit.selectedWeapon);
        key('5');
        waitFor(2);
        key('0');
        assertEquals(2, PlayerUnit.ammo[1]);
        assertEquals(2, PlayerUnit.ammo[0]);
    }

    @Test
    public void deathAsksToReplayFromTheSave() throws Exception
    {
        newGame();
        key('*'); // game menu: Continue goes back to play
        waitFor(5);
        key('5');
        waitFor(2);

        PlayerUnit first = PlayerUnit.instance;
        first.invulnerableTimer = -1;
        first.takeDamage(100);
        waitFor(8);
        key('5'); // Yes
        waitFor(2);
        assertNotSame(first, PlayerUnit.instance);
        assertEquals(100, PlayerUnit.instance.health);
        assertEquals(1, GameCanvas.level);

        PlayerUnit.instance.invulnerableTimer = -1;
        PlayerUnit.instance.takeDamage(100);
        waitFor(8);
        key('6'); // No
        key('5');
        waitFor(3);
    }

    @Test
    public void afterLevelTwelveTheEndingReturnsToTheMenu() throws Exception
    {
        newGame();
        GameCanvas.level = 12;
        GameCanvas.loadMode = 2; // the boss's drop (32) was taken
        GameCanvas.nextState = 15;
        waitFor(18);
        Thread.sleep(2500); // keys count only after 32 ticks
        key('5');
        waitFor(3);
    }
}
