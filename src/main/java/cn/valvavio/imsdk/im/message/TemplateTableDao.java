/*
 * Maps TemplateTable objects to and from rows of an SQLite table for greenDAO. The static methods
 * create or drop the table, and the two bindValues overloads copy an entity into an insert or
 * update statement. readKey and the readEntity methods rebuild keys and entities from a cursor.
 * Column order is fixed by the Properties ordinals (id 0, website id 1, template 2), and every
 * bind and read uses that same order, so a new column has to be added to all of them together.
 */
package cn.valvavio.imsdk.im.message;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TEMPLATE_TABLE": the message templates of each website.
 */
public class TemplateTableDao extends AbstractDao<TemplateTable, Long> {

    public static final String TABLENAME = "TEMPLATE_TABLE";

    /**
     * Properties of entity TemplateTable.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the true flag makes ID the primary key. Each ordinal is also the cursor
         * offset that readKey and readEntity add to their start offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property WebsiteId = new Property(1, String.class, "websiteId", false, "WEBSITE_ID");
        public final static Property Template = new Property(2, String.class, "template", false, "TEMPLATE");
    }

    public TemplateTableDao(DaoConfig config) {
        super(config);
    }

    public TemplateTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS, so it does not fail
        // on an existing database. AUTOINCREMENT lets SQLite assign the id when no id is bound.
        db.execSQL("CREATE TABLE " + constraint + "\"TEMPLATE_TABLE\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"WEBSITE_ID\" TEXT," +
                "\"TEMPLATE\" TEXT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEMPLATE_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TemplateTable entity) {
        // A null field is skipped rather than bound. Clearing first stops a reused statement from
        // keeping the previous entity's value; the skipped parameter becomes NULL, which for ID
        // means SQLite picks the row id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // SQLite parameters start at 1, so each bind index is the ordinal plus one; for
            // example, template at ordinal 2 binds at index 3.
            stmt.bindLong(1, id);
        }
        String websiteId = entity.getWebsiteId();
        if (websiteId != null) {
            stmt.bindString(2, websiteId);
        }
        String template = entity.getTemplate();
        if (template != null) {
            stmt.bindString(3, template);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TemplateTable entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String websiteId = entity.getWebsiteId();
        if (websiteId != null) {
            stmt.bindString(2, websiteId);
        }
        String template = entity.getTemplate();
        if (template != null) {
            stmt.bindString(3, template);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row. A NULL id gives null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TemplateTable readEntity(Cursor cursor, int offset) {
        return new TemplateTable(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)
        );
    }

    @Override
    public void readEntity(Cursor cursor, TemplateTable entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setWebsiteId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTemplate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(TemplateTable entity, long rowId) {
        // Writing the row id back makes hasKey true, so the same object can later be updated or
        // deleted by its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TemplateTable entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TemplateTable entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
