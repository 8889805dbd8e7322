/*
 * Static builders that put SceneNodes together from parts. ImageItem draws images, TextBlock holds
 * text, and Button parts give a box its fill and frame. Boxed text is first built as a plain text
 * node; its TextBlock and children are then taken onto an outer node that reports to the scene and
 * may set the soft-key labels through GameController. Buttons hold three image ids and an optional
 * label child centred on the first image.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Builds the nodes the screens are made of: images, sprites, icons, texts, text boxes and dialogs
 * with their soft-key labels, and buttons with their normal, focused and pressed images.
 */
final class NodeFactory
{
    /** Box styles of a text box: 1 fills it, 2 and 4 outline it, 64 does both; 128 leaves it to art. */
    static final int BOX_FILL = 1;
    /**
     * Equals 6, so a style with bit 2 or bit 4 set gets a frame.
     */
    static final int BOX_FRAME = 2 | 4;
    static final int BOX_PANEL = 64;

    /**
     * The gap between a box edge and its text, and between a box corner and its icons.
     */
    private static final int PAD = 2;
    /**
     * The gap between a full-screen page and the screen edges and soft-key bar.
     */
    private static final int PAGE_MARGIN = 4;

    private NodeFactory()
    {
    }

    /*-------------------------------*\
    |* # IMAGES                      *|
    \*-------------------------------*/

    static SceneNode createImageNode(final short id, final int x, final int y, final int anchor, final int frame)
    {
        // Plain images get node id -1.
        return createIconNode(id, x, y, anchor, frame, (byte) -1);
    }

    /** An image whose anchor, when flipAnchor is set, is turned left for right. */
    static SceneNode createSpriteNode(final short id, final int x, final int y, final int anchor, final int frame,
            final boolean flipAnchor)
    {
        int turned = anchor;

        if (flipAnchor && (anchor & (Graphics.LEFT | Graphics.RIGHT)) != 0)
        {
            // XOR swaps the two bits: LEFT|TOP becomes RIGHT|TOP. An HCENTER anchor has neither
            // bit and is left as it is.
            turned = anchor ^ (Graphics.LEFT | Graphics.RIGHT);
        }

        return createImageNode(id, x, y, turned, frame);
    }

    static SceneNode createIconNode(final short id, final int x, final int y, final int anchor, final int frame,
            final byte nodeId)
    {
        final SceneNode node = new SceneNode(nodeId);
        node.setPosition(x, y);
        node.addComponent(new ImageItem(id, frame, anchor));
        return node;
    }

    /*-------------------------------*\
    |* # TEXT                        *|
    \*-------------------------------*/

    static SceneNode createTextNode(final String text, final byte id, final int x, final int y, final int anchor,
            final byte font)
    {
        return createTextNode(text, id, x, y, anchor, font, -1, -1, false);
    }

    static SceneNode createTextNode(final String text, final byte id, final int x, final int y, final int anchor,
            final byte font, final int width, final int height, final boolean more)
    {
        final SceneNode node = new SceneNode(id);
        node.setPosition(x, y);
        // Pushes text inward from the side it is anchored to: +2 for LEFT, -2 for RIGHT, 0 when
        // centred. It applies only when a width is given.
        final int inset = (anchor & Graphics.LEFT) != 0 ? PAD : (anchor & Graphics.RIGHT) != 0 ? -PAD : 0;
        final TextBlock block = new TextBlock(text, font, anchor, width > 0 ? inset : 0, 0);
        // The text width leaves PAD on each side, so a box 100 wide gets 96. A width of 0 or below
        // is passed on as it is.
        node.addComponent(block.setWidth(width > 0 ? width - 2 * PAD : width).setHeight(height));
        // Runs after the width and height are set, which the layout uses.
        block.layout();

        if (more)
        {
            // The width less the anchor's offset from the left edge gives the distance from the
            // anchor to the right edge; the icon goes PAD inside that corner.
            final int right = width - ImageItem.anchorX(anchor, width) - PAD;
            final int bottom = height - ImageItem.anchorY(anchor, height) - PAD;
            node.addChild(createIconNode((short) 13, right, bottom, Graphics.BOTTOM | Graphics.RIGHT, 0, (byte) 44));
        }

        return node;
    }

    /** A page of text over the screen above the soft keys, scrolled with up and down. */
    static SceneNode createTextNode(final String text, final int leftKey, final int rightKey, final byte id,
            final Scene scene, final byte font, final int style, final int background, final int border,
            final int anchor)
    {
        // On a screen 240 wide the page is 232 wide.
        final int width = GameApp.width - 2 * PAGE_MARGIN;
        final int height = GameApp.footerY - 2 * PAGE_MARGIN;
        final SceneNode node = createTextNode(text, leftKey, rightKey, id, scene, font, style, width, height,
                background, border, anchor);
        // Centres the page across the screen and within the height above the soft-key bar.
        node.setPosition(GameApp.centerX, GameApp.footerY / 2);
        final int right = width / 2 - PAD;
        // Icons 16 and 13 sit PAD inside the top-right and bottom-right corners and are set
        // unfocusable.
        node.addChild(createIconNode((short) 16, right, -height / 2 + PAD, Graphics.TOP | Graphics.RIGHT, 0,
                (byte) 41).setFocusable(false));
        node.addChild(createIconNode((short) 13, right, height / 2 - PAD, Graphics.BOTTOM | Graphics.RIGHT, 0,
                (byte) 42).setFocusable(false));
        return node;
    }

