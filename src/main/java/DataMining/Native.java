package DataMining;

import java.nio.ByteBuffer;

/**
 * Matches sectors against a signature tree: a run of records to the end of the array, each the
 * signature id as a big-endian 4-byte int, the signature's length in bytes as a big-endian 4-byte
 * int, then the signature's bytes. Where several records match a sector, the first one wins.
 */
public class Native
{
    private static ByteBuffer __SignatureTree;
    private static ByteBuffer __Buffer;

    public static void Initialize(byte[] signatureTree)
    {
        __SignatureTree = ByteBuffer.wrap(signatureTree);
    }

    /**
     * Returns the id of the signature that the sector at offset starts with, or -1 for none.
     */
    public static int MatchSignature(ByteBuffer buffer, int offset)
    {
        // The buffer comes with the first sector only; the later sectors are read from the kept one.
        if(buffer != null)
        {
            __Buffer = buffer;
        }

        for(int record = 0; record < __SignatureTree.limit(); record += 8 + __SignatureTree.getInt(record + 4))
        {
            int length = __SignatureTree.getInt(record + 4);

            // A signature that would run past the buffer's limit does not match.
            if(offset + length <= __Buffer.limit()
                && __Buffer.slice(offset, length).equals(__SignatureTree.slice(record + 8, length)))
            {
                return __SignatureTree.getInt(record);
            }
        }

        return -1;
    }
}
