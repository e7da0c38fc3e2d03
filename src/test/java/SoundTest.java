import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
    /* One bit per track whose player is started */
    static int started()
    {
        int bits = 0;
        for (int i = 0; i < 4; i++)
            if (GameCanvas.sound.players[i].getState() == Player.STARTED)
                bits |= 1 << i;
        return bits;
    }

    @Test
    public void soundItemSilencesAndRestartsMusic() throws Exception
    {
        TextTest.start(19); // the sounds load, then the menu starts musicTrack
        try
        {
            TextTest.ticks(1);
            int track = GameCanvas.musicTrack;
            assertEquals(1 << track, started());

            TextTest.choose(2); // sound off
            assertEquals(0, started());
            GameCanvas.sound.startTrack((track + 1) % 4); // as a level start would
            assertEquals(0, started());

            TextTest.choose(2); // sound on: the menu's track plays again
            assertEquals(1 << track, started());
            assertEquals(track, GameCanvas.sound.trackIndex);
        }
        finally
        {
            TextTest.stop();
        }
    }

    @Test
    public void withoutTracksEveryCallIsQuiet()
    {
        SoundManager sound = new SoundManager(4);
        sound.loadSound(0, null);
        sound.setLoops(0, -1);
        sound.setVolume(0, 70);
        sound.startTrack(1);
        sound.pause();
        sound.resume();
        sound.stopTrack(9);
        sound.release();
        assertEquals(1, sound.trackIndex);
    }
}
