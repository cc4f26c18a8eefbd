package b.a.a.c;

import de.greenrobot.dao.query.LazyList;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Stand-in for greenDAO's lazy result list (wraps de.greenrobot.dao.query.LazyList): entities are
 * loaded from the cursor when first read; close() releases the cursor.
 */
public class h<E> implements Iterable<E>, Closeable
{
    private final LazyList<E> list;

    public h(LazyList<E> list)
    {
        this.list = list;
    }

    public int size()
    {
        return list.size();
    }

    public E get(int index)
    {
        return list.get(index);
    }

    @Override
    public Iterator<E> iterator()
    {
        return list.iterator();
    }

    @Override
    public void close()
    {
        list.close();
    }
}
