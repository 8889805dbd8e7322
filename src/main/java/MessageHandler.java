/** Passes fire on its node, when the node has the focus, to the owner scene as command 5. */
final class MessageHandler extends Component
{
    static final byte TYPE = 6;

    Scene owner;

    MessageHandler()
    {
        super(TYPE);
    }

    boolean handle(final SceneNode node, final int command)
    {
        // Any other command, an unfocused node or no owner leaves the command for other parts.
        if (command != 5 || this.owner == null || !node.isFocused())
        {
            return false;
        }

        SceneNode.deliver(this.owner, node, command);
        return true;
    }
}
