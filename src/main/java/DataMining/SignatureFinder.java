/*
 * Scans raw sector data for known signatures on a background thread, one 512-byte sector at a
 * time. Find hands over a buffer and its starting LBA once the previous buffer is done, then wakes
 * the worker through the shared monitor. The run loop passes each sector to the native matcher and
 * records each hit as a one-sector block mapped to its signature id. WaitWhileProcessing lets the
 * current buffer finish, and FlushResults takes and clears the collected hits.
 */
package DataMining;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Helper;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class SignatureFinder extends Thread
{
    private SignatureStore __SignatureStore;
    
    private boolean __Stopped;
    
    private final Object __Monitor;
    /**
     * Handoff slot between Find and run: null means idle, non-null means a buffer is waiting or
     * being scanned.
     */
    private volatile CopyBuffer __Buffer;
    private long __LBA;
    
    /**
     * Guarded by __MapLock, because the worker writes it while callers flush it.
     */
    private final HashMap<BlockOfSectors, Integer> __BlockToSignatureIdMap;
    private BlockOfSectors __LastAddedBlock;
    
    private final Object __MapLock;

    public SignatureFinder(byte[] signatureTree, Object monitor)
    {
        if(monitor == null)
        {
            throw new IllegalArgumentException("monitor");
        }

        if(signatureTree == null)
        {
            throw new IllegalArgumentException("signatureTree");
        }

        this.setName("SignatureFinder");

        this.__Monitor = monitor;
        this.__Buffer = null;
        this.__BlockToSignatureIdMap = new HashMap<>();
        this.__MapLock = new Object();
        this.__SignatureStore = new SignatureStore();
        Native.Initialize(signatureTree);
    }
    
    public void Stop()
    {
        this.__Stopped = true;
        this.__Buffer = null;
        this.Notify();
    }
    
    private void Notify()
    {
        synchronized(this.__Monitor)
        {
            this.__Monitor.notify();
        }
    }

    @Override
    public void run()
    {
        while(!this.__Stopped)
        {
            synchronized(this.__Monitor)
            {
                // Rechecked after every wake, so a wakeup with no buffer, such as the one from
                // Stop, sends the worker back to waiting or out.
                while(this.__Buffer == null)
                {
                    if(this.__Stopped)
                    {
                        return;
                    }

                    try
                    {
                        this.__Monitor.wait();
                    }
                    catch(InterruptedException ex)
                    {
                        AtolaLogger.WriteError(ex);
                    }

                    if(this.__Stopped)
                    {
                        return;
                    }
                }
            }

            try
            {
                // Steps one sector at a time, so a trailing partial sector still gets scanned: a
                // DataSize of 1000 gives offsets 0 and 512.
                for(int offset = 0; offset < this.__Buffer.DataSize(); offset += 512)
                {
                    // The native matcher receives the buffer only once, on the first sector
                    ByteBuffer buffer = offset == 0 ? this.__Buffer.ByteBuffer() : null;
                    int signatureId = Native.MatchSignature(buffer, offset);

                    if(signatureId >= 0)
                    {
                        synchronized(this.__MapLock)
                        {
                            // With __LBA 1000 and offset 1536, the hit is recorded at sector 1003.
                            long currentLBA = this.__LBA + (offset / 512);
                            BlockOfSectors block = new BlockOfSectors(currentLBA, 1L);
                            this.__LastAddedBlock = block;

                            this.__BlockToSignatureIdMap.put(block, signatureId);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                AtolaLogger.WriteError(e);
            }
            finally 
            {
                // Clearing the slot even after an error is what releases Find and
                // WaitWhileProcessing.
                this.__Buffer = null;
            }
        }
    }
    
    public void Find(CopyBuffer copyBuffer, long LBA)
    {
        if(copyBuffer == null)
        {
            throw new IllegalArgumentException("copyBuffer");
        }
        
        if(copyBuffer.ByteBuffer() == null)
        {
            throw new IllegalArgumentException("copyBuffer.ByteBuffer()");
        }
        
        // Polls instead of waiting on the monitor, so only one buffer is ever in flight.
        while(this.__Buffer != null)
        {
            Helper.ThreadSleep(0L, 1000);
        }
        
        // The LBA goes first: a worker that sees the new buffer then also sees its LBA.
        this.__LBA = LBA;
        this.__Buffer = copyBuffer;
        
        this.Notify();
    }

    public HashMap<BlockOfSectors, Integer> FlushResults()
    {
        HashMap<BlockOfSectors, Integer> result = new HashMap<>();

        synchronized(this.__MapLock)
        {
            this.__LastAddedBlock = null;

            // Copying and clearing under the lock means a hit the worker adds meanwhile lands in
            // the next flush and is never lost.
            result.putAll(this.__BlockToSignatureIdMap);
            this.__BlockToSignatureIdMap.clear();
        }

        return result;
    }
    
    public void WaitWhileProcessing()
    {
        while(this.__Buffer != null)
        {
            Helper.ThreadSleep(0L, 1000);
        }
    }
}
