/*
 * Measures, wraps and draws text with a handset proportional font chosen from a small spec file.
 * Tracking adds a fixed gap after each character, both in stringWidth and when drawChars advances.
 * wrap splits at newlines and at spaces. draw first paints the outline copies one pixel out in
 * four directions, then the glyphs in their colour on top.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of the game's three fonts. Its glyph art is missing, so it draws with the handset's own font: the
 * font file names the size and style (lcdui constants), the colour of the glyphs and of their outline
 * (-1 for none), which keeps them readable on any background.
 */
final class BitmapFont
{
    private final Font font;
    private final int color;
    private final int outline;
    private int tracking;

    BitmapFont(final String file)
    {
        // These defaults stand when the file cannot be opened; if a read fails partway, the values
        // read before it are kept.
        int size = Font.SIZE_SMALL;
        int style = Font.STYLE_PLAIN;
        int rgb = 0;
        int edge = -1;

        try
        {
            // Drops the first character of the name, since openStream puts its own "/" in front.
            final DataInputStream in = Assets.openStream(file.substring(1));
            size = in.readByte();
            style = in.readByte();
            rgb = in.readInt();
            edge = in.readInt();
            in.close();
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.color = rgb;
        this.outline = edge;
    }

    /** Extra pixels between two characters, negative to set them closer. */
    void setTracking(final int tracking)
    {
        this.tracking = tracking;
    }

    int getHeight()
    {
        return this.font.getHeight();
    }

    int getLineHeight()
    {
        return this.font.getHeight() + 1;
    }

    int stringWidth(final String text)
    {
        // Tracking applies between characters only: "abc" with tracking -1 is one pixel narrower
        // for each of its two gaps.
        return text.length() == 0 ? 0 : this.font.stringWidth(text) + this.tracking * (text.length() - 1);
    }

    /** The lines of the text: broken at '\n' and, with a width above 0, between words that do not fit. */
    String[] wrap(final String text, final int width)
    {
        final Vector lines = new Vector();
        int start = 0;

        // The <= gives a final empty line after a trailing '\n', and one empty line for "".
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);

            if (end < 0)
            {
                end = text.length();
            }

            String rest = text.substring(start, end);

            while (width > 0 && this.stringWidth(rest) > width)
            {
                int cut = rest.length();

                do
                {
                    // Walks back through the spaces until the part before one fits the width.
                    cut = rest.lastIndexOf(' ', cut - 1);
                } while (cut > 0 && this.stringWidth(rest.substring(0, cut)) > width);

                // No space leaves a fitting start, so the rest stays as one line wider than the
                // width.
                if (cut <= 0)
                {
                    break;
                }

                lines.addElement(rest.substring(0, cut));
                // The space at the cut is dropped, so the next line starts at the following word.
                rest = rest.substring(cut + 1);
            }

            lines.addElement(rest);
            start = end + 1;
        }

        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    int getWrappedHeight(final String text, final int width)
    {
        return this.wrap(text, width).length * this.getLineHeight();
    }

    void draw(final Graphics g, final String text, final int x, final int y, final int anchor)
    {
        if (text == null)
        {
            return;
        }

        g.setFont(this.font);
        final int left = x - ImageItem.anchorX(anchor, this.stringWidth(text));
        // VCENTER is done by raising the top by half the font height, since drawChar is not given
        // VCENTER.
        final int top = y - ((anchor & Graphics.VCENTER) != 0 ? this.font.getHeight() / 2 : 0);
        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);

        if (vertical == 0)
        {
            vertical = Graphics.TOP;
        }

        // The outline copies go first so the glyphs in the main colour cover their middle.
        if (this.outline >= 0)
        {
            g.setColor(this.outline);
            this.drawChars(g, text, left - 1, top, vertical);
            this.drawChars(g, text, left + 1, top, vertical);
            this.drawChars(g, text, left, top - 1, vertical);
            this.drawChars(g, text, left, top + 1, vertical);
        }

        g.setColor(this.color);
        this.drawChars(g, text, left, top, vertical);
    }

    private void drawChars(final Graphics g, final String text, int left, final int top, final int vertical)
    {
        for (int i = 0; i < text.length(); ++i)
        {
            final char c = text.charAt(i);
            g.drawChar(c, left, top, vertical | Graphics.LEFT);
            // Each character advances by its own width plus the tracking.
            left += this.font.charWidth(c) + this.tracking;
        }
    }
}
