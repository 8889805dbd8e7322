import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A node of the scene tree that every screen is built from: children, parts (components), flags, a
 * position relative to the parent, a listener for fire on it, and a motion that slides it. Flags:
 * active (its own parts are drawn, updated and take keys), visible and shown (the node and all below it
 * are drawn), selectable (a grid may focus it), enabled (it and all below take keys), focused.
 */
public class SceneNode
{
    static final int FLAG_ACTIVE = 1;
    static final int FLAG_VISIBLE = 2;
    static final int FLAG_SELECTABLE = 4;
    static final int FLAG_ENABLED = 8;
    static final int FLAG_SHOWN = 16;
    static final int FLAG_FOCUSED = 32;

    static final class Position
    {
        int x;
        int y;
    }

    final byte id;
    SceneNode parent;
    SceneNode firstChild;
    SceneNode nextSibling;
    final Position position = new Position();
    /**
     * A new node has every flag but focused.
     */
    private int flags = FLAG_ACTIVE | FLAG_VISIBLE | FLAG_SELECTABLE | FLAG_ENABLED | FLAG_SHOWN;
    private final Vector components = new Vector();
    private Scene listener;
    private Motion motion;
    int value;
    /** The key command of this frame, until a scene takes it. */
    private static int command;

    SceneNode()
    {
        this((byte) -1);
    }

    SceneNode(final byte id)
    {
        this.id = id;
    }

    /*-------------------------------*\
    |* # TREE                        *|
    \*-------------------------------*/

    /** Moves child under this node: first, before the given sibling, or last. */
    final SceneNode attach(final SceneNode child, final boolean first, final SceneNode before)
    {
        // Detaching first unlinks the child from any list, this one included, so attaching under
        // the same parent moves it.
        child.detach();
        child.parent = this;

        // A before that is not under this node is ignored, falling back to first or last.
        if (before != null && before.parent == this)
        {
            if (this.firstChild == before)
            {
                child.nextSibling = before;
                this.firstChild = child;
            }
            else
            {
                // Not null, since before is under this node and not the first child.
                final SceneNode previous = this.previousOf(before);
                child.nextSibling = before;
                previous.nextSibling = child;
            }
        }
        else if (first || this.firstChild == null)
        {
            child.nextSibling = this.firstChild;
            this.firstChild = child;
        }
        else
        {
            SceneNode last = this.firstChild;

            // Appending walks the whole sibling list.
            while (last.nextSibling != null)
            {
                last = last.nextSibling;
            }

            last.nextSibling = child;
        }

        return this;
    }

    final SceneNode addChild(final SceneNode child)
    {
        return this.attach(child, false, null);
    }

    final void detach()
    {
        if (this.parent != null)
        {
            this.parent.removeChild(this);
        }
    }

    final void removeChild(final SceneNode child)
    {
        // A null child or one under another node is ignored.
        if (child == null || child.parent != this)
        {
            return;
        }

        if (this.firstChild == child)
        {
            this.firstChild = child.nextSibling;
        }
        else
        {
            this.previousOf(child).nextSibling = child.nextSibling;
        }

        // Both links are cleared, so a removed node keeps no sibling chain into this list.
        child.parent = null;
        child.nextSibling = null;
    }

    /**
     * Unlinks only the direct children; their subtrees stay whole.
     */
    final void clear()
    {
        while (this.firstChild != null)
        {
            this.removeChild(this.firstChild);
        }
    }

    final void release()
    {
        // Parts and listeners of the nodes below are not released.
        this.clear();
        this.detach();
        this.components.removeAllElements();
        this.listener = null;
        this.motion = null;
    }

    final SceneNode previousOf(final SceneNode child)
    {
        SceneNode previous = null;

        // Null when child is first; when child is not in the list, the last node comes back.
        for (SceneNode node = this.firstChild; node != null && node != child; node = node.nextSibling)
        {
            previous = node;
        }

        return previous;
    }

    final SceneNode[] getChildren()
    {
        // Two passes: count first, then fill an array of exactly that size.
        int count = 0;

        for (SceneNode node = this.firstChild; node != null; node = node.nextSibling)
        {
            ++count;
        }

        final SceneNode[] children = new SceneNode[count];
        count = 0;

        for (SceneNode node = this.firstChild; node != null; node = node.nextSibling)
        {
            children[count++] = node;
        }

        return children;
    }

