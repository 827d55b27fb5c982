package cn.valvavio.imsdk.im.db.upgrade;

import android.content.Context;

import cn.valvavio.imsdk.im.message.DaoMaster;

/**
 * Opens the SDK's database and creates its tables on first use.
 */
public class TioDBOpenHelper extends DaoMaster.OpenHelper {
    public TioDBOpenHelper(Context context, String name) {
        super(context, name);
    }
}
