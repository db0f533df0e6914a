/*
 * The check before an estimated receivable bill's tax is calculated (calctaxop): an adjusting
 * bill that writes itself off (a reversal) may not have its tax calculated.
 */
package kd.fi.ar.business.taxc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class BusArBillTradingTaxValidatorHelper {

    private BusArBillTradingTaxValidatorHelper() {
    }

    public static BusArBillTradingTaxValidateResult validate(DynamicObject bill) {
        if (bill.getBoolean("isadjust") && bill.getBoolean("isselfwoff")) {
            return new BusArBillTradingTaxValidateResult(false,
                    ResManager.loadKDString("冲销后的单据不允许计算税金", "BusArBillTradingTaxValidatorHelper_0", "fi-ar-business"));
        }
        return new BusArBillTradingTaxValidateResult(true, null);
    }
}
