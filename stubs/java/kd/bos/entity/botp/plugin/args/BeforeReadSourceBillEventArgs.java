/*
 * Stand-in for the platform's BeforeReadSourceBillEventArgs: the source type and the field keys the
 * host reads into the source bills (plug-ins add to them).
 */
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.MainEntityType;

public class BeforeReadSourceBillEventArgs {

    private final MainEntityType srcMainType;

    private final Set<String> fieldKeys = new LinkedHashSet<>();

    public BeforeReadSourceBillEventArgs(MainEntityType srcMainType) {
        this.srcMainType = srcMainType;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
