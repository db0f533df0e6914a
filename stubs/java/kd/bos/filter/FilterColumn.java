/*
 * Stand-in for the platform's FilterColumn: a column of a list's filter container.
 */
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;

    private String key;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
