/*
 * Opens an SQLite database through TioDBOpenHelper and keeps one static greenDAO DaoSession, which
 * the table helpers reach through getDaoSession. init calls release before building a new session,
 * so a second init replaces the first session. Until init runs, getDaoSession returns null and
 * runInTx throws NullPointerException. Each init also switches MigrationHelper debug logging off.
 */
package cn.valvavio.imsdk.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import cn.valvavio.imsdk.im.db.upgrade.TioDBOpenHelper;
import cn.valvavio.imsdk.im.message.DaoMaster;
import cn.valvavio.imsdk.im.message.DaoSession;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

/**
 * 配置好数据库的关联和管理类
 */
public class FGDBHelper {
    private static DaoSession mDaoSession;

    public static void init(@NonNull Context app) {
        init(app, "fg.db");
    }

    private static void init(@NonNull Context app, @NonNull String dbName) {
        release();
        initDatabase(app, dbName);
        setDebug(false);
    }

    //数据库初始化
    private static void initDatabase(@NonNull Context app, @NonNull String dbName) {
        // 创建数据库
        TioDBOpenHelper helper = new TioDBOpenHelper(app, dbName);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);//会通过传入的db和其他参数进行初始化 daoSession是一个可写database的session,用于数据操作
        mDaoSession = daoMaster.newSession();//创建会话
    }


    public static void setDebug(boolean debug) {
        MigrationHelper.DEBUG = debug;
    }

    public static DaoSession getDaoSession() {
        return mDaoSession;
    }

    public static void runInTx(@NonNull Runnable runnable) {
        // The work runs inside a transaction on an AsyncSession, so this call queues the runnable
        // and returns without waiting for it to finish.
        mDaoSession.startAsyncSession().runInTx(runnable);
    }


    public static void release() {
        if (mDaoSession != null) {
            mDaoSession.clear();
            mDaoSession = null;
        }
    }


}
