/**
 * The clothing item on a node: its place (slot 1 top, 2 bottom, 3 shoes) and item id. Linked as held
 * (HELD) it takes the key commands down and fire and hands them to its owner; linked as 2 it sits on a
 * stage, as 1 in a sample outfit; unlinked it lies in the pool.
 */
final class NodeData extends Component
{
    static final byte TYPE = 12;
    static final int HELD = 3;

    final int slot;
    final short itemId;
    Scene owner;
    private int state;

    NodeData(final int slot, final short itemId)
    {
        super(TYPE);
        this.slot = slot;
        this.itemId = itemId;
    }

    byte getKind()
    {
        // The kind is the slot narrowed to a byte.
        return (byte) this.slot;
    }

    /** A one-piece dress, which takes the top and the bottom places. */
    boolean isDress()
    {
        final ClothingItem item = ClothingItem.byId(this.itemId);
        // An unknown item id counts as not a dress.
        return item != null && item.dress;
    }

    /** The clothing item that the node belongs to: its own, or the nearest one above it. */
    static NodeData above(final SceneNode node)
    {
        // Starts at the node itself, so a node with its own data returns that.
        for (SceneNode at = node; at != null; at = at.parent)
        {
            final NodeData data = (NodeData) at.getComponent(TYPE);

            if (data != null)
            {
                return data;
            }
        }

        return null;
    }

    /** Taken from the pool: held, placed, or shown as a sample. */
    boolean isLinked()
    {
        return this.state != 0;
    }

    void link(final SceneNode node, final int state)
    {
        // Rebinds node without touching any node's part list.
        this.node = node;
        this.state = state;
    }

    boolean handle(final SceneNode node, final int command)
    {
        // Only a held item takes commands, and only 4 and 5; anything else goes on to other parts.
        if (this.state != HELD || this.owner == null || (command != 4 && command != 5))
        {
            return false;
        }

        SceneNode.deliver(this.owner, node, command);
        return true;
    }
}
