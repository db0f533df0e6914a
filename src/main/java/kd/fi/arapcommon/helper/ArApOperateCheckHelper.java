/*
 * The operation check of receivable and payable bills: an operation that a stored check row
 * (arap_opcheck: check code, entity, operation) marks as non-standard for the bill's entity is
 * stopped and asked about first. The confirm has callback id opcheck and carries the operation
 * key, so the form can run the operation again once the user agrees.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApOperateCheckHelper {

    private ArApOperateCheckHelper() {
    }

    public static void operateCheck(IFormView view, BeforeDoOperationEventArgs args, String checkCode) {
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        QFilter[] filters = {new QFilter("checkcode", "=", checkCode),
            new QFilter("entity", "=", view.getModel().getDataEntityType().getName()),
            new QFilter("operation", "=", operateKey)};
        if (!QueryServiceHelper.exists("arap_opcheck", filters)) {
            return;
        }
        args.setCancel(true);
        String message = ResManager.loadKDString("“%s”是非标准操作，确认继续执行吗？", "ArApOperateCheckHelper_0",
            "fi-arapcommon", operateKey);
        view.showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("opcheck"), operateKey);
    }
}
