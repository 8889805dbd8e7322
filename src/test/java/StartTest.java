/*
 * Walks a fresh start through the sound question, the title and the main menu, checking the texts,
 * soft-key labels and focus that each screen shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 1: the start, from the logo through the sound question and the title to the main menu. */
public class StartTest
{
    @Test
    public void startsToTheMainMenu() throws Exception
    {
        final Phone phone = Phone.start();
        phone.waitState(Phone.STATE_SOUND_QUESTION);
        assertArrayEquals(new String[] {"Yes", "No"}, phone.softKeys());
        assertTrue(Phone.texts(phone.root()).contains("Enable sound?"));

        // The left soft key is the Yes answer, so music is turned on.
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(Phone.STATE_TITLE);
        assertEquals(Boolean.TRUE, Phone.get(phone.game, "musicOn"));
        assertTrue(Phone.texts(phone.root()).contains("Press any key"));

        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_MAIN_MENU);
        // The menu texts come back joined, with each entry followed by a newline.
        assertEquals("Play\nSound\nHelp\nAbout\nDEMO\n", Phone.texts(phone.root()));
        assertEquals("Play", Phone.focused(phone.root()));
        assertArrayEquals(new String[] {"Select", "Quit"}, phone.softKeys());
    }
}
