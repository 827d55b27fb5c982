/*
 * Holds one stored template row: a database id, the website it belongs to and the template text.
 * greenDAO maps the class to a table through the annotations, and fills it either through the
 * setters or through the all-fields constructor.
 */
package cn.valvavio.imsdk.im.message;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A website's message template, kept as its JSON.
 */
@Entity
public class TemplateTable {
    /**
     * A null id marks a row that has not been inserted yet. After an insert,
     * TemplateTableDao.updateKeyAfterInsert writes the new row id back here.
     */
    @Id
    private Long id;
    private String websiteId;
    private String template;

    public TemplateTable() {
    }

    public TemplateTable(Long id, String websiteId, String template) {
        this.id = id;
        this.websiteId = websiteId;
        this.template = template;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(String websiteId) {
        this.websiteId = websiteId;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
