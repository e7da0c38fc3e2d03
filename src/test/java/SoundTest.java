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
}
