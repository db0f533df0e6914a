/*
 * Stand-in for the invoice program's service of that name, which the receivables push hands its
 * finished invoice application bills (sim_original_bill) to: it fills each item row that has a
 * quantity with its unit price, tax-inclusive when the bill's hsbz is "1".
 */
package kd.imc.sim.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class OriginalBillValueService {

    /** Decimal places of a unit price. */
    private static final int PRICE_PRECISION = 8;

    public static void setOriginalBillValue(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            String amountField = "1".equals(bill.getString("hsbz")) ? "taxamount" : "amount";
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                BigDecimal num = item.getBigDecimal("num");
                if (num.signum() != 0) {
                    item.set("price", item.getBigDecimal(amountField).divide(num, PRICE_PRECISION, RoundingMode.HALF_UP));
                }
            }
        }
    }
}
