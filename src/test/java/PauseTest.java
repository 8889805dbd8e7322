/*
 * Pauses level 1 with the right soft key and checks the popup menu. The clock halts while it
 * shows, Sound toggles off and on, and Resume restarts the clock. Quit asks first: no returns to
 * the pause list, and yes leaves for the main menu with the popup gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 10: the pause menu in a level: resume, sound, and quit to the main menu after a question. */
public class PauseTest
{
    private static Object popup(final Phone phone) throws Exception
    {
        // The popup field is null whenever no popup is shown.
        return Phone.get(phone.game, "popup");
    }

    @Test
    public void pausesTogglesSoundAndQuits() throws Exception
    {
        final Phone phone = Phone.startToMenu();
        final Object board = phone.toLevelOne();
        phone.press(Phone.RIGHT_SOFT);
        assertNotNull("the right soft key pauses", popup(phone));
        assertEquals("Resume\nSound\nQuit\n", Phone.texts(popup(phone)));
        final Object time = Phone.get(board, "timeLeft");
        phone.frames(5);
        // Five frames with no change in timeLeft show that the clock is halted.
        assertEquals("the clock stops", time, Phone.get(board, "timeLeft"));

        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.FIRE);
        assertEquals("Sound: Off", Phone.focused(popup(phone)));
        phone.pressAction(Canvas.FIRE);
        // Two fires turn sound off and back on, leaving musicOn true.
        assertEquals("Sound: On", Phone.focused(popup(phone)));
        assertEquals(Boolean.TRUE, Phone.get(phone.game, "musicOn"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("Resume", Phone.focused(popup(phone)));
        phone.pressAction(Canvas.FIRE);
        assertNull("resume", popup(phone));
        phone.frames(5);
        assertTrue("the clock runs again", ((Integer) Phone.get(board, "timeLeft")) < (Integer) time);

        phone.press(Phone.RIGHT_SOFT);
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.FIRE);
        assertTrue(Phone.texts(popup(phone)).contains("Quit to the main menu?"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("no goes back to the pause menu", "Resume\nSound\nQuit\n", Phone.texts(popup(phone)));
        // Focus is back on Resume, so two steps down reach Quit again.
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(Phone.STATE_MAIN_MENU);
        assertNull(popup(phone));
    }
}
