/*
 * Asks the user whether an operation that was stopped should go on: a confirm form
 * (arap_operationconfirm) shows the title, message and reasons; when it closes with the user's
 * agreement, the plug-in hears it under the given action id with return data, otherwise with none.
 */
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OperationConfirmHelper {

    private final IFormView view;

    private final AbstractFormPlugin plugin;

    public OperationConfirmHelper(IFormView view, AbstractFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    /**
     * @param showCancelOnly true when the operation may not go on, so the form offers no way to agree
     */
    public void openOperateConfirmByActionId(String title, String message, List<String> reasons, boolean showCancelOnly,
        String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("arap_operationconfirm");
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("reasons", reasons);
        parameter.setCustomParam("showCancelOnly", showCancelOnly);
        parameter.setCloseCallBack(new CloseCallBack(plugin.getPluginName(), actionId));
        view.showForm(parameter);
    }
}
