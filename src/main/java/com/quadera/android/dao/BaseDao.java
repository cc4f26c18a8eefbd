/*
 * Shared base of the entity DAOs: it fixes the key type to Long and gives static helpers that turn
 * Java null into SQL NULL on write and back on read, which the subclasses' bindValues and
 * readEntity use.
 */
package com.quadera.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Common part of the project's DAOs: a Long primary key in column 0 and null-safe binding.
 */
public abstract class BaseDao<T> extends AbstractDao<T, Long> {

    protected BaseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    static void bind(SQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    static String string(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    static Long key(Cursor cursor, int index) {
        // Without the isNull check getLong would give 0 for NULL, a key that looks real; null here
        // marks an entity not yet inserted.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return key(cursor, offset);
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
