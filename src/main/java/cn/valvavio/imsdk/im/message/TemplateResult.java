/*
 * Holds the list of TempleChildren in result, which stays null until setResult is called.
 */
package cn.valvavio.imsdk.im.message;

import java.util.List;

public class TemplateResult {
    List<TempleChildren> result;

    public List<TempleChildren> getResult() {
        return result;
    }

    public void setResult(List<TempleChildren> result) {
        this.result = result;
    }
}
