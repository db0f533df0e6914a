/*
 * Stand-in for the platform's ItemClassEdit: a reference field whose referenced entity is chosen by
 * another field; picked from an F7 list like base data.
 */
package kd.bos.form.field;

import kd.bos.entity.property.FieldProp;

public class ItemClassEdit extends BasedataEdit {

    private final FieldProp property;

    public ItemClassEdit(String key) {
        super(key);
        this.property = new FieldProp(key);
    }

    public FieldProp getProperty() {
        return property;
    }

    public String getDisplayName() {
        return property.getDisplayName().getLocaleValue();
    }
}
