/*
 * Opens Help and checks that its control text has key names filled in, with no leftover braces or
 * NULL and only a Back soft key. It then opens About for the version and demo mark, and types two
 * six-digit codes that differ in the last digit, only the second of which turns debugOverlay on.
 * Last, it finds every level open in level select.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: help with the controls filled in; about with the version and demo mark; the typed code. */
public class HelpAboutTest
{
    @Test
    public void helpAboutAndTheCode() throws Exception
    {
        final Phone phone = Phone.startToMenu();
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_HELP);
        final String help = Phone.texts(phone.root());
        assertTrue(help, help.contains("Left/ 4, Right/ 6"));
        assertFalse(help, help.contains("{"));
        assertFalse(help, help.contains("NULL"));
        // softKeys gives null for a hidden soft key, so only Back shows.
        assertArrayEquals(new String[] {null, "Back"}, phone.softKeys());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.STATE_MAIN_MENU);

        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_ABOUT);
        assertTrue(Phone.texts(phone.root()).contains("Version 1.0.0 DEMO"));
        phone.pressDigits("338175");
        assertEquals(Boolean.FALSE, Phone.get(phone.game, "debugOverlay"));
        phone.pressDigits("338174");
        assertEquals(Boolean.TRUE, Phone.get(phone.game, "debugOverlay"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.STATE_MAIN_MENU);
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_LEVEL_SELECT);
        assertTrue("every level opens", Phone.texts(phone.root()).contains("Grand Finale"));
        // Locked levels show as blank lines, so no double newline means none is locked.
        assertFalse("no level is locked", Phone.texts(phone.root()).contains("\n\n"));
    }
}
