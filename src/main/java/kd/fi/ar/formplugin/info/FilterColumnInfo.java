/*
 * One common filter column passed to a list opened by a hyperlink (the commonList parameter):
 * the field key, the value or list of values, the label of the value and the column caption.
 */
package kd.fi.ar.formplugin.info;

public class FilterColumnInfo {

    private String key;

    private Object value;

    private String valueName;

    private String caption;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
