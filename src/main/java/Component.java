import javax.microedition.lcdui.Graphics;

/**
 * A part of a SceneNode: drawn with it, updated every frame while it is active and offered the key
 * commands that reach it. The type tells the parts of a node apart (see SceneNode.getComponent).
 */
abstract class Component
{
    final byte type;
    SceneNode node;

    Component(final byte type)
    {
        this.type = type;
    }

    void update(final SceneNode owner)
    {
        // Most parts do not change from frame to frame
    }

    void paint(final SceneNode owner, final Graphics g, final int x, final int y)
    {
        // Parts that only hold data draw nothing
    }

    boolean handle(final SceneNode owner, final int command)
    {
        return false;
    }

    boolean hides()
    {
        return false;
    }
}
