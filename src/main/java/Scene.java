/**
 * A screen that takes the commands of its nodes: fire on a focused button or item, or the key command
 * that a held item passes on.
 */
public interface Scene
{
    void onCommand(SceneNode node, int command);
}
