package b.a.a.c;

import de.greenrobot.dao.query.Query;

/**
 * Stand-in for greenDAO's built query (wraps de.greenrobot.dao.query.Query).
 */
public class i<T>
{
    private final Query<T> query;

    i(Query<T> query)
    {
        this.query = query;
    }

    /** Runs the query; the rows are read lazily. */
    public h<T> c()
    {
        return new h<>(query.forCurrentThread().listLazy());
    }
}
