/*
 * Holds a string with its font, anchor, offset and optional wrap width and box height, and breaks
 * it into lines through the font's wrap whenever the text changes or a line list is first needed.
 * In a box, a scroll count picks the first line shown; handle moves it by one for commands 3 and
 * 4, and update sets whether the up and down arrow children can take focus. Paint clips to the
 * box, shifts the lines by the scroll, then restores the full-screen clip.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Text in one of the game's fonts, drawn at its node by an anchor. With a width it wraps; with a
 * height it is a box whose lines scroll with up and down, showing the node's arrows 41 and 42 while
 * lines lie above or below.
 */
final class TextBlock extends Component
{
    /**
     * Key under which a node stores its text block.
     */
    static final byte TYPE = 3;

    private String text;
    private final byte font;
    private final int anchor;
    private final int x;
    private final int y;
    /**
     * Zero or below means unset; a height of zero or below leaves the text unboxed and
     * unscrollable.
     */
    private int width = -1;
    private int height = -1;
    private String[] lines;
    private int scroll;

    TextBlock(final String text, final byte font)
    {
        this(text, font, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Takes x before anchor, unlike the five-argument constructor, and gives y zero.
     */
    TextBlock(final String text, final byte font, final int x, final int anchor)
    {
        this(text, font, anchor, x, 0);
    }

    TextBlock(final String text, final byte font, final int anchor, final int x, final int y)
    {
        super(TYPE);
        this.text = text == null ? "" : text;
        this.font = font;
        this.anchor = anchor;
        this.x = x;
        this.y = y;
    }

    static TextBlock fromNode(final SceneNode owner)
    {
        return owner == null ? null : (TextBlock) owner.getComponent(TYPE);
    }

    TextBlock setWidth(final int width)
    {
        this.width = width;
        return this;
    }

    TextBlock setHeight(final int height)
    {
        this.height = height;
        return this;
    }

    /**
     * Lays out at once so lines and scroll match the new text.
     */
    void setText(final String text)
    {
        this.text = text == null ? "" : text;
        this.layout();
    }

    /** Breaks the text into the lines that fit the width. */
    void layout()
    {
        final BitmapFont bitmapFont = GameController.fonts[this.font];

        if (bitmapFont != null)
        {
            this.lines = bitmapFont.wrap(this.text, this.width);
            // Shortened text could leave the scroll past the last line, so it is pulled back in
            // range.
            this.scroll = Math.min(this.scroll, this.maxScroll(bitmapFont));
        }
    }

    private int maxScroll(final BitmapFont bitmapFont)
    {
        if (this.height <= 0 || this.lines == null)
        {
            return 0;
        }

        // Lines past one full box, e.g. 10 lines in a 48-pixel box of 12-pixel lines show 4, so
        // the scroll tops out at 6.
        return Math.max(0, this.lines.length - this.height / bitmapFont.getLineHeight());
    }

    /**
     * Command 3 scrolls up and 4 down; true only when the scroll really moved, so presses at
     * either end report nothing done.
     */
    boolean handle(final SceneNode owner, final int command)
    {
        final BitmapFont bitmapFont = GameController.fonts[this.font];

        if (bitmapFont == null || (command != 3 && command != 4))
        {
            return false;
        }

        final int previous = this.scroll;
        this.scroll = Math.max(0, Math.min(this.maxScroll(bitmapFont), this.scroll + (command == 3 ? -1 : 1)));
        return this.scroll != previous;
    }

    void update(final SceneNode owner)
    {
        final BitmapFont bitmapFont = GameController.fonts[this.font];

        if (this.height <= 0 || bitmapFont == null)
        {
            return;
        }

        if (this.lines == null)
        {
            this.layout();
        }

        final SceneNode up = owner.findChild((byte) 41);
        final SceneNode down = owner.findChild((byte) 42);

        if (up != null)
        {
            up.setFocusable(this.scroll > 0);
        }

        if (down != null)
        {
            down.setFocusable(this.scroll < this.maxScroll(bitmapFont));
        }
    }

    void paint(final SceneNode owner, final Graphics g, final int nodeX, final int nodeY)
    {
        final BitmapFont bitmapFont = GameController.fonts[this.font];

        if (bitmapFont == null)
        {
            return;
        }

        if (this.lines == null)
        {
            this.layout();
        }

        final int lineHeight = bitmapFont.getLineHeight();
        final int left = nodeX + this.x;
        // Each line is drawn from its own top, so only the horizontal part of the anchor is kept.
        final int align = (this.anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) | Graphics.TOP;
        int top;

        if (this.height > 0)
        {
            // The vertical anchor applies to the box, not to the text inside it.
            top = nodeY + this.y - ImageItem.anchorY(this.anchor, this.height);
            g.clipRect(0, top, GameApp.width, this.height);
            top -= this.scroll * lineHeight;

            // Text shorter than a centred box sits in its middle
            if ((this.anchor & Graphics.VCENTER) != 0 && this.lines.length * lineHeight < this.height)
            {
                top += (this.height - this.lines.length * lineHeight) / 2;
            }
        }
        else
        {
            // Without a box the vertical anchor applies to all lines together.
            top = nodeY + this.y - ImageItem.anchorY(this.anchor, this.lines.length * lineHeight);
        }

        for (int i = 0; i < this.lines.length; ++i)
        {
            bitmapFont.draw(g, this.lines[i], left, top + i * lineHeight, align);
        }

        g.setClip(0, 0, GameApp.width, GameApp.height);
    }
}
