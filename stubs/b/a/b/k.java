package b.a.b;

import java.lang.reflect.Method;

/**
 * Stand-in for the event bus's subscriber method: the handler, its thread mode and its event type.
 */
public final class k
{
    public final Method a;
    public final n b;
    public final Class<?> c;

    k(Method method, n threadMode, Class<?> eventType)
    {
        a = method;
        b = threadMode;
        c = eventType;
    }
}
