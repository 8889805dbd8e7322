/*
 * Checks that main menu focus moves and stops at the top, and that the sound menu opens and
 * closes. It then asks to exit twice: the right soft key answers no and returns, and the left
 * answers yes, shows the trial buy screen and ends the MIDlet with no link set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: the main menu moves and chooses; the right soft key asks to exit, and yes ends the program. */
public class MainMenuTest
{
    @Test
    public void movesChoosesAndExits() throws Exception
    {
        final Phone phone = Phone.startToMenu();
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        assertEquals("Help", Phone.focused(phone.root()));
        phone.pressAction(Canvas.UP);
        assertEquals("Sound", Phone.focused(phone.root()));
        phone.pressAction(Canvas.UP);
        phone.pressAction(Canvas.UP);
        // Three steps up from Help go one past Play, which keeps the focus.
        assertEquals("the list stops at its first entry", "Play", Phone.focused(phone.root()));
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_SOUND_MENU);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.STATE_MAIN_MENU);

        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.STATE_EXIT_CONFIRM);
        assertTrue(Phone.texts(phone.root()).contains("Exit the game?"));
        assertArrayEquals(new String[] {"Yes", "No"}, phone.softKeys());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.STATE_MAIN_MENU);

        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.STATE_EXIT_CONFIRM);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(Phone.STATE_SPLASH_BUY_TRIAL);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // With no buy URL added to the JAD, appLink stays null.
        assertEquals(null, Phone.get(phone.midlet, "appLink"));
    }
}
