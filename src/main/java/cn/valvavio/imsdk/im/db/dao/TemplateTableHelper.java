/*
 * Stores and looks up TemplateTable rows through FGDBHelper's session. synchronizeTemplate is
 * static and writes with insertOrReplace, so a row with the same key is overwritten.
 * queryTemplateById needs the single instance, which the nested Holder class creates on first call
 * to getInstance.
 */
package cn.valvavio.imsdk.im.db.dao;

import androidx.annotation.Nullable;

import cn.valvavio.imsdk.im.db.FGDBHelper;
import cn.valvavio.imsdk.im.message.TemplateTable;
import cn.valvavio.imsdk.im.message.TemplateTableDao;

import org.greenrobot.greendao.query.WhereCondition;

/**
 *
 * 模板表操作类
 */
public class TemplateTableHelper {
    private static class Holder{
        private static final TemplateTableHelper holder=new TemplateTableHelper();
    }
    public static TemplateTableHelper getInstance(){
        return Holder.holder;
    }
    private TemplateTableHelper(){

    }

    //保存模板
    public static void synchronizeTemplate(@Nullable TemplateTable templateTable) {
        if (null == templateTable) {
            return;
        }
        FGDBHelper.getDaoSession().getTemplateTableDao().insertOrReplace(templateTable);
    }
    /**
     * 获取模板
     *
     * @return
     */
    public TemplateTable queryTemplateById(String webSiteId) {
        if (webSiteId==null) return null;
        WhereCondition websiteCondition = TemplateTableDao.Properties.WebsiteId.eq(webSiteId);
        // unique() returns null when no template has this website id, and throws when more than
        // one does.
        return FGDBHelper.getDaoSession().getTemplateTableDao().queryBuilder().where(websiteCondition).unique();
    }


}
