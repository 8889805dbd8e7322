/*
 * Starts the game with three extra JAD lines that give a buy link and its label, checks that the
 * label shows both in the main menu and in the help text, then chooses that entry and expects the
 * buy screen's left soft key to end the MIDlet with the link stored in its appLink field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: a JAD that sets a buy link adds it to the menu and help; its screen opens the link. */
public class BuyLinkTest
{
    private static final String URL = "http://localhost:8080/buy";

    @Test
    public void theMenuEntryOpensTheLink() throws Exception
    {
        final Phone phone = Phone.startToMenu("C2M-BuySetup: menu,exit", "C2M-URL-en-GB: " + URL,
                "C2M-Label-en-GB: Full game");
        assertEquals("Play\nSound\nHelp\nAbout\nFull game\nDEMO\n", Phone.texts(phone.root()));
        // Two steps down from Play reach Help.
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_HELP);
        assertTrue(Phone.texts(phone.root()).contains("Full game"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.STATE_MAIN_MENU);

        // Four steps down from Play reach the fifth entry, the label set in the JAD.
        for (int i = 0; i < 4; ++i)
        {
            phone.pressAction(Canvas.DOWN);
        }

        assertEquals("Full game", Phone.focused(phone.root()));
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_SPLASH_BUY_URL);
        assertArrayEquals(new String[] {"Buy", "Back"}, phone.softKeys());
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertEquals(URL, Phone.get(phone.midlet, "appLink"));
    }
}
