package Common.Buffers;

import java.nio.ByteBuffer;

/**
 * A buffer of read data and the number of valid bytes in it.
 */
public record CopyBuffer(ByteBuffer ByteBuffer, int DataSize)
{
}
