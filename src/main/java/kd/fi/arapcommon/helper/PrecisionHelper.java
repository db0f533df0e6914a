/*
 * Decimal places of the rate fields of a receivable bill.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class PrecisionHelper {

    private PrecisionHelper() {
    }

    /**
     * The row discount rates take the amount decimals of the bill currency (2 without one); a rate
     * with more decimals is rounded half up and shown again.
     */
    public static void setDiscountRatePrecision(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        int rowCount = model.getEntryRowCount("entry");
        for (int i = 0; i < rowCount; i++) {
            BigDecimal rate = (BigDecimal) model.getValue("e_discountrate", i);
            BigDecimal rounded = rate.setScale(precision, RoundingMode.HALF_UP);
            if (rate.compareTo(rounded) != 0) {
                model.beginInit();
                model.setValue("e_discountrate", rounded, i);
                model.endInit();
                view.updateView("e_discountrate", i);
            }
        }
    }
}
