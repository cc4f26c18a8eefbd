package b.a.b;

/**
 * Stand-in for the event bus's own (unchecked) exception.
 */
public class e extends RuntimeException
{
    public e(String message)
    {
        super(message);
    }

    public e(String message, Throwable cause)
    {
        super(message, cause);
    }
}
