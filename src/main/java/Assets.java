/*
 * Loads and caches the game's jar resources and saved data. Images are loaded on first request and
 * kept in a static table by id. Boxes (x, y, width, height per id) are read once by loadBoxes.
 * Offset and size queries answer from the box when one exists. Otherwise offsets are 0, and sizes
 * come from the image itself, which is loaded on demand. Saves live as a single record in a record
 * store named after the file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's resources: images by id (/img/ID.png, kept until clear()), their sizes and layer offsets
 * from bbox.bin, the data files in the jar, and saved files in record stores.
 */
final class Assets
{
    /**
     * Image cache keyed by the Integer of the id. A failed load stores nothing, so the next
     * getImage tries again.
     */
    private static final Hashtable images = new Hashtable();
    /**
     * Each entry maps an id to {x, y, width, height}; clear() leaves this table untouched.
     */
    private static final Hashtable boxes = new Hashtable();

    private Assets()
    {
    }

    /** Reads the table of image ids: a short count, then id, x, y, width, height (shorts) for each. */
    static void loadBoxes(final String fileName)
    {
        // For a missing file openStream returns null, so the first read throws and the catch below
        // ends the load with no boxes added.
        final DataInputStream in = openStream(fileName);

        try
        {
            final int count = in.readShort();

            for (int i = 0; i < count; ++i)
            {
                final short id = in.readShort();
                final short[] box = new short[4];

                for (int j = 0; j < box.length; ++j)
                {
                    box[j] = in.readShort();
                }

                // A repeated id replaces the box stored for it earlier.
                boxes.put(new Integer(id), box);
            }

            // When a read fails partway, the boxes already read stay in the table.
            in.close();
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    static void loadSprites(final short[] ids)
    {
        for (int i = 0; i < ids.length; ++i)
        {
            getImage(ids[i]);
        }
    }

    static Image getImage(final short id)
    {
        final Integer key = new Integer(id);
        Image image = (Image) images.get(key);

        if (image == null)
        {
            try
            {
                image = Image.createImage("/img/" + id + ".png");
                images.put(key, image);
            }
            catch (final Exception e)
            {
                // Returns null here and caches nothing.
                System.out.println("no image " + id);
            }
        }

        return image;
    }

    static boolean isLoaded(final short id)
    {
        return images.containsKey(new Integer(id));
    }

    static void clear()
    {
        images.clear();
    }

    private static short[] box(final short id)
    {
        return (short[]) boxes.get(new Integer(id));
    }

    static int getOffsetX(final short id)
    {
        final short[] box = box(id);
        return box == null ? 0 : box[0];
    }

    static int getOffsetY(final short id)
    {
        final short[] box = box(id);
        return box == null ? 0 : box[1];
    }

    static int getWidth(final short id)
    {
        final short[] box = box(id);
        // The image is loaded only when no box exists. An id with box {3, -2, 20, 30} gives width
        // 20 without touching the image; an id with neither box nor image gives 0.
        final Image image = box == null ? getImage(id) : null;
        return box != null ? box[2] : image == null ? 0 : image.getWidth();
    }

    static int getHeight(final short id)
    {
        final short[] box = box(id);
        final Image image = box == null ? getImage(id) : null;
        return box != null ? box[3] : image == null ? 0 : image.getHeight();
    }

    static DataInputStream openStream(final String fileName)
    {
        final InputStream in = Assets.class.getResourceAsStream("/" + fileName);
        return in == null ? null : new DataInputStream(in);
    }

    /** Keeps the bytes as the one record of the record store of that name. */
    static void saveFile(final String name, final ByteArrayOutputStream bytes) throws Exception
    {
        final byte[] data = bytes.toByteArray();
        final RecordStore store = RecordStore.openRecordStore(name, true);

        try
        {
            // The first save adds record 1; every later save overwrites the record whose id is one
            // below the next id, which is that same record.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            }
        }
        finally
        {
            // Closing in finally releases the store even when adding or setting the record throws.
            store.closeRecordStore();
        }
    }

    /** The saved record of that name, or null when nothing was saved. */
    static DataInputStream openSaveFile(final String name)
    {
        try
        {
            // With createIfNecessary false, a store that was never saved throws, and the catch
            // below turns that into null.
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final byte[] data;

            try
            {
                data = store.getNumRecords() == 0 ? null : store.getRecord(store.getNextRecordID() - 1);
            }
            finally
            {
                store.closeRecordStore();
            }

            return data == null ? null : new DataInputStream(new java.io.ByteArrayInputStream(data));
        }
        catch (final Exception e)
        {
            return null;
        }
    }
}
