/*
 * Stand-in for the platform's BillEntityType: the type of a bill, as EntityMetadataCache gives it.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, boolean open) {
        super(name, open);
    }
}
