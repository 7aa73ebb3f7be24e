/*
 * Turns each ID=HEX argument into a record of big-endian id, length and signature bytes, the
 * layout Native reads, and hands the joined records to a SignatureFinder thread. The image is then
 * streamed to the finder in 64 KiB chunks, each tagged with its start LBA. After the worker is
 * waited for, the matches are printed in LBA order and the thread is stopped.
 */
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import DataMining.SignatureFinder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;

/**
 * Scans a disk image file for signatures and prints each matching sector:
 * java -cp target/classes example/FindSignatures.java IMAGE ID=HEX [ID=HEX ...]
 */
public class FindSignatures
{
    public static void main(String[] args) throws IOException
    {
        ByteArrayOutputStream tree = new ByteArrayOutputStream();
        DataOutputStream records = new DataOutputStream(tree);

        for(int i = 1; i < args.length; i++)
        {
            // The split happens at the first '=' only, and an argument without one makes
            // idAndHex[1] throw ArrayIndexOutOfBoundsException.
            String[] idAndHex = args[i].split("=", 2);
            byte[] signature = HexFormat.of().parseHex(idAndHex[1]);
            // For 7=ABCD this writes 00 00 00 07, then 00 00 00 02, then AB CD.
            records.writeInt(Integer.parseInt(idAndHex[0]));
            records.writeInt(signature.length);
            records.write(signature);
        }

        SignatureFinder finder = new SignatureFinder(tree.toByteArray(), new Object());
        finder.start();

        try(InputStream image = new FileInputStream(args[0]))
        {
            long LBA = 0;
            byte[] chunk;

            // readNBytes gives a fresh array for each chunk: Find returns before the worker has scanned it.
            while((chunk = image.readNBytes(64 * 1024)).length > 0)
            {
                finder.Find(new CopyBuffer(ByteBuffer.wrap(chunk), chunk.length), LBA);
                // This is integer division: a full 65536-byte chunk advances 128 sectors, while a
                // last chunk of 1000 bytes advances only 1.
                LBA += chunk.length / 512;
            }
        }

        finder.WaitWhileProcessing();
        finder.FlushResults().entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.comparingLong(BlockOfSectors::LBA)))
            .forEach(match -> System.out.println("LBA " + match.getKey().LBA() + ": signature " + match.getValue()));
        finder.Stop();
    }
}
