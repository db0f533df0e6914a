/*
 * Stand-in for the platform's field property: the name and display name of a form field (what
 * PropertyChangedArgs.getProperty() and a field control's getProperty() give).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class FieldProp {

    private final String name;

    private LocaleString displayName;

    public FieldProp(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
