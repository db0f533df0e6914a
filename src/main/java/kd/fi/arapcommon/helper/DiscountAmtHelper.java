/*
 * Keeps a row's discount rate in step with its discount amount: the rate is the share, in percent,
 * of the row value before discount (quantity times the unit price, tax included or not as the bill
 * says) that the discount amount takes.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.arapcommon.model.BillModel;

public class DiscountAmtHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Under a fixed discount amount (TOTAL) the rate follows every change of the row; under a
     * PERCENT discount only a changed discount amount gives a new rate, since otherwise the rate
     * drives the amount. A row with no value before discount keeps its rate.
     */
    public void setRowDiscountRate(int row, IDataModel model, String changedKey, BillModel billModel) {
        String mode = (String) model.getValue(billModel.E_DISCOUNTMODE, row);
        boolean isTotal = DiscountModeEnum.TOTAL.getValue().equals(mode);
        boolean isPercentAmount = DiscountModeEnum.PERCENT.getValue().equals(mode)
            && billModel.E_DISCOUNTAMOUNT.equals(changedKey);
        if (!isTotal && !isPercentAmount) {
            return;
        }
        boolean includeTax = (boolean) model.getValue(billModel.HEAD_ISINCLUDETAX);
        BigDecimal price = (BigDecimal) model.getValue(includeTax ? billModel.E_TAXUNITPRICE : billModel.E_UNITPRICE, row);
        BigDecimal gross = ((BigDecimal) model.getValue(billModel.E_QUANTITY, row)).multiply(price);
        if (gross.signum() == 0) {
            return;
        }
        BigDecimal discountAmount = (BigDecimal) model.getValue(billModel.E_DISCOUNTAMOUNT, row);
        BigDecimal rate = discountAmount.multiply(HUNDRED).divide(gross, 10, RoundingMode.HALF_UP);
        // Written only when it differs, so the change event it raises does not come back here again.
        if (rate.compareTo((BigDecimal) model.getValue(billModel.E_DISCOUNTRATE, row)) != 0) {
            model.setValue(billModel.E_DISCOUNTRATE, rate, row);
        }
    }
}
