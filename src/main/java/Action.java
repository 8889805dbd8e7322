/**
 * A timed effect on a node. A blinking one shows and hides its node until trigger(END) stops it; a
 * plain one lasts as long as its node, and trigger(END) takes the node out of the tree.
 */
final class Action extends Component
{
    static final byte TYPE = 4;
    static final int END = 2;
    private static final int BLINK_MS = 400;

    private final boolean blink;
    private final long start = System.currentTimeMillis();

    Action()
    {
        this(false);
    }

    Action(final boolean blink)
    {
        super(TYPE);
        this.blink = blink;
    }

    static Action getAction(final SceneNode owner)
    {
        return owner == null ? null : (Action) owner.getComponent(TYPE);
    }

    void trigger(final int event)
    {
        if (event != END || this.node == null)
        {
            return;
        }

        final SceneNode owner = this.node;
        owner.removeComponent(this);

        if (!this.blink)
        {
            owner.detach();
        }
    }

    boolean hides()
    {
        return this.blink && (System.currentTimeMillis() - this.start) / BLINK_MS % 2 == 1;
    }
}
