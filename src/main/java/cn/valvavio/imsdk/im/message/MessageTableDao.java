/*
 * Maps MessageTable to the MESSAGE_TABLE table for greenDAO. The Properties ordinals, the CREATE
 * TABLE column order, the 1-based bind positions and the cursor offsets all describe the same 18
 * columns in the same order. Writes go through bindValues, reads go through readKey and the two
 * readEntity forms, and the key is the entity's own String id. Each column appears in all of these
 * places, so changing one without the others shifts every later value into the wrong field.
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
 * DAO for table "MESSAGE_TABLE": the chat messages kept on the device.
 */
public class MessageTableDao extends AbstractDao<MessageTable, String> {

    /**
     * Must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE_TABLE";

    /**
     * Properties of entity MessageTable.
     */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, field name, primary-key flag and column name. The
         * ordinal is the cursor offset readEntity uses and one less than the bind position:
         * RoomId, ordinal 7, is read at offset + 7 and bound at position 8.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property ChatType = new Property(1, int.class, "chatType", false, "CHAT_TYPE");
        public final static Property MsgType = new Property(2, int.class, "msgType", false, "MSG_TYPE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property Time = new Property(4, String.class, "time", false, "TIME");
        public final static Property Nickname = new Property(5, String.class, "nickname", false, "NICKNAME");
        public final static Property HeadImg = new Property(6, String.class, "headImg", false, "HEAD_IMG");
        public final static Property RoomId = new Property(7, String.class, "roomId", false, "ROOM_ID");
        public final static Property Status = new Property(8, String.class, "status", false, "STATUS");
        public final static Property SendStatus = new Property(9, int.class, "sendStatus", false, "SEND_STATUS");
        /**
         * The boolean field is stored as an INTEGER, 1 or 0.
         */
        public final static Property Send = new Property(10, boolean.class, "send", false, "SEND");
        public final static Property WebsiteId = new Property(11, Integer.class, "websiteId", false, "WEBSITE_ID");
        public final static Property CompanyId = new Property(12, Integer.class, "companyId", false, "COMPANY_ID");
        public final static Property TempType = new Property(13, Integer.class, "tempType", false, "TEMP_TYPE");
        public final static Property TempId = new Property(14, Integer.class, "tempId", false, "TEMP_ID");
        public final static Property FileName = new Property(15, String.class, "fileName", false, "FILE_NAME");
        public final static Property FileSize = new Property(16, String.class, "fileSize", false, "FILE_SIZE");
        public final static Property FileType = new Property(17, String.class, "fileType", false, "FILE_TYPE");
    }

    public MessageTableDao(DaoConfig config) {
        super(config);
    }

