package unnamed;

/**
 * Three parallel short arrays of equal length.
 */
public class IndexBuffer
{
    public short size;
    public short[] keys;
    public short[] hashes;
    public short[] offsets;

    /**
     * All three arrays share length cap, which size also records.
     */
    public IndexBuffer(short cap)
    {
        size = cap;
        keys = new short[cap];
        hashes = new short[cap];
        offsets = new short[cap];
    }
}
