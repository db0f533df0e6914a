/*
 * Checks that revenue confirmation bills may be written off: each must be stored and audited, and
 * neither a write-off bill itself nor already written off.
 */
package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.enums.BillStatusEnum;

public class RevcfmWriteOffVerify {

    private RevcfmWriteOffVerify() {
    }

    /**
     * Passes when every bill passes; otherwise gives the reason of the first bill that fails.
     */
    public static CheckResult check(Object[] pks) {
        for (Object pk : pks) {
            DynamicObject bill = pk == null ? null : BusinessDataServiceHelper.loadSingleFromCache(pk, "ar_revcfmbill");
            String message = null;
            if (bill == null) {
                message = ResManager.loadKDString("请先保存单据。", "RevcfmWriteOffVerify_0", "fi-ar-business");
            } else if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                message = ResManager.loadKDString("单据%s未审核，不能冲销。", "RevcfmWriteOffVerify_1", "fi-ar-business",
                    bill.getString("billno"));
            } else if (bill.getBoolean("iswrittenoff")) {
                message = ResManager.loadKDString("单据%s是冲销单，不能再冲销。", "RevcfmWriteOffVerify_2", "fi-ar-business",
                    bill.getString("billno"));
            } else if (bill.getBoolean("hadwrittenoff")) {
                message = ResManager.loadKDString("单据%s已被冲销。", "RevcfmWriteOffVerify_3", "fi-ar-business",
                    bill.getString("billno"));
            }
            if (message != null) {
                return new CheckResult(false, message);
            }
        }
        return new CheckResult(true, null);
    }
}
