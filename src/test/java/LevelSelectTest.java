/*
 * Writes progress straight into the game's levelStars and levelStatus arrays, then checks how
 * level select shows it. A passed level shows its stars and score, locked ones show as blank
 * lines, and focus skips locked levels and stages. The demo stops at a later level with the
 * buy-or-exit screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 5: stages and levels with stars and best scores, locked levels shown locked and passed over,
 * and demo mode sending levels past the second to the buy/exit screen.
 */
public class LevelSelectTest
{
    @Test
    public void showsProgressLocksAndTheDemoLimit() throws Exception
    {
        final Phone phone = Phone.startToMenu();
        final short[][] best = (short[][]) Phone.get(phone.game, "levelStars");
        final byte[][] stars = (byte[][]) Phone.get(phone.game, "levelStatus");
        // 185 shows as 1850, since the stored score is a tenth of the shown one.
        best[0][0] = 185;
        stars[0][0] = 3;

        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_LEVEL_SELECT);
        final String shown = Phone.texts(phone.root());
        assertTrue(shown, shown.startsWith("Local Mall\nFirst Steps\n*** 1850\nShop Window\n 0\n\n\n\nCity Boutique\n"));
        assertEquals("the furthest open level has the focus", "Shop Window\n 0", Phone.focused(phone.root()));
        phone.pressAction(Canvas.UP);
        assertEquals("First Steps\n*** 1850", Phone.focused(phone.root()));
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        // From First Steps, two steps down stop on Shop Window instead of entering the locked
        // level.
        assertEquals("a locked level takes no focus", "Shop Window\n 0", Phone.focused(phone.root()));
        phone.pressAction(Canvas.RIGHT);
        assertEquals("a locked stage takes no focus", "Shop Window\n 0", Phone.focused(phone.root()));

        stars[0][1] = 3;
        stars[0][2] = 3;
        // Leaving and re-entering rebuilds the screen from the arrays changed above.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.STATE_MAIN_MENU);
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_LEVEL_SELECT);
        assertEquals("Style Check\n 0", Phone.focused(phone.root()));
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_SPLASH_BUY_EXIT);
        assertTrue(Phone.texts(phone.root()).contains("Thanks for playing the demo"));
        assertFalse(Phone.texts(phone.root()).contains("null"));
    }
}
