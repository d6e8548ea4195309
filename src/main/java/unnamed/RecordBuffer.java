package unnamed;

/**
 * Fixed-size set of parallel per-slot arrays sized {@code size}, plus two
 * {@link Cell} pools and a working {@link Cell}.
 */
public class RecordBuffer
{
    /** Slot count. */
    public short size;

    public byte[] tags;

    public short[] ids;

    public byte[] marks;

    public short[] timers;

    public short[] counters;

    public Cell[] leftEntries;

    public Cell[] rightEntries;

    public boolean dirty;

    public Cell header;

    /**
     * All five per-slot arrays get length slotCount, and a negative size throws
     * NegativeArraySizeException. Both Cell pools stay null here.
     */
    public RecordBuffer(short slotCount)
    {
        size = slotCount;
        tags = new byte[slotCount];
        ids = new short[slotCount];
        marks = new byte[slotCount];
        timers = new short[slotCount];
        counters = new short[slotCount];
        header = new Cell();
        dirty = false;
    }
}
