/*
 * Stand-in for the platform's IFormView: the view of an open form as its plug-ins see it.
 */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    PageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /** The control of that key, typed as the form has it, or null when the form has none. */
    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** A confirm that carries a custom value back to confirmCallBack. */
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operateKey);

    void invokeOperation(String operateKey, OperateOption option);
}
