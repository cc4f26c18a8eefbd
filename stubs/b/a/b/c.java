package b.a.b;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's event bus (own small implementation). Handlers are public one-argument
 * methods onEvent (posting thread) or onEventMainThread (main looper; at once when posted there),
 * higher priority first; an event reaches the handlers of its class, superclasses and interfaces;
 * one that reaches nobody is posted again as {@link g}. A handler's exception is logged.
 */
public class c
{
    /** Per-thread posting state; a handler on the posting thread may cancel delivery through it. */
    public final ThreadLocal<a_2> d = new ThreadLocal<a_2>()
    {
        @Override
        protected a_2 initialValue()
        {
            return new a_2();
        }
    };

    private final Map<Class<?>, CopyOnWriteArrayList<m>> subscriptions = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> sticky = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Per-thread posting state. */
    public static final class a_2
    {
        /** Queue of events waiting on this thread. */
        final List<Object> a = new ArrayList<>();
        /** Currently posting. */
        public boolean b;
        /** Posting thread is the main thread. */
        public boolean c;
        /** Subscription being served. */
        public m d;
        /** Event being delivered. */
        public Object e;
        /** Set by a handler to stop delivery to later subscribers. */
        public boolean f;
    }

    private static c defaultBus;

    /** The default bus (one per process). */
    public static synchronized c a()
    {
        if (defaultBus == null)
            defaultBus = new c();
        return defaultBus;
    }

    /** Registers the subscriber's handlers; with sticky, retained events of their types are delivered at once. */
    public synchronized void a(Object subscriber, boolean stickyDelivery, int priority)
    {
        for (Method method : subscriber.getClass().getMethods())
        {
            n mode = "onEvent".equals(method.getName()) ? n.PostThread
                    : "onEventMainThread".equals(method.getName()) ? n.MainThread : null;
            if (mode == null || method.getParameterTypes().length != 1 || Modifier.isStatic(method.getModifiers())
                    || method.isBridge() || method.isSynthetic())
                continue;
            method.setAccessible(true);
            Class<?> type = method.getParameterTypes()[0];
            m sub = new m(subscriber, new k(method, mode), priority);
            CopyOnWriteArrayList<m> list = subscriptions.get(type);
            if (list == null)
            {
                list = new CopyOnWriteArrayList<>();
                subscriptions.put(type, list);
            }
            int i = 0;
            while (i < list.size() && list.get(i).c >= priority)
                i++;
            list.add(i, sub);
            if (stickyDelivery)
            {
                for (Map.Entry<Class<?>, Object> entry : sticky.entrySet())
                {
                    if (type.isAssignableFrom(entry.getKey()))
                        deliver(sub, entry.getValue(), Looper.myLooper() == Looper.getMainLooper());
                }
            }
        }
    }

    /** Unregisters every handler of the subscriber. */
    public synchronized void e(Object subscriber)
    {
        for (List<m> list : subscriptions.values())
        {
            for (m sub : list)
            {
                if (sub.a == subscriber)
                {
                    sub.d = false;
                    list.remove(sub);
                }
            }
        }
    }

    /** Posts the event. */
    public void b(Object event)
    {
        a_2 state = d.get();
        state.a.add(event);
        if (state.b)
            return;
        state.c = Looper.myLooper() == Looper.getMainLooper();
        state.b = true;
        try
        {
            while (!state.a.isEmpty())
                postSingle(state.a.remove(0), state);
        }
        finally
        {
            state.b = false;
            state.c = false;
        }
    }

    /** Posts the event and retains it as the last event of its class. */
    public void c(Object event)
    {
        sticky.put(event.getClass(), event);
        b(event);
    }

    /** Removes the retained event if it is still the one retained for its class. */
    public boolean d(Object event)
    {
        return event != null && sticky.remove(event.getClass(), event);
    }

    /** The retained event of that class, or null; it stays retained. */
    public <T> T a(Class<T> type)
    {
        return type.cast(sticky.get(type));
    }

    private void postSingle(Object event, a_2 state)
    {
        boolean found = false;
        for (Class<?> type : typesOf(event.getClass()))
        {
            List<m> list = subscriptions.get(type);
            if (list == null || list.isEmpty())
                continue;
            found = true;
            for (m sub : list)
            {
                state.e = event;
                state.d = sub;
                boolean cancelled;
                try
                {
                    deliver(sub, event, state.c);
                }
                finally
                {
                    cancelled = state.f;
                    state.e = null;
                    state.d = null;
                    state.f = false;
                }
                if (cancelled)
                    return;
            }
        }
        if (!found && !(event instanceof g))
            b(new g());
    }

    private static List<Class<?>> typesOf(Class<?> cls)
    {
        List<Class<?>> types = new ArrayList<>();
        for (Class<?> type = cls; type != null; type = type.getSuperclass())
        {
            types.add(type);
            addInterfaces(types, type.getInterfaces());
        }
        return types;
    }

    private static void addInterfaces(List<Class<?>> types, Class<?>[] interfaces)
    {
        for (Class<?> i : interfaces)
        {
            if (!types.contains(i))
            {
                types.add(i);
                addInterfaces(types, i.getInterfaces());
            }
        }
    }

    private void deliver(final m sub, final Object event, boolean onMainThread)
    {
        if (sub.b.b == n.PostThread || onMainThread)
        {
            invoke(sub, event);
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (sub.d)
                    invoke(sub, event);
            }
        });
    }

    private static void invoke(m sub, Object event)
    {
        try
        {
            sub.b.a.invoke(sub.a, event);
        }
        catch (InvocationTargetException ex)
        {
            Log.e("EventBus", "Could not dispatch event " + event.getClass() + " to " + sub.a.getClass(), ex.getCause());
        }
        catch (IllegalAccessException ex)
        {
            throw new e("Unexpected handler access", ex);
        }
    }
}
