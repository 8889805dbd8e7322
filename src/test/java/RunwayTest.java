import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: a complete model goes down the runway and is scored item by item against its style. */
public class RunwayTest
{
    private static boolean has(final short[] values, final int value)
    {
        // A null array contains nothing.
        for (int i = 0; values != null && i < values.length; ++i)
        {
            if (values[i] == value)
            {
                return true;
            }
        }

        return false;
    }

    /** The clothing item in a place (18 top, 19 bottom, 20 shoes) of a model's panel, or null if it is empty. */
    private static Object itemAt(final Phone phone, final Object panel, final int place) throws Exception
    {
        // The piece sits under child 12 of the place node. An empty place has none.
        final Object piece = Phone.call(Phone.call(panel, "findChild", Byte.valueOf((byte) place)), "findChild",
                Byte.valueOf((byte) 12));

        return piece == null ? null : phone.callStatic("ClothingItem", "byId",
                Integer.valueOf((Short) Phone.get(Phone.call(piece, "getComponent", Byte.valueOf((byte) 12)), "itemId")));
    }

    /** The score the data gives the model: 50 x weight per style feature on each item, then the combo. */
    private static int expectedScore(final Phone phone, final Object board, final Object panel) throws Exception
    {
        final short[] cards = (short[]) Phone.get(board, "cardIds");
        // The panel's styleId attribute is an index into cardIds, which gives the style.
        final int style = cards[(Integer) phone.callStatic("Attributes", "getIntAttribute", panel, "styleId", -1)];
        final short[] features = ((short[][]) Phone.get(board, "styleFeatures"))[style];
        final byte[] weights = ((byte[][]) Phone.get(board, "styleWeights"))[style];
        final java.util.List<Object> items = new java.util.ArrayList<>();
        int score = 0;
        int points = 0;

        for (int place = 18; place <= 20; ++place)
        {
            final Object item = itemAt(phone, panel, place);

            if (item == null)
            {
                // points still holds the previous item's value, e.g. a dress worth 100 in the top
                // place with the bottom place empty adds 200 in all. An empty top place adds 0.
                score += points; // a dress stands in the top and bottom places, and scores for both
                continue;
            }

            items.add(item);
            // Reset only when an item is found, which keeps the carry above working.
            points = 0;
            // An item excluded from the style scores nothing on any feature.
            final boolean excluded = has((short[]) Phone.get(item, "excludeIds"), style);

            for (int i = 0; i < features.length && !excluded; ++i)
            {
                // Each feature carried by the item adds 50 x weight, e.g. weight 2 adds 100.
                points += has((short[]) Phone.get(item, "tags"), features[i]) ? 50 * weights[i] : 0;
            }

            score += points;
        }

        final short[][] combos = (short[][]) Phone.get(board, "ruleStyles");

        // Only the first rule whose tags all appear on the model adds its bonus from ruleIds. An
        // empty rule always matches.
        for (int rule = 0; rule < combos.length; ++rule)
        {
            boolean all = true;

            for (final short tag : combos[rule])
            {
                boolean found = false;

                for (final Object item : items)
                {
                    found |= has((short[]) Phone.get(item, "tags"), tag);
                }

                all &= found;
            }

            if (all)
            {
                return score + ((short[]) Phone.get(board, "ruleIds"))[rule];
            }
        }

        return score;
    }

    /**
     * Dresses the stages until a model is complete and sends it down the runway; returns its expected points.
     * With firstRuleFits, the first combo rule of the table asks for the features of her shoes.
     */
    private static int sendModel(final Phone phone, final Object board, final boolean firstRuleFits) throws Exception
    {
        final Object stages = Phone.get(board, "stagesList");

        while (!((Boolean) Phone.call(stages, "hasFlag", Integer.valueOf(4))).booleanValue())
        {
            // One FIRE takes the selected pool item, the next places it.
            phone.pressAction(Canvas.FIRE);
            phone.pressAction(Canvas.FIRE);
        }

        Object panel = null;

        // If several cards are complete, the last one found is scored.
        for (final Object stage : (Object[]) Phone.call(Phone.get(board, "titleNode"), "getChildren"))
        {
            if (((Boolean) Phone.call(board, "isCompleteCard", stage)).booleanValue())
            {
                panel = Phone.call(stage, "findChild", Byte.valueOf((byte) 11));
            }
        }

        if (firstRuleFits)
        {
            ((short[][]) Phone.get(board, "ruleStyles"))[0] = (short[]) Phone.get(itemAt(phone, panel, 20), "tags");
        }

        // Read before UP and FIRE send the model down the runway.
        final int expected = expectedScore(phone, board, panel);
        phone.pressAction(Canvas.UP);
        phone.pressAction(Canvas.FIRE);
        assertEquals("the runway", Integer.valueOf(2), Phone.get(board, "state"));
        return expected;
    }

    @Test
    public void scoresAModelAgainstItsStyle() throws Exception
    {
        final Phone phone = Phone.startToMenu();
        final Object board = phone.toLevelOne();
        final int expected = sendModel(phone, board, true);
        assertEquals("with the first combo rule's points", Integer.valueOf(expected), Phone.get(board, "score"));
        assertTrue(Phone.texts(Phone.get(board, "menuNode")).contains("\n" + expected + "\n"));

        int rank = 0;

        for (final short threshold : (short[]) Phone.get(board, "thresholds"))
        {
            // The rank counts the thresholds met, e.g. thresholds {1, 2, 3, ...} and a score of 50
            // give 3.
            rank += expected >= threshold * 10 ? 1 : 0;
        }

        assertEquals(Byte.valueOf((byte) rank), Phone.get(board, "rank"));
        phone.pressAction(Canvas.FIRE);
        assertEquals("back to dressing", Integer.valueOf(1), Phone.get(board, "state"));
    }

    /** Level 1's last card brings a time bonus: a model sent while it shows scores its points twice. */
    @Test
    public void doublesAModelSentWhileTheTimeBonusShows() throws Exception
    {
        final Phone phone = Phone.startToMenu();
        final Object board = phone.toLevelOne();
        final Object bar = Phone.get(board, "timeBar");
        sendModel(phone, board, false);
        // The bonus bar shows only after FIRE leaves the first model's runway.
        assertFalse(((Boolean) Phone.call(bar, "isActive")).booleanValue());
        phone.pressAction(Canvas.FIRE);
        assertTrue("Time bonus x2!", ((Boolean) Phone.call(bar, "isActive")).booleanValue());

        final int before = ((Integer) Phone.get(board, "score")).intValue();
        final int expected = sendModel(phone, board, false);
        // While the bar shows, the model's points count twice.
        assertEquals(Integer.valueOf(before + 2 * expected), Phone.get(board, "score"));
        final Object panel = Phone.get(board, "menuNode");
        assertTrue(Phone.texts(panel).contains("\n" + 2 * expected + "\n"));
        assertTrue("the runway panel shows", ((Boolean) Phone.call(panel, "isVisible")).booleanValue());
    }
}
