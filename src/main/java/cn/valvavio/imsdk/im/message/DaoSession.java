/*
 * A greenDAO session for the two entity tables. The constructor clones each table's DaoConfig from
 * the shared map, so this session gets its own identity scope. It then builds MessageTableDao and
 * TemplateTableDao on those copies and registers each DAO under its entity class. clear() empties
 * both scopes.
 */
package cn.valvavio.imsdk.im.message;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Master of DAO: knows all DAOs.*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig messageTableDaoConfig;
    private final DaoConfig templateTableDaoConfig;

    private final MessageTableDao messageTableDao;
    private final TemplateTableDao templateTableDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig>daoConfigMap) {
        super(db);

        // The clone means initIdentityScope changes only this session's copy, not the config in
        // the shared map; a map without this key throws NullPointerException here.
        messageTableDaoConfig = daoConfigMap.get(MessageTableDao.class).clone();
        messageTableDaoConfig.initIdentityScope(type);

        templateTableDaoConfig = daoConfigMap.get(TemplateTableDao.class).clone();
        templateTableDaoConfig.initIdentityScope(type);

        messageTableDao = new MessageTableDao(messageTableDaoConfig, this);
        templateTableDao = new TemplateTableDao(templateTableDaoConfig, this);

        // Registering by entity class lets the generic AbstractDaoSession methods such as insert
        // or load route a MessageTable to its DAO.
        registerDao(MessageTable.class, messageTableDao);
        registerDao(TemplateTable.class, templateTableDao);
    }
    
    /**
     * Drops the cached entities in both scopes, so later loads read rows from the database again.
     */
    public void clear() {
        messageTableDaoConfig.clearIdentityScope();
        templateTableDaoConfig.clearIdentityScope();
    }

    public MessageTableDao getMessageTableDao() {
        return messageTableDao;
    }

    public TemplateTableDao getTemplateTableDao() {
        return templateTableDao;
    }

}
