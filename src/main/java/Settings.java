import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * What this handset is set up for (its keys, sound, timing), and the sound players: one MMAPI player
 * for each tune, made once, started and stopped by id.
 */
final class Settings
{
    /** Soft-key labels carry the key name, e.g. "(Q) Select". */
    static final boolean showKeyLabels = false;
    /** The help names the fire key, the OK key, the digit keys and the arrow keys. */
    static final boolean helpNamesFire = true;
    static final boolean helpNamesOk = true;
    static final boolean helpNamesDigits = true;
    static final boolean helpNamesArrows = true;

    static final boolean soundEnabled = true;
    static final boolean sfxEnabled = true;
    /** Replay tunes on a timer instead of looping the player. */
    static final boolean musicMode = false;
    /** One tune for all music, for handsets short of memory. */
    static final boolean reducedAudio = false;

    /** Strings read from the table when asked for, not all kept at start. */
    static final boolean cacheStrings = false;
    static final boolean skipGc = false;
    /** A frame longer than this (ms) counts as no time, as after a pause. */
    static final boolean limitFrameDelta = true;
    static final long maxFrameDelta = 500L;

    /**
     * Empty until loadSounds runs, so play and stopAll do nothing before then.
     */
    private static Player[] players = new Player[0];
    private static boolean[] effects = new boolean[0];

    private Settings()
    {
    }

    /** Makes the players of the tunes; a null name makes none. Effects play over the music. */
    static void loadSounds(final String[] names, final boolean[] isEffect)
    {
        players = new Player[names.length];
        // Kept as passed; play reads effects[id] for every id below names.length, so isEffect
        // needs at least that length.
        effects = isEffect;

        for (int i = 0; i < names.length; ++i)
        {
            if (names[i] == null)
            {
                continue;
            }

            try
            {
                final InputStream in = Settings.class.getResourceAsStream(names[i]);
                players[i] = Manager.createPlayer(in, "audio/midi");
                // Realized and prefetched up front so a later start has less to do.
                players[i].realize();
                players[i].prefetch();
            }
            catch (final Exception e)
            {
                System.out.println("no sound " + names[i] + ": " + e);

                // A player made before the failure is closed to free it; the slot stays null and
                // the tune silent.
                if (players[i] != null)
                {
                    players[i].close();
                }

                players[i] = null;
            }
        }
    }

    /** Plays tune id loops times (-1 for ever); music stops whatever else plays first. */
    static void play(final int id, final int loops)
    {
        if (id < 0 || id >= players.length || players[id] == null)
        {
            return;
        }

        // Music stops everything first; an effect plays over what is already playing.
        if (!effects[id])
        {
            stopAll();
        }

        try
        {
            // Stopped before setLoopCount, which MMAPI refuses on a started player; the rewind
            // restarts the tune from the beginning.
            players[id].stop();
            players[id].setLoopCount(loops);
            players[id].setMediaTime(0L);
            players[id].start();
        }
        catch (final Exception e)
        {
            // Any failure is only logged, and the tune stays silent.
            System.out.println("sound " + id + ": " + e);
        }
    }

    static boolean isPlaying(final int id)
    {
        return id >= 0 && id < players.length && players[id] != null
                && players[id].getState() == Player.STARTED;
    }

    /** Stops every tune that plays. */
    static void stopAll()
    {
        for (int i = 0; i < players.length; ++i)
        {
            // Only started players are stopped.
            if (isPlaying(i))
            {
                try
                {
                    players[i].stop();
                }
                catch (final Exception e)
                {
                    System.out.println("sound " + i + ": " + e);
                }
            }
        }
    }
}
