package Common;

/**
 * A run of sectors: its start LBA and sector count. Blocks with the same values are equal, so they
 * can key a map.
 */
public record BlockOfSectors(long LBA, long SectorCount)
{
}
