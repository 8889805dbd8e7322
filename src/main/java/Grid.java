/**
 * Lays out a node's children and moves the focus among them with the key commands: kind 0 a row whose
 * children keep their places, 1 a horizontal pager that centres the focused child, 3 a vertical list
 * that scrolls to keep it in view. The length is the view along the grid, the breadth the size of the
 * entries across it, the cell the step from one entry to the next. Only selectable, enabled, active children take the focus.
 */
final class Grid extends Component
{
    static final byte TYPE = 2;

    static final byte PAGER = 1;
    static final byte LIST = 3;

    private final byte kind;
    private final int length;
    private final int cell;
    private int rows;
    private int scroll;
    private SceneNode selected;
    private SceneNode previousArrow;
    private SceneNode nextArrow;
    private boolean hideArrows;

    Grid(final byte kind)
    {
        this(kind, 0, 0, 0);
    }

    Grid(final byte kind, final int length, final int breadth, final int cell)
    {
        super(TYPE);
        this.kind = kind;
        this.length = length;
        this.cell = cell;
        this.build();
    }

    static Grid forNode(final SceneNode node)
    {
        return node == null ? null : (Grid) node.getComponent(TYPE);
    }

    /** Starts the grid afresh: the first cells in view, nothing focused yet. */
    void build()
    {
        this.rows = this.cell > 0 ? Math.max(1, this.length / this.cell) : 0;
        this.scroll = 0;
        this.setSelected(null);
    }

    void setSelected(final SceneNode child)
    {
        if (this.selected != null)
        {
            this.selected.setFocused(false);
        }

        this.selected = child;

        if (child != null)
        {
            child.setFocused(true);
        }
    }

    /** The arrows that show while entries lie before or after the view; always shown unless hideArrows. */
    void setBounds(final SceneNode previous, final SceneNode next, final boolean hideArrows)
    {
        this.previousArrow = previous;
        this.nextArrow = next;
        this.hideArrows = hideArrows;
    }

    private static boolean canFocus(final SceneNode child)
    {
        return child.hasFlag(SceneNode.FLAG_SELECTABLE | SceneNode.FLAG_ENABLED | SceneNode.FLAG_ACTIVE);
    }

    /** Keeps the focus on a child that can take it, the nearest one after the old focus if it left. */
    void layout()
    {
        if (this.node == null || this.selected != null && this.selected.parent == this.node
                && canFocus(this.selected))
        {
            return;
        }

        final SceneNode[] children = this.node.getChildren();
        int start = this.indexOf(children, this.selected);
        SceneNode focus = null;

        if (start < 0)
        {
            start = 0;
        }

        for (int i = 0; i < children.length && focus == null; ++i)
        {
            final SceneNode child = children[(start + i) % children.length];

            if (canFocus(child))
            {
                focus = child;
            }
        }

        this.setSelected(focus);
    }

    /** Places the children of the node in the grid's cells around the focus. */
    void reflow(final SceneNode owner)
    {
        final SceneNode[] children = owner.getChildren();
        final int focus = Math.max(0, this.indexOf(children, this.selected));
        boolean before = false;
        boolean after = false;

        if (this.kind == PAGER)
        {
            for (int i = 0; i < children.length; ++i)
            {
                final int offset = (i - focus) * this.cell;
                children[i].setPosition(offset, 0);
                children[i].setFocusable(offset * 2 <= this.length && -offset * 2 <= this.length);
            }

            before = focus > 0;
            after = focus < children.length - 1;
        }
        else if (this.kind == LIST)
        {
            if (focus < this.scroll)
            {
                this.scroll = focus;
            }
            else if (focus >= this.scroll + this.rows)
            {
                this.scroll = focus - this.rows + 1;
            }

            for (int i = 0; i < children.length; ++i)
            {
                children[i].setPosition(0, -this.length / 2 + this.cell / 2 + (i - this.scroll) * this.cell);
                children[i].setFocusable(i >= this.scroll && i < this.scroll + this.rows);
            }

            before = this.scroll > 0;
            after = this.scroll + this.rows < children.length;
        }

        if (this.previousArrow != null)
        {
            this.previousArrow.setFocusable(before || !this.hideArrows);
        }

        if (this.nextArrow != null)
        {
            this.nextArrow.setFocusable(after || !this.hideArrows);
        }
    }

    /** The focused child hears the command first; then the grid moves the focus or fires on it. */
    boolean route(final SceneNode owner)
    {
        this.layout();
        boolean used = this.selected != null && this.selected.route();
        final int command = used ? 0 : SceneNode.pending();

        if (!used && this.selected != null)
        {
            int step = 0;

            if (this.kind == LIST)
            {
                step = command == 3 ? -1 : command == 4 ? 1 : 0;
            }
            else
            {
                step = command == 1 ? -1 : command == 2 ? 1 : 0;
            }

            if (step != 0)
            {
                final SceneNode[] children = owner.getChildren();

                for (int i = this.indexOf(children, this.selected) + step; i >= 0 && i < children.length; i += step)
                {
                    if (canFocus(children[i]))
                    {
                        this.setSelected(children[i]);
                        used = true;
                        break;
                    }
                }
            }
            else if (command == 5 && this.selected.getListener() != null)
            {
                SceneNode.deliver(this.selected.getListener(), this.selected, command);
                used = true;
            }
        }

        this.reflow(owner);
        return used;
    }

    private int indexOf(final SceneNode[] children, final SceneNode child)
    {
        for (int i = 0; i < children.length; ++i)
        {
            if (children[i] == child)
            {
                return i;
            }
        }

        return -1;
    }
}
