package b.a.a.c;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * Stand-in for greenDAO's query builder (wraps de.greenrobot.dao.query.QueryBuilder).
 */
public class j<T>
{
    private final QueryBuilder<T> builder;

    private j(QueryBuilder<T> builder)
    {
        this.builder = builder;
    }

    /** A query builder over all rows of the DAO's table. */
    public static <T> j<T> a(AbstractDao<T, ?> dao)
    {
        return new j<>(dao.queryBuilder());
    }

    /** Orders by the property, descending (greatest sort key first). */
    public j<T> b(Property property)
    {
        builder.orderDesc(property);
        return this;
    }

    /** Builds the query. */
    public i<T> b()
    {
        return new i<>(builder.build());
    }
}
