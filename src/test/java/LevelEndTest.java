/*
 * Plays level 1 twice to its results, once with star thresholds low enough to win and once with
 * thresholds too high to reach. It checks that the best score and its stars are kept and survive a
 * restart of the MIDlet. The play helper presses fire, moves and steps through the pool until the
 * board reaches state 9, then reads the two result screens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 9: the results and ranking; the best score and stars saved, and still there after a restart; a win
 * opens the next level, a loss offers a retry.
 */
public class LevelEndTest
{
    /** Plays level 1 to its results with the given star thresholds; returns the score. */
    private static int play(final Phone phone, final short[] thresholds) throws Exception
    {
        final Object board = phone.toLevelOne();
        // Replacing the thresholds before play decides whether this run wins or loses.
        Phone.set(board, "thresholds", thresholds);
        final Object pool = Phone.call(Phone.get(board, "cardRoot"), "getComponent", Byte.valueOf((byte) 2));
        int step = Canvas.RIGHT;

        // Each press in the loop runs a few frames, and the time left is checked on each pass, so
        // a run that is too slow fails the test.
        while (((Integer) Phone.get(board, "state")).intValue() != 9)
        {
            assertTrue("the models go out before the time runs out", ((Integer) Phone.get(board, "timeLeft")) > 0);

            if (((Integer) Phone.get(board, "state")).intValue() != 1 || Phone.get(board, "pendingCard") != null)
            {
                // On the runway, or placing the item held
                phone.pressAction(Canvas.FIRE);
            }
            else if (((Boolean) Phone.call(Phone.get(board, "stagesList"), "hasFlag", Integer.valueOf(4))).booleanValue())
            {
                phone.pressAction(Canvas.UP);
                phone.pressAction(Canvas.FIRE);
            }
            else
            {
                // Take the next pool item to its stage, turning back at either end of the pool
                final Object before = Phone.get(pool, "selected");
                phone.pressAction(step);
                // If the step left the selection unchanged, the end of the pool was hit and the
                // direction flips; for example, RIGHT with the same selected object becomes LEFT.
                step = Phone.get(pool, "selected") != before ? step : step == Canvas.RIGHT ? Canvas.LEFT : Canvas.RIGHT;
                phone.pressAction(Canvas.FIRE);
            }
        }

        assertTrue(Phone.texts(phone.root()).contains("Weakest look"));
        phone.pressAction(Canvas.FIRE);
        assertTrue(Phone.texts(phone.root()).contains("Best look"));
        phone.pressAction(Canvas.FIRE);
        return ((Integer) Phone.get(board, "score")).intValue();
    }

    @Test
    public void savesTheBestAndOpensTheNextLevel() throws Exception
    {
        Phone phone = Phone.startToMenu();
        final int won = play(phone, new short[] {1, 2, 3, 30000, 30001});
        assertArrayEquals(new String[] {"Continue", "Retry"}, phone.softKeys());
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_LEVEL_SELECT);
        assertEquals("the next level is chosen", Integer.valueOf(1), Phone.get(phone.game, "currentLevel"));
        // levelStars holds a tenth of the score: a won score of 1850 is stored as 185.
        assertEquals((short) (won / 10), ((short[][]) Phone.get(phone.game, "levelStars"))[0][0]);
        assertEquals(3, ((byte[][]) Phone.get(phone.game, "levelStatus"))[0][0]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.STATE_MAIN_MENU);
        final int lost = play(phone, new short[] {30000, 30001, 30002, 30003, 30004});
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_LEVEL_FAILED);
        assertArrayEquals(new String[] {"Retry", "Quit"}, phone.softKeys());
        final short best = (short) (Math.max(won, lost) / 10);
        assertEquals(best, ((short[][]) Phone.get(phone.game, "levelStars"))[0][0]);
        // If the losing score is higher, its zero stars replace the three; a tie keeps three.
        assertEquals("the stars go with the best score", lost > won ? 0 : 3,
                ((byte[][]) Phone.get(phone.game, "levelStatus"))[0][0]);
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_RUNWAY);

        // Phone.start restarts the MIDlet inside the running emulator, so the best score read here
        // is the one saved before.
        phone = Phone.startToMenu();
        assertEquals(best, ((short[][]) Phone.get(phone.game, "levelStars"))[0][0]);
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_LEVEL_SELECT);
        final String stars = lost > won ? "" : "***";
        // The row shows the stars, a space and the score times ten.
        assertTrue(Phone.texts(phone.root()).contains("First Steps\n" + stars + " " + best * 10 + "\n"));
    }
}
