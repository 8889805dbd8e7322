/** The game's random numbers. */
final class Random
{
    private static final java.util.Random SOURCE = new java.util.Random();

    private Random()
    {
    }

    /** A number from low up to, but not including, high; low when the range is empty. */
    static int nextInt(final int low, final int high)
    {
        return high <= low ? low : low + SOURCE.nextInt(high - low);
    }
}
