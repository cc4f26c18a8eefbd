/*
 * Builds one ChatItemDao and one ChatEntryDao for a session and registers them under their entity
 * classes, so session-level calls on an entity find its DAO.
 */
package com.quadera.android.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session over the app's database holding one DAO per entity; with scope Session an entity
 * loaded twice is the same object.
 */
public class DaoSession extends AbstractDaoSession {

    public final ChatItemDao chatItemDao;
    public final ChatEntryDao chatEntryDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so the identity scope set up next belongs to this session only and is not shared
        // through the master's config map.
        DaoConfig chatItemDaoConfig = daoConfigMap.get(ChatItemDao.class).clone();
        chatItemDaoConfig.initIdentityScope(type);
        DaoConfig chatEntryDaoConfig = daoConfigMap.get(ChatEntryDao.class).clone();
        chatEntryDaoConfig.initIdentityScope(type);
        chatItemDao = new ChatItemDao(chatItemDaoConfig, this);
        chatEntryDao = new ChatEntryDao(chatEntryDaoConfig, this);
        registerDao(ChatItem.class, chatItemDao);
        registerDao(ChatEntry.class, chatEntryDao);
    }
}
