/*
 * Stand-in for the platform's BeforeBuildRowConditionEventArgs: the source bills selected for a push.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BeforeBuildRowConditionEventArgs {

    private final List<ListSelectedRow> selectedRows;

    public BeforeBuildRowConditionEventArgs(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }
}
