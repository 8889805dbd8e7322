import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image drawn at its node: one image id, or the normal / focused / pressed images of a button. The
 * image's offset from bbox.bin is added after anchoring (layers of a figure), except for thumbnails
 * (FLAG_THUMBNAIL), which are drawn plain and lowered by their node's value. A clothing item shows its
 * thumbnail while it lies in the pool and its layer once it is taken.
 */
final class ImageItem extends Component
{
    static final byte TYPE = 13;
    static final int FLAG_THUMBNAIL = 4096;

    /** Images made while this is set are drawn mirrored. */
    static boolean mirrored;
    /** Images made while this is set are loaded when first drawn, not when made. */
    static boolean batchMode;

    private short[] ids;
    private final int frame;
    private final int anchor;
    private final int x;
    private final int y;
    private final boolean mirror;
    private int flags;
    private boolean active = true;

    ImageItem(final short id)
    {
        this(new short[] {id}, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
    }

    ImageItem(final short id, final int frame, final int anchor)
    {
        this(new short[] {id}, frame, anchor, 0, 0);
    }

    ImageItem(final short id, final int anchor, final int x, final int y)
    {
        this(new short[] {id}, 0, anchor, x, y);
    }

    ImageItem(final short[] ids, final int frame, final int anchor, final int x, final int y)
    {
        super(TYPE);
        this.ids = ids;
        this.frame = frame;
        this.anchor = anchor;
        this.x = x;
        this.y = y;
        // Captured once from the static flag, so changing mirrored later leaves items already made
        // as they are.
        this.mirror = mirrored;

        // With batchMode set, nothing is loaded here and loading is left to a later init call.
        if (!batchMode)
        {
            this.init();
        }
    }

    /** Loads the images now. */
    void init()
    {
        Assets.loadSprites(this.ids);
    }

    void setFlags(final int flags)
    {
        this.flags = flags;
    }

    void setActive(final boolean active)
    {
        this.active = active;
    }

    void setIds(final short[] ids)
    {
        this.ids = ids;
    }

    static int anchorX(final int anchor, final int width)
    {
        // RIGHT wins over HCENTER, and no horizontal flag means left; width 30 with HCENTER gives
        // 15.
        return (anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width / 2 : 0;
    }

    static int anchorY(final int anchor, final int height)
    {
        // BASELINE is treated like BOTTOM.
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? height
                : (anchor & Graphics.VCENTER) != 0 ? height / 2 : 0;
    }

    /** Normal, focused, or pressed: pressed while some node above it no longer takes input. */
    private short currentId(final SceneNode owner)
    {
        // Fewer than three ids is a plain image, and an unfocused button always shows its normal
        // image.
        if (this.ids.length < 3 || !owner.isFocused())
        {
            return this.ids[0];
        }

        // The walk starts at the node itself, so a disabled button also counts as pressed.
        for (SceneNode node = owner; node != null; node = node.parent)
        {
            if (!node.hasFlag(SceneNode.FLAG_ENABLED))
            {
                return this.ids[2];
            }
        }

        return this.ids[1];
    }

    void paint(final SceneNode owner, final Graphics g, final int nodeX, final int nodeY)
    {
        final NodeData data = NodeData.above(owner);

        // Thumbnails draw only while their item is unlinked and layers only while it is linked;
        // outside any item both draw.
        if (!this.active || data != null && ((this.flags & FLAG_THUMBNAIL) != 0) == data.isLinked())
        {
            return;
        }

        final short id = this.currentId(owner);
        final Image image = Assets.getImage(id);

        // An image that is not loaded draws nothing.
        if (image == null)
        {
            return;
        }

        final int width = Assets.getWidth(id);
        final int height = Assets.getHeight(id);
        int left = nodeX + this.x - anchorX(this.anchor, width);
        int top = nodeY + this.y - anchorY(this.anchor, height);

        if ((this.flags & FLAG_THUMBNAIL) != 0)
        {
            top += owner.value;
        }
        else
        {
            // A mirrored layer flips the sign of its horizontal offset.
            left += this.mirror ? -Assets.getOffsetX(id) : Assets.getOffsetX(id);
            top += Assets.getOffsetY(id);
        }

        // frame picks a cell of a horizontal strip: frame 2 of a 20-wide image reads from x 40.
        // The anchor is already applied, hence TOP | LEFT.
        g.drawRegion(image, this.frame * width, 0, width, height,
                this.mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
