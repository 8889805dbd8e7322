/*
 * Keeps named ints in a Hashtable on a node. setAttribute creates the part on first use.
 * getIntAttribute returns the fallback when the node, the part or the name is absent.
 */
import java.util.Hashtable;

/** Named int values kept on a node, such as the level a level-select entry starts. */
final class Attributes extends Component
{
    static final byte TYPE = 8;

    private final Hashtable values = new Hashtable();

    private Attributes()
    {
        super(TYPE);
    }

    static void setAttribute(final SceneNode owner, final String name, final int value)
    {
        Attributes attributes = (Attributes) owner.getComponent(TYPE);

        if (attributes == null)
        {
            attributes = new Attributes();
            owner.addComponent(attributes);
        }

        // Setting a name again replaces its value.
        attributes.values.put(name, new Integer(value));
    }

    static int getIntAttribute(final SceneNode owner, final String name, final int fallback)
    {
        final Attributes attributes = owner == null ? null : (Attributes) owner.getComponent(TYPE);
        final Integer value = attributes == null ? null : (Integer) attributes.values.get(name);
        return value == null ? fallback : value.intValue();
    }
}
