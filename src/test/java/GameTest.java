/*
 * Drives level 1 from its intros into play and checks the item flow by reading and calling the
 * board's fields and methods through reflection. Helpers find a child by id, climb to the
 * enclosing stage node and pick an item up from the pool. The test then puts one item back, places
 * a dress it pushes into the pool itself, and completes a model on the dress's stage with shoes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 7: the style intros, the tutorial, the timer, and the items: picked from the pool to a stage with
 * a free place, moved between stages, put back, placed, and a dress that takes the top and bottom.
 */
public class GameTest
{
    private static Object byId(final Object node, final int id) throws Exception
    {
        // findChild takes the id as a Byte, so the int is narrowed first.
        return Phone.call(node, "findChild", Byte.valueOf((byte) id));
    }

    /** The stage (node 23) that holds the node. */
    private static Object stageOf(Object node) throws Exception
    {
        // Climbs parent links until a node with id 23 or a null parent; a null result means the
        // node sits in no stage.
        while (node != null && ((Byte) Phone.get(node, "id")).byteValue() != 23)
        {
            node = Phone.get(node, "parent");
        }

        return node;
    }

    /** Focuses a pool entry whose item has the id (or, for 1 to 3, the place), and picks it up. */
    private static Object pick(final Phone phone, final Object board, final int itemId) throws Exception
    {
        final Object pool = Phone.get(board, "cardRoot");

        // Each pass checks the focused entry. The first six misses step right and the next six
        // step left, so if focus stops early at the right end, the left steps carry it past the
        // starting entry; after twelve misses the test fails.
        for (int tries = 0; tries < 12; ++tries)
        {
            for (final Object entry : (Object[]) Phone.call(pool, "getChildren"))
            {
                final Object data = Phone.call(byId(entry, 12), "getComponent", Byte.valueOf((byte) 12));

                // A number from 1 to 3 also matches a non-dress item by its place, so pick(phone,
                // board, 2) takes whichever bottom item is focused first.
                if (((Boolean) Phone.call(entry, "isFocused")).booleanValue()
                        && (((Short) Phone.get(data, "itemId")).intValue() == itemId
                        || ((Integer) Phone.get(data, "slot")).intValue() == itemId && !(Boolean) Phone.call(data, "isDress")))
                {
                    phone.pressAction(Canvas.FIRE);
                    // Waits two more frames so the pick has landed before pendingCard, the held
                    // item, is read.
                    phone.frames(2);
                    return Phone.get(board, "pendingCard");
                }
            }

            phone.pressAction(tries < 6 ? Canvas.RIGHT : Canvas.LEFT);
        }

        throw new AssertionError("item " + itemId + " is not in the pool");
    }

    @Test
    public void picksMovesPutsBackAndPlaces() throws Exception
    {
        final Phone phone = Phone.startToMenu();
        phone.toStory();
        final Object board = phone.toRunway();
        assertEquals("a style intro", Integer.valueOf(4), Phone.get(board, "state"));
        assertTrue(Phone.texts(Phone.get(board, "overlayNode")).startsWith("Casual\nDenim"));
        phone.pressAction(Canvas.FIRE);
        assertTrue(Phone.texts(Phone.get(board, "overlayNode")).startsWith("Sporty\n"));
        phone.pressAction(Canvas.FIRE);
        assertEquals("the tutorial of level 1", Integer.valueOf(5), Phone.get(board, "state"));
        assertTrue(Phone.texts(Phone.get(board, "overlayNode")).startsWith("Controls:"));
        phone.pressAction(Canvas.FIRE);
        assertEquals(Integer.valueOf(1), Phone.get(board, "state"));

        final int time = ((Integer) Phone.get(board, "timeLeft")).intValue();
        phone.frames(10);
        assertTrue("the timer runs", ((Integer) Phone.get(board, "timeLeft")).intValue() < time);

        final Object pool = Phone.get(board, "cardRoot");
        // The pool size before picking; putting the item back must restore it.
        final int entries = ((Object[]) Phone.call(pool, "getChildren")).length;
        final Object bottom = pick(phone, board, 2);
        assertNotNull("fire picks the focused item", bottom);
        assertEquals("it waits in a bottom place", Byte.valueOf((byte) 19), Phone.get(Phone.get(bottom, "parent"), "id"));
        final Object first = stageOf(bottom);
        phone.pressAction(Canvas.RIGHT);
        assertNotSame("right moves it to the next stage", first, stageOf(bottom));
        phone.pressAction(Canvas.DOWN);
        assertNull("down puts it back", Phone.get(board, "pendingCard"));
        assertEquals(entries, ((Object[]) Phone.call(pool, "getChildren")).length);

        // A dress comes into the pool the way a returned item does
        Phone.call(board, "assignClothing", pool, phone.callStatic("ClothingItem", "byId", Integer.valueOf(419)), null);
        final Object dress = pick(phone, board, 419);
        final Object dressStage = stageOf(dress);
        phone.pressAction(Canvas.FIRE);
        assertNull("fire places it", Phone.get(board, "pendingCard"));
        // The count equals the starting one because the dress entry added above is the one that
        // was placed.
        assertEquals("its pool entry is gone", entries, ((Object[]) Phone.call(pool, "getChildren")).length);
        assertSame(dressStage, stageOf(dress));

        final Object other = pick(phone, board, 2);
        assertNotSame("the dress holds the bottom place too", dressStage, stageOf(other));
        phone.pressAction(Canvas.FIRE);
        // An item for place 3, here shoes, is moved right stage by stage until it sits on the
        // dress's stage.
        pick(phone, board, 3);
        while (stageOf(Phone.get(board, "pendingCard")) != dressStage)
        {
            phone.pressAction(Canvas.RIGHT);
        }
        phone.pressAction(Canvas.FIRE);
        assertEquals("a dress and shoes make a model", Boolean.TRUE, Phone.call(board, "isCompleteCard", dressStage));
    }
}