    public MessageTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement starts CREATE TABLE IF NOT EXISTS "MESSAGE_TABLE", so
        // calling it on an existing table does nothing instead of raising an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Primitive fields get NOT NULL columns and Strings and Integers get nullable ones; the
        // column order here must stay that of Properties.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_TABLE\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL," +
                "\"CHAT_TYPE\" INTEGER NOT NULL," +
                "\"MSG_TYPE\" INTEGER NOT NULL," +
                "\"CONTENT\" TEXT," +
                "\"TIME\" TEXT," +
                "\"NICKNAME\" TEXT," +
                "\"HEAD_IMG\" TEXT," +
                "\"ROOM_ID\" TEXT," +
                "\"STATUS\" TEXT," +
                "\"SEND_STATUS\" INTEGER NOT NULL," +
                "\"SEND\" INTEGER NOT NULL," +
                "\"WEBSITE_ID\" INTEGER," +
                "\"COMPANY_ID\" INTEGER," +
                "\"TEMP_TYPE\" INTEGER," +
                "\"TEMP_ID\" INTEGER," +
                "\"FILE_NAME\" TEXT," +
                "\"FILE_SIZE\" TEXT," +
                "\"FILE_TYPE\" TEXT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageTable entity) {
        // Statements are reused across rows, and null fields are skipped rather than bound.
        // Without this call, a null field would keep the previous row's value.
        stmt.clearBindings();
        String id = entity.getId();
        // A null id leaves position 1 unbound, which SQLite reads as NULL, and the NOT NULL
        // primary key then rejects the insert.
        if (id != null) {
            stmt.bindString(1, id);
        }
        // Primitive values are bound unconditionally because their columns are NOT NULL.
        stmt.bindLong(2, entity.getChatType());
        stmt.bindLong(3, entity.getMsgType());
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(5, time);
        }
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(6, nickname);
        }
        String headImg = entity.getHeadImg();
        if (headImg != null) {
            stmt.bindString(7, headImg);
        }
        String roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindString(8, roomId);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(9, status);
        }
        stmt.bindLong(10, entity.getSendStatus());
        // true becomes 1 and false becomes 0; readEntity turns any non-zero value back into true.
        stmt.bindLong(11, entity.getSend() ? 1L : 0L);
        // Integers are widened to long, and a null skips the bind and stores NULL.
        Integer websiteId = entity.getWebsiteId();
        if (websiteId != null) {
            stmt.bindLong(12, websiteId);
        }
        Integer companyId = entity.getCompanyId();
        if (companyId != null) {
            stmt.bindLong(13, companyId);
        }
        Integer tempType = entity.getTempType();
        if (tempType != null) {
            stmt.bindLong(14, tempType);
        }
        Integer tempId = entity.getTempId();
        if (tempId != null) {
            stmt.bindLong(15, tempId);
        }
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(16, fileName);
        }
        String fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindString(17, fileSize);
        }
        String fileType = entity.getFileType();
        if (fileType != null) {
            stmt.bindString(18, fileType);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageTable entity) {
        stmt.clearBindings();
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
        stmt.bindLong(2, entity.getChatType());
        stmt.bindLong(3, entity.getMsgType());
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(5, time);
        }
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(6, nickname);
        }
        String headImg = entity.getHeadImg();
        if (headImg != null) {
            stmt.bindString(7, headImg);
        }
        String roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindString(8, roomId);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(9, status);
        }
        stmt.bindLong(10, entity.getSendStatus());
        stmt.bindLong(11, entity.getSend() ? 1L : 0L);
        Integer websiteId = entity.getWebsiteId();
        if (websiteId != null) {
            stmt.bindLong(12, websiteId);
        }
        Integer companyId = entity.getCompanyId();
        if (companyId != null) {
            stmt.bindLong(13, companyId);
        }
        Integer tempType = entity.getTempType();
        if (tempType != null) {
            stmt.bindLong(14, tempType);
        }
        Integer tempId = entity.getTempId();
        if (tempId != null) {
            stmt.bindLong(15, tempId);
        }
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(16, fileName);
        }
        String fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindString(17, fileSize);
        }
        String fileType = entity.getFileType();
        if (fileType != null) {
            stmt.bindString(18, fileType);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row, so the key is read at offset +
        // 0, and a NULL key returns null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public MessageTable readEntity(Cursor cursor, int offset) {
        // Builds a new entity, reading each column at offset plus its ordinal, in the
        // constructor's parameter order. String and Integer columns go through isNull so that NULL
        // stays null, since getInt would give 0. Primitive columns are read directly because they
        // are NOT NULL, and send is true for any non-zero value.
        return new MessageTable(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
                cursor.getInt(offset + 1),
                cursor.getInt(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
                cursor.getInt(offset + 9),
                cursor.getShort(offset + 10) != 0,
                cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11),
                cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12),
                cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13),
                cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14),
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15),
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16),
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17)
        );
    }

    /**
     * Fills an existing entity in place with the same mapping as the constructor form, so the two
     * readers must change together. The transient message is left as it was.
     */
    @Override
    public void readEntity(Cursor cursor, MessageTable entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setChatType(cursor.getInt(offset + 1));
        entity.setMsgType(cursor.getInt(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNickname(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHeadImg(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRoomId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSendStatus(cursor.getInt(offset + 9));
        entity.setSend(cursor.getShort(offset + 10) != 0);
        entity.setWebsiteId(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setCompanyId(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setTempType(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setTempId(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setFileName(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setFileSize(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setFileType(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
    }

    /**
     * rowId is ignored because the key is the String id set before insert, so no generated key is
     * copied back.
     */
    @Override
    protected final String updateKeyAfterInsert(MessageTable entity, long rowId) {
        return entity.getId();
    }

    @Override
    public String getKey(MessageTable entity) {
        // Null-safe: a null entity gives a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessageTable entity) {
        // Unlike getKey, this expects a non-null entity; an entity without an id reports that it
        // has no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
