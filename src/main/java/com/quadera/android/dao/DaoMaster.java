/*
 * Builds the database schema and hands out DaoSession objects. The constructor registers both DAO
 * classes so their configs land in daoConfigMap, which each new session clones. The open helpers
 * create all tables on a fresh database, and DaoOpenHelper drops and recreates them when
 * SCHEMA_VERSION grows.
 */
package com.quadera.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the app's database (schema version 1): creates the tables and the DAO configs a
 * DaoSession is built from.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Passed to SQLiteOpenHelper; raising it makes DaoOpenHelper wipe every stored chat item and
     * chat-list entry on the next open, since its onUpgrade does not migrate data.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ChatItemDao.createTable(db, ifNotExists);
        ChatEntryDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        ChatItemDao.dropTable(db, ifExists);
        ChatEntryDao.dropTable(db, ifExists);
    }

    /**
     * Open helper that creates the tables of a new database.
     */
    public static abstract class DaoOpenHelperBase extends SQLiteOpenHelper {

        public DaoOpenHelperBase(Context context, String name) {
            super(context, name, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }
    }

    /**
     * Open helper that drops and recreates all tables on a schema upgrade.
     */
    public static class DaoOpenHelper extends DaoOpenHelperBase {

        public DaoOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ChatItemDao.class);
        registerDaoClass(ChatEntryDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope caches loaded entities by key for the life of the session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
