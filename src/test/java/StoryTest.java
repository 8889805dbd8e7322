/*
 * Plays level 1's intro dialogue, where each FIRE press makes the next speech row the only active
 * one while the speakers slide, and one press after the last row leads to the runway state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: a level's intro dialogue, row by row with sliding characters, then the game. */
public class StoryTest
{
    /** The index of the active row, and that every other row is inactive. */
    private static int activeRow(final Object[] rows) throws Exception
    {
        // Stays -1 if no row is active, so a caller comparing the result with an index also
        // catches that case.
        int active = -1;

        for (int i = 0; i < rows.length; ++i)
        {
            if (((Boolean) Phone.call(rows[i], "isActive")).booleanValue())
            {
                // Fails as soon as a second active row is found.
                assertEquals("one row at a time", -1, active);
                active = i;
            }
        }

        return active;
    }

    @Test
    public void rowsAdvanceThenTheGameStarts() throws Exception
    {
        final Phone phone = Phone.startToMenu();
        phone.toStory();

        final Object bubbles = Phone.call(phone.root(), "findChild", Byte.valueOf((byte) 50));
        final Object left = Phone.call(phone.root(), "findChild", Byte.valueOf((byte) 43));
        final Object[] rows = (Object[]) Phone.call(bubbles, "getChildren");
        final Object[] speakers = (Object[]) Phone.call(left, "getChildren");
        assertEquals("level 1's dialogue has 7 rows", 7, rows.length);
        assertEquals(0, activeRow(rows));
        assertTrue(Phone.texts(rows[0]).startsWith("Lucy! The Star Runway"));
        // Polls until the left group's x position reaches 0, where its slide in ends.
        Phone.waitFor("the characters to slide in", () -> ((Integer) Phone.get(Phone.get(left, "position"), "x")) == 0);

        phone.pressAction(Canvas.FIRE);
        assertEquals(1, activeRow(rows));
        assertEquals(Boolean.TRUE, Phone.call(rows[1], "isVisible"));
        final int x = ((Integer) Phone.get(Phone.get(speakers[0], "position"), "x")).intValue();
        assertTrue("the first speaker leaves to the left", x < 0);

        for (int row = 2; row < rows.length; ++row)
        {
            phone.pressAction(Canvas.FIRE);
            assertEquals(row, activeRow(rows));
        }

        // Rows 0 to 6 have all been shown, so this extra press ends the dialogue.
        phone.pressAction(Canvas.FIRE);
        phone.waitState(Phone.STATE_RUNWAY);
    }
}