    static SceneNode createTextNode(final String text, final int leftKey, final int rightKey, final byte id,
            final Scene scene, final byte font, final int style, final int width, final int height,
            final int background, final int border, final int anchor)
    {
        return createTextNode(text, leftKey, rightKey, id, scene, font, style, width, height, background, border,
                anchor, false);
    }

    /** A text box of the given size and style that sets the soft-key labels (string ids, -1 for none). */
    static SceneNode createTextNode(final String text, final int leftKey, final int rightKey, final byte id,
            final Scene scene, final byte font, final int style, final int width, final int height,
            final int background, final int border, final int anchor, final boolean more)
    {
        final SceneNode node = new SceneNode(id);
        // The scene is the listener that commands on this box go to.
        node.setListener(scene);

        // Style 64 matches this test and the frame test below, giving fill and frame. Style 128
        // matches neither, so no Button is added.
        if ((style & (BOX_FILL | BOX_PANEL)) != 0)
        {
            node.addComponent(new Button(0, anchor).configure(width, height, background, true));
        }

        if ((style & (BOX_FRAME | BOX_PANEL)) != 0)
        {
            node.addComponent(new Button(0, anchor).configure(width, height, border, false));
        }

        // A temporary node built at (0, 0) only to supply the TextBlock and any icon; its own
        // position is not used.
        final SceneNode textNode = createTextNode(text, id, 0, 0, anchor, font, width, height, more);
        final Component block = textNode.getComponent(TextBlock.TYPE);
        node.addComponent(block);

        // Each pass reads textNode.firstChild anew, so the loop ends only once addChild has taken
        // that child off textNode.
        for (SceneNode child = textNode.firstChild; child != null; child = textNode.firstChild)
        {
            node.addChild(child);
        }

        final GameController game = GameController.getInstance();

        // Labels change only when a controller exists and at least one key id is 0 or more.
        if (game != null && (leftKey >= 0 || rightKey >= 0))
        {
            game.setButtonText(leftKey, rightKey);
        }

        return node;
    }

    /** A yes / no question. */
    static SceneNode createDialog(final int stringId, final Scene scene)
    {
        // A filled and framed box, centred on its node, with font 1 and string ids 8 and 9 as the
        // soft-key labels.
        return createTextNode(GameController.getString(stringId), 8, 9, (byte) 37, scene, (byte) 1,
                BOX_FILL | BOX_FRAME, 16729234, 14737632, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** The height of the text wrapped into a box of the width, plus extra, at most max. */
    static int measureText(final String text, final byte font, final int extra, final int width, final int max)
    {
        // Wraps to the same width createTextNode gives the text (width less 2 * PAD). Three lines
        // of height 13 plus an extra 10 give 49, cut to max if that is smaller.
        return Math.min(GameController.fonts[font].getWrappedHeight(text, width - 2 * PAD) + extra, max);
    }

    static void setText(final SceneNode node, final String text)
    {
        final TextBlock block = TextBlock.fromNode(node);

        if (block != null)
        {
            block.setText(text);
        }
    }

    /*-------------------------------*\
    |* # BUTTONS                     *|
    \*-------------------------------*/

    /** A button: its images (normal, focused, pressed) and its label in node 5, centred on the image. */
    static SceneNode createButtonNode(final String label, final byte id, final int x, final int y,
            final short[] images, final Scene scene, final int anchor, final byte font)
    {
        final SceneNode node = new SceneNode(id);
        node.setPosition(x, y);
        node.setListener(scene);
        // Gets the whole id array: normal, focused and pressed.
        node.addComponent(new ImageItem(images, 0, anchor, 0, 0));

        if (label != null)
        {
            // Size comes from the box of the first image, or from the image itself when it has
            // none.
            final int width = Assets.getWidth(images[0]);
            final int height = Assets.getHeight(images[0]);
            // Centres the label on the image: with a LEFT|TOP anchor and an image 60 wide, the
            // label sits at x = 30.
            node.addChild(createTextNode(label, (byte) 5, width / 2 - ImageItem.anchorX(anchor, width),
                    height / 2 - ImageItem.anchorY(anchor, height), Graphics.HCENTER | Graphics.VCENTER, font));
        }

        return node;
    }

    static void applyPalette(final SceneNode node, final short[] images)
    {
        final ImageItem item = (ImageItem) node.getComponent(ImageItem.TYPE);

        if (item != null)
        {
            item.setIds(images);
        }
    }

    /** The node that the given part of a dialog belongs to. */
    static SceneNode componentOf(final SceneNode node)
    {
        // A part of a dialog is a direct child of the dialog node, so its parent is returned.
        return node.parent;
    }
}