    /** The first node below this one, depth first, that has the id. */
    final SceneNode findChild(final byte childId)
    {
        // Each node is checked before its subtree and before later siblings; this node itself is
        // never matched.
        for (SceneNode node = this.firstChild; node != null; node = node.nextSibling)
        {
            if (node.id == childId)
            {
                return node;
            }

            final SceneNode found = node.findChild(childId);

            if (found != null)
            {
                return found;
            }
        }

        return null;
    }

    /*-------------------------------*\
    |* # PARTS                       *|
    \*-------------------------------*/

    final SceneNode addComponent(final Component component)
    {
        // A part added to a second node points at the last one only.
        component.node = this;
        this.components.addElement(component);
        return this;
    }

    final Component getComponent(final byte type)
    {
        for (int i = 0; i < this.components.size(); ++i)
        {
            final Component component = (Component) this.components.elementAt(i);

            // With several parts of a type, the first added wins.
            if (component.type == type)
            {
                return component;
            }
        }

        return null;
    }

    final void removeComponent(final Component component)
    {
        this.components.removeElement(component);
    }

    /** Passes the event to every timed effect of the node (2 ends them). */
    final void trigger(final int event)
    {
        // Walks from the end, so removing the current part while it runs does not skip the next
        // one.
        for (int i = this.components.size() - 1; i >= 0; --i)
        {
            final Component component = (Component) this.components.elementAt(i);

            if (component instanceof Action)
            {
                ((Action) component).trigger(event);
            }
        }
    }

    /** Starts the node blinking, as the "more" marker does when a new row of text shows. */
    final void startAnimation()
    {
        // Repeat calls add no second blinking action.
        if (Action.getAction(this) == null)
        {
            this.addComponent(new Action(true));
        }
    }

    final void addMotion(final Motion motion)
    {
        // Replaces any motion still running.
        this.motion = motion;
    }

    /*-------------------------------*\
    |* # FLAGS                       *|
    \*-------------------------------*/

    private SceneNode setFlag(final int flag, final boolean on)
    {
        if (on)
        {
            this.flags |= flag;
        }
        else
        {
            this.flags &= ~flag;
        }

        return this;
    }

    final boolean hasFlag(final int flag)
    {
        // With several bits, all must be set; route and draw test visible and enabled or shown
        // together this way.
        return (this.flags & flag) == flag;
    }

    final SceneNode setActive(final boolean active)
    {
        return this.setFlag(FLAG_ACTIVE, active);
    }

    final boolean isActive()
    {
        return this.hasFlag(FLAG_ACTIVE);
    }

    final SceneNode setVisible(final boolean visible)
    {
        return this.setFlag(FLAG_VISIBLE, visible);
    }

    final boolean isVisible()
    {
        return this.hasFlag(FLAG_VISIBLE);
    }

    /**
     * Controls FLAG_SELECTABLE, whether a grid may focus the node.
     */
    final SceneNode setHighlighted(final boolean selectable)
    {
        return this.setFlag(FLAG_SELECTABLE, selectable);
    }

    final SceneNode setEnabled(final boolean enabled)
    {
        return this.setFlag(FLAG_ENABLED, enabled);
    }

    final SceneNode setFocusable(final boolean shown)
    {
        // Controls FLAG_SHOWN, whether the node and all below it are drawn.
        return this.setFlag(FLAG_SHOWN, shown);
    }

    final SceneNode setFocused(final boolean focused)
    {
        return this.setFlag(FLAG_FOCUSED, focused);
    }

    final boolean isFocused()
    {
        return this.hasFlag(FLAG_FOCUSED);
    }

    /*-------------------------------*\
    |* # PLACE                       *|
    \*-------------------------------*/

    final SceneNode setPosition(final int x, final int y)
    {
        this.position.x = x;
        this.position.y = y;
        return this;
    }

    final void setX(final int x)
    {
        this.position.x = x;
    }

    final void setY(final int y)
    {
        this.position.y = y;
    }

    final Position getScreenPosition()
    {
        // The sum of the positions of this node and all its ancestors.
        final Position screen = new Position();

        for (SceneNode node = this; node != null; node = node.parent)
        {
            screen.x += node.position.x;
            screen.y += node.position.y;
        }

        return screen;
    }

    final void setValue(final int value)
    {
        this.value = value;
    }

