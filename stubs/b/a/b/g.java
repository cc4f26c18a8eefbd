package b.a.b;

/**
 * Stand-in for the event the bus posts when an event had no subscriber.
 */
public final class g
{
    /** The bus that posted it. */
    public final c a;
    /** The event nobody received. */
    public final Object b;

    public g(c bus, Object event)
    {
        a = bus;
        b = event;
    }
}
