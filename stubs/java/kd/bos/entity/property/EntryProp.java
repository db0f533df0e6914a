/*
 * Stand-in for the platform's EntryProp: names the entry a row event is about.
 */
package kd.bos.entity.property;

public class EntryProp {

    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
