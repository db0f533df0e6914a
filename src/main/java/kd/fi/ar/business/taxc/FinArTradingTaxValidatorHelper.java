/*
 * The check before a finance receivable bill's tax is calculated (calctaxop): a written-off bill
 * cannot have its tax calculated again.
 */
package kd.fi.ar.business.taxc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class FinArTradingTaxValidatorHelper {

    private FinArTradingTaxValidatorHelper() {
    }

    public static FinArTradingTaxValidateResult validate(DynamicObject bill) {
        if (bill.getBoolean("iswrittenoff")) {
            return new FinArTradingTaxValidateResult(false,
                    ResManager.loadKDString("已核销的不能再计算税额", "FinArTradingTaxValidatorHelper_0", "fi-ar-business"));
        }
        return new FinArTradingTaxValidateResult(true, null);
    }
}
