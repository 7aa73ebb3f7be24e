/*
 * Checks SignatureFinder end to end. Tree builds records in Native's layout, Sectors places text
 * at 512-byte sector starts, and Scan runs one buffer through a started finder, waits, flushes and
 * stops it. The tests cover which sectors are recorded under which LBA and id, stopping a thread
 * blocked on its wait, and argument checks.
 */
package DataMining;

import static org.junit.Assert.*;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;

public class SignatureFinderTest
{
    // Builds a signature tree from id, signature pairs.
    private static byte[] Tree(Object... idsAndSignatures)
    {
        ByteArrayOutputStream tree = new ByteArrayOutputStream();

        for(int i = 0; i < idsAndSignatures.length; i += 2)
        {
            byte[] signature = ((String)idsAndSignatures[i + 1]).getBytes(StandardCharsets.US_ASCII);
            // ByteBuffer defaults to big-endian, matching the ints Native reads.
            tree.writeBytes(ByteBuffer.allocate(8).putInt((Integer)idsAndSignatures[i]).putInt(signature.length).array());
            tree.writeBytes(signature);
        }

        return tree.toByteArray();
    }

    // Puts each text at the start of its own sector.
    private static byte[] Sectors(int size, String... sectors)
    {
        ByteBuffer data = ByteBuffer.allocate(size);

        for(int i = 0; i < sectors.length; i++)
        {
            // An empty text writes nothing, so that sector stays all zero and matches no
            // signature.
            data.put(i * 512, sectors[i].getBytes(StandardCharsets.US_ASCII));
        }

        return data.array();
    }

    private static SignatureFinder Started(byte[] tree)
    {
        SignatureFinder finder = new SignatureFinder(tree, new Object());
        finder.start();
        return finder;
    }

    private static Map<BlockOfSectors, Integer> Scan(byte[] tree, byte[] data, long LBA)
    {
        SignatureFinder finder = Started(tree);
        finder.Find(new CopyBuffer(ByteBuffer.wrap(data), data.length), LBA);
        finder.WaitWhileProcessing();
        Map<BlockOfSectors, Integer> results = finder.FlushResults();
        // A second flush must come back empty, so flushing hands over the results and clears them.
        assertTrue(finder.FlushResults().isEmpty());
        finder.Stop();
        return results;
    }

    @Test
    public void ScanRecordsEachMatchingSectorWithItsLBAAndId()
    {
        byte[] data = Sectors(4 * 512, "", "JPEG", "", "PDF");

        // The buffer starts at LBA 1000, so sector index 1 maps to 1001 and index 3 to 1003, each
        // a one-sector block.
        assertEquals(Map.of(new BlockOfSectors(1001L, 1L), 7, new BlockOfSectors(1003L, 1L), 9),
            Scan(Tree(7, "JPEG", 9, "PDF"), data, 1000L));
    }

    @Test
    public void MatchingSkipsUnmatchedAndCutOffSignaturesAndTheFirstRecordWins()
    {
        // Sector 1 starts with no signature; in sector 2 "XYZ" runs past the buffer's end.
        byte[] data = Sectors(2 * 512 + 2, "AB", "", "XY");

        // Sector 0 matches both "A" and "AB" and takes id 1 from the first record. Sector 2 starts
        // at byte 1024, and 1024 + 3 exceeds the limit of 1026.
        assertEquals(Map.of(new BlockOfSectors(50L, 1L), 1), Scan(Tree(1, "A", 2, "AB", 3, "XYZ"), data, 50L));
    }

    @Test
    public void StopEndsTheThreadWhileItWaitsForABuffer() throws InterruptedException
    {
        SignatureFinder finder = Started(Tree());

        // Waits until the thread blocks, so Stop is tried on a thread parked waiting for input.
        while(finder.getState() != Thread.State.WAITING)
        {
            Thread.sleep(1);
        }

        finder.Stop();
        finder.join(5000);
        assertFalse(finder.isAlive());
    }

    @Test
    public void ArgumentsAreChecked()
    {
        assertThrows(IllegalArgumentException.class, () -> new SignatureFinder(null, new Object()));
        assertThrows(IllegalArgumentException.class, () -> new SignatureFinder(Tree(), null));

        SignatureFinder finder = new SignatureFinder(Tree(), new Object());
        assertThrows(IllegalArgumentException.class, () -> finder.Find(null, 0L));
        assertThrows(IllegalArgumentException.class, () -> finder.Find(new CopyBuffer(null, 512), 0L));
    }
}
