package Common;

public class Helper
{
    public static void ThreadSleep(long milliseconds, int nanoseconds)
    {
        try
        {
            Thread.sleep(milliseconds, nanoseconds);
        }
        catch(InterruptedException ex)
        {
            // Callers poll in a loop, so an interrupt is only logged.
            AtolaLogger.WriteError(ex);
        }
    }
}
