import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Music on MMAPI: one MIDI player per track, one track playing at a time. Where the phone has no
 * audio device or MMAPI fails, each call prints a line at most and the game goes on silent.
 */
public final class SoundManager
{
    /* Плееры дорожек; null, если дорожка не загружена */
    Player[] players;

    /* Текущая дорожка: последняя, которую просили запустить */
    public int trackIndex = 0;

    /* Звук выключен: дорожки не запускаются */
    private boolean paused;

    public SoundManager(int n)
    {
        players = new Player[n];
    }

    /* Создаёт плеер дорожки i из байтов MIDI-файла */
    public void loadSound(int i, byte[] data)
    {
        try
        {
            players[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            players[i].realize();
            players[i].prefetch();
        }
        catch (Exception e)
        {
            players[i] = null;
            System.out.println("loadSound " + i + ": " + e);
        }
    }

    /* n повторов, -1 без конца */
    public void setLoops(int i, int n)
    {
        try
        {
            if (player(i) != null)
                players[i].setLoopCount(n);
        }
        catch (Exception e)
        {
            System.out.println("setLoops " + i + ": " + e);
        }
    }

    /* Громкость 0..100 */
    public void setVolume(int i, int v)
    {
        try
        {
            if (player(i) != null)
            {
                VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
                if (control != null)
                    control.setLevel(v);
            }
        }
        catch (Exception e)
        {
            System.out.println("setVolume " + i + ": " + e);
        }
    }

    /**
     * Makes i the current track, stopping the one before it, and starts it unless the sound is
     * paused (then resume() and another startTrack start it).
     */
    public void startTrack(int i)
    {
        if (trackIndex != i)
            stopTrack(trackIndex);
        trackIndex = i;
        if (paused)
            return;
        try
        {
            if (player(i) != null)
                players[i].start();
        }
        catch (Exception e)
        {
            System.out.println("startTrack " + i + ": " + e);
        }
    }

    /* Останавливает дорожку i и перематывает её в начало */
    public void stopTrack(int i)
    {
        try
        {
            if (player(i) != null)
            {
                players[i].stop();
                players[i].setMediaTime(0);
            }
        }
        catch (Exception e)
        {
            System.out.println("stopTrack " + i + ": " + e);
        }
    }

    /* Выключает звук: текущая дорожка останавливается на месте */
    public void pause()
    {
        paused = true;
        try
        {
            if (player(trackIndex) != null)
                players[trackIndex].stop();
        }
        catch (Exception e)
        {
            System.out.println("pause: " + e);
        }
    }

    /* Включает звук; дорожку запускает следующий startTrack */
    public void resume()
    {
        paused = false;
    }

    /* Короткий тон звука действия id; дорожку и trackIndex не трогает, при выключенном звуке молчит */
    public void playEffect(int id)
    {
        if (paused)
            return;
        try
        {
            Manager.playTone(ToneControl.C4 + 12 * id, 80, 70);
        }
        catch (Exception e)
        {
            System.out.println("playEffect " + id + ": " + e);
        }
    }

    /* Закрывает все плееры при выходе */
    public void release()
    {
        for (int i = 0; i < players.length; i++)
        {
            try
            {
                if (players[i] != null)
                    players[i].close();
            }
            catch (Exception e)
            {
                System.out.println("release " + i + ": " + e);
            }
            players[i] = null;
        }
    }

    /* Плеер дорожки i или null, если такой дорожки нет */
    private Player player(int i)
    {
        return i >= 0 && i < players.length ? players[i] : null;
    }
}