    final void setListener(final Scene listener)
    {
        this.listener = listener;
    }

    final Scene getListener()
    {
        return this.listener;
    }

    /*-------------------------------*\
    |* # FRAME                       *|
    \*-------------------------------*/

    /**
     * One frame of the tree: motions and timed effects advance, then the pending key command goes to
     * the enabled parts and is used up.
     */
    final void handleInput(final Scene scene)
    {
        // Motions and updates run before input, and they still run when there is no game.
        this.animate();
        final GameController game = GameController.getInstance();

        if (game == null)
        {
            return;
        }

        // Snapshot before routing: the command is cleared only if nothing set a new one meanwhile,
        // so a command set during routing carries to the next frame.
        final int pending = game.pendingCommand;
        command = pending;
        this.route();

        if (pending != 0 && game.pendingCommand == pending)
        {
            game.pendingCommand = 0;
        }
    }

    /** The key command of this frame, 0 once a scene has taken it. */
    static int pending()
    {
        return command;
    }

    /** Hands the command to a scene, which uses it up for this frame. */
    static void deliver(final Scene scene, final SceneNode node, final int key)
    {
        // Zeroed before onCommand, so the scene may set a new one, and later parts in route see 0
        // and stop.
        command = 0;
        scene.onCommand(node, key);
    }

    private void animate()
    {
        // step returns true when the motion is done, and it is then dropped.
        if (this.motion != null && this.motion.step(this))
        {
            this.motion = null;
        }

        if (this.isActive())
        {
            // From the end, so an update that removes its own part skips no other.
            for (int i = this.components.size() - 1; i >= 0; --i)
            {
                ((Component) this.components.elementAt(i)).update(this);
            }
        }

        for (SceneNode node = this.firstChild; node != null; )
        {
            // The next sibling is read first, so a child that detaches itself does not cut the
            // walk.
            final SceneNode next = node.nextSibling;
            node.animate();
            node = next;
        }
    }

    /**
     * Offers the command to this node's parts, when it is active, and to the nodes below; hidden or
     * disabled nodes take none. True when something took it.
     */
    final boolean route()
    {
        // Needs both visible and enabled; an inactive node still passes the command below it.
        if (!this.hasFlag(FLAG_VISIBLE | FLAG_ENABLED))
        {
            return false;
        }

        // A grid on an active node routes its whole subtree; the node's own parts and children are
        // not offered the command directly.
        final Grid grid = this.isActive() ? Grid.forNode(this) : null;

        if (grid != null)
        {
            return grid.route(this);
        }

        boolean used = false;

        // Stops at the first part that takes the command, or once a scene has used it up.
        for (int i = 0; i < this.components.size() && !used && this.isActive() && command != 0; ++i)
        {
            used = ((Component) this.components.elementAt(i)).handle(this, command);
        }

        // Every enabled part below hears the command: pagers that move together stay in step
        for (SceneNode node = this.firstChild; node != null; )
        {
            final SceneNode next = node.nextSibling;
            // route comes before the or, so every child is routed even when the command is already
            // used.
            used = node.route() || used;
            node = next;
        }

        return used;
    }

    static void paint(final SceneNode node, final Graphics g)
    {
        final SceneNode parent = node.parent;
        // Starting from the parent's screen position puts a subtree painted alone where a full
        // draw would.
        final Position origin = parent == null ? new Position() : parent.getScreenPosition();
        node.draw(g, origin.x, origin.y);
    }

    private void draw(final Graphics g, final int originX, final int originY)
    {
        // Needs both visible and shown; otherwise the whole subtree is skipped.
        if (!this.hasFlag(FLAG_VISIBLE | FLAG_SHOWN))
        {
            return;
        }

        for (int i = 0; i < this.components.size(); ++i)
        {
            // One hiding part skips the node and everything below it, even an inactive node.
            if (((Component) this.components.elementAt(i)).hides())
            {
                return;
            }
        }

        final int x = originX + this.position.x;
        final int y = originY + this.position.y;

        // An inactive node's own parts rest; the nodes below it still show
        for (int i = 0; i < this.components.size() && this.isActive(); ++i)
        {
            ((Component) this.components.elementAt(i)).paint(this, g, x, y);
        }

        for (SceneNode node = this.firstChild; node != null; node = node.nextSibling)
        {
            node.draw(g, x, y);
        }
    }
}
