package b.a.b;

/**
 * Stand-in for the event bus's subscription: one subscriber with one handler at a priority.
 */
public final class m
{
    public final Object a;
    public final k b;
    public final int c;
    /** Cleared on unregister so queued main-thread deliveries are dropped. */
    volatile boolean d = true;

    m(Object subscriber, k method, int priority)
    {
        a = subscriber;
        b = method;
        c = priority;
    }
}
