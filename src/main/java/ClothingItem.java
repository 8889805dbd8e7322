/**
 * A piece of clothing from the ClothingItems_*.bin tables: its id (also its image id), its place, the
 * style features it carries (tags), the styles it is excluded from, and whether it is a dress.
 */
final class ClothingItem
{
    /** The loaded tables: [set][slot][item]. */
    static ClothingItem[][][] table;

    short id;
    byte slot;
    boolean dress;
    short[] tags;
    short[] excludeIds;

    static ClothingItem byId(final int id)
    {
        if (table == null)
        {
            return null;
        }

        for (int set = 0; set < table.length; ++set)
        {
            for (int slot = 0; slot < table[set].length; ++slot)
            {
                final ClothingItem[] items = table[set][slot];

                for (int i = 0; items != null && i < items.length; ++i)
                {
                    if (items[i].id == id)
                    {
                        return items[i];
                    }
                }
            }
        }

        return null;
    }

    static int slotOf(final int id)
    {
        final ClothingItem item = byId(id);
        return item == null ? 0 : item.slot;
    }

    boolean hasTag(final int tag)
    {
        for (int i = 0; this.tags != null && i < this.tags.length; ++i)
        {
            if (this.tags[i] == tag)
            {
                return true;
            }
        }

        return false;
    }
}
