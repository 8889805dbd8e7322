/**
 * Slides a node to (x, y): every frame it covers 1/speed of the way that is left, so speed 1 puts it
 * there at once and larger values glide.
 */
final class Motion
{
    private final int x;
    private final int y;
    private final int speed;

    Motion(final int x, final int y, final int speed)
    {
        this.x = x;
        this.y = y;
        this.speed = Math.max(1, speed);
    }

    /** Moves the node one frame along; true once it has arrived. */
    boolean step(final SceneNode node)
    {
        final int dx = this.x - node.position.x;
        final int dy = this.y - node.position.y;

        if (Math.abs(dx) <= this.speed && Math.abs(dy) <= this.speed)
        {
            node.setPosition(this.x, this.y);
            return true;
        }

        node.setPosition(node.position.x + dx / this.speed, node.position.y + dy / this.speed);
        return false;
    }
}
