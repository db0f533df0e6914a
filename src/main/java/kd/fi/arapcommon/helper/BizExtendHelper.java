/*
 * Business-extension points of the receivable and payable forms, read from stored settings.
 */
package kd.fi.arapcommon.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.convert.ArConvertVerifyHelper;

public class BizExtendHelper {

    /** Stored extra conditions for the receipt / received bill picker, one condition a row. */
    private static final String REC_PAY_F7_FILTER = "ar_recpayf7filter";

    /**
     * Returns the extra conditions stored for the picker of the given bill type opened from this
     * form (fieldkey, operator, filtervalue, all ANDed), or null when none is stored.
     */
    public static QFilter getFilterbeforeShowRecOrPayBillF7(IFormView view, String billType) {
        QFilter[] filters = new QFilter[] {new QFilter("formid", "=", view.getFormShowParameter().getFormId()),
            new QFilter("billtype", "=", billType)};
        QFilter extFilter = null;
        for (DynamicObject row : QueryServiceHelper.query(REC_PAY_F7_FILTER, "fieldkey,operator,filtervalue", filters, "id")) {
            QFilter condition = new QFilter(row.getString("fieldkey"), row.getString("operator"), row.getString("filtervalue"));
            if (extFilter == null) {
                extFilter = condition;
            } else {
                extFilter.and(condition);
            }
        }
        return extFilter;
    }

    /**
     * Refuses a push when any selected bill of srcEntity was already pushed to a bill of
     * targetEntity; the message lists their bill numbers.
     */
    public static void verifyHasSameTarBill(ArConvertVerifyHelper helper, BeforeBuildRowConditionEventArgs e, String srcEntity, String targetEntity) {
        Map<Long, String> idAndBillNoMap = new LinkedHashMap<>();
        for (ListSelectedRow row : e.getSelectedRows()) {
            idAndBillNoMap.put((Long) row.getPrimaryKeyValue(), row.getBillNo());
        }
        List<String> billNos = helper.getBillNosHasTarBill(srcEntity, idAndBillNoMap, targetEntity);
        if (!billNos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("单据：%s，已存在下游单据“%s”，不允许重复下推。", "BizExtendHelper_0",
                "fi-arapcommon", String.join("、", billNos), targetEntity));
        }
    }
}
