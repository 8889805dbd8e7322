import javax.microedition.lcdui.Graphics;

/**
 * A rectangle in one colour drawn at its node, filled or outlined, with rounded corners of the given
 * arc, placed by a Graphics anchor.
 */
final class Button extends Component
{
    static final byte TYPE = 5;

    private final int arc;
    private final int anchor;
    private int width;
    private int height;
    private int color;
    private boolean filled;

    Button(final int arc, final int anchor)
    {
        super(TYPE);
        this.arc = arc;
        this.anchor = anchor;
    }

    Button configure(final int width, final int height, final int color, final boolean filled)
    {
        this.width = width;
        this.height = height;
        this.color = color;
        this.filled = filled;
        return this;
    }

    void paint(final SceneNode owner, final Graphics g, final int x, final int y)
    {
        final int left = x - ImageItem.anchorX(this.anchor, this.width);
        final int top = y - ImageItem.anchorY(this.anchor, this.height);
        g.setColor(this.color);

        if (this.filled)
        {
            g.fillRoundRect(left, top, this.width, this.height, this.arc, this.arc);
        }
        else
        {
            g.drawRoundRect(left, top, this.width - 1, this.height - 1, this.arc, this.arc);
        }
    }
}
