/*
 * Each update recounts the tree below the node, and paint draws from that stored count, so the
 * pips show the total as of the last update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Counts the owner's clothing pieces on its node (a stage) and shows them as three pips at the node,
 * one filled for each place that holds a piece.
 */
final class Counter extends Component
{
    static final byte TYPE = 7;
    private static final int PLACES = 3;
    private static final int PIP = 4;

    private final Scene owner;
    private int count;

    Counter(final Scene owner)
    {
        super(TYPE);
        this.owner = owner;
    }

    private int countPieces(final SceneNode node)
    {
        int pieces = 0;

        for (SceneNode child = node.firstChild; child != null; child = child.nextSibling)
        {
            final NodeData data = (NodeData) child.getComponent(NodeData.TYPE);

            if (data != null && data.owner == this.owner)
            {
                // A dress fills both the top and bottom places, so it counts as two; a dress plus
                // shoes gives 3.
                pieces += data.isDress() ? 2 : 1;
            }

            // The recursion enters every child, matched or not, so pieces nested anywhere below
            // are counted.
            pieces += this.countPieces(child);
        }

        return pieces;
    }

    void update(final SceneNode node)
    {
        // The cap keeps count within 0..3, so at most the three pips are filled.
        this.count = Math.min(PLACES, this.countPieces(node));
    }

    void paint(final SceneNode node, final Graphics g, final int x, final int y)
    {
        for (int i = 0; i < PLACES; ++i)
        {
            g.setColor(i < this.count ? 0x00A000 : 0x808080);

            if (i < this.count)
            {
                // Pips start 2 px in and step PIP + 2 = 6 px, so the third sits at x + 14.
                g.fillRect(x + 2 + i * (PIP + 2), y, PIP, PIP);
            }
            else
            {
                // The outline is one pixel smaller so it covers the same 4-by-4 area as a filled
                // pip.
                g.drawRect(x + 2 + i * (PIP + 2), y, PIP - 1, PIP - 1);
            }
        }
    }
}
