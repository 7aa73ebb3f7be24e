package Common;

public class AtolaLogger
{
    public static void WriteError(Exception ex)
    {
        // Writes the exception with its stack trace to standard error.
        ex.printStackTrace();
    }
}
