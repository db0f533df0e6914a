/*
 * Stand-in for the platform's list view, with the host's part of opening a list: initialize,
 * registerListener, filterContainerInit on the list plug-ins (with the live list of common filter
 * columns), then binding. Its operations just succeed, refresh reads the list again; the times
 * the list was read again are kept.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    private int refreshCount;

    public ListView(String formId, AbstractFormPlugin... plugins) {
        super(new ListShowParameter(), formId, plugins);
    }

    public void open() {
        setUp();
        FilterContainerInitArgs args = new FilterContainerInitArgs(commonFilterColumns);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
        bindData();
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    @Override
    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    @Override
    protected OperationResult doOperation(String operateKey) {
        if ("refresh".equals(operateKey)) {
            refresh();
        }
        return new OperationResult(true);
    }
}
