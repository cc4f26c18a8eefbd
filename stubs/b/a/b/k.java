package b.a.b;

import java.lang.reflect.Method;

/**
 * Stand-in for the event bus's subscriber method: the handler and its thread mode.
 */
public final class k
{
    public final Method a;
    public final n b;

    k(Method method, n threadMode)
    {
        a = method;
        b = threadMode;
    }
}
