/*
 * Checks that answering yes to the sound question starts tune 0 on the title screen, and that the
 * Sound menu entry then switches between Off and On, stopping and restarting that tune.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: music on starts the theme's player; the sound screen turns it off and on again. */
public class SoundTest
{
    /**
     * Asks the game's Settings class whether the player for the given tune number is playing; tune
     * 0 is the one expected once the title shows.
     */
    private static boolean playing(final Phone phone, final int tune) throws Exception
    {
        return ((Boolean) phone.callStatic("Settings", "isPlaying", Integer.valueOf(tune))).booleanValue();
    }

    @Test
    public void soundScreenTogglesTheMusic() throws Exception
    {
        final Phone phone = Phone.start();
        phone.waitState(Phone.STATE_SOUND_QUESTION);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(Phone.STATE_TITLE);
        Phone.waitFor("the theme to play", () -> playing(phone, 0));

        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_MAIN_MENU);
        // From Play, one step down focuses Sound, the second main-menu entry.
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_SOUND_MENU);
        assertEquals("Sound: On", Phone.focused(phone.root()));

        phone.pressAction(Canvas.FIRE);
        assertEquals("Sound: Off", Phone.focused(phone.root()));
        assertEquals(Boolean.FALSE, Phone.get(phone.game, "musicOn"));
        // Lets five frames run before the player is checked.
        phone.frames(5);
        assertFalse(playing(phone, 0));

        phone.pressAction(Canvas.FIRE);
        assertEquals("Sound: On", Phone.focused(phone.root()));
        Phone.waitFor("the theme to play again", () -> playing(phone, 0));
        assertTrue(playing(phone, 0));
    }
}
