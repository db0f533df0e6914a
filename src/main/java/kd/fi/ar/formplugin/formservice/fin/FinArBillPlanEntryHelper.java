/*
 * Plan (receivable schedule) rows of the finance receivable bill: splits the bill's price-tax
 * total over them again through the plan-split extension point.
 */
package kd.fi.ar.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

public class FinArBillPlanEntryHelper {

    private FinArBillPlanEntryHelper() {
    }

    /**
     * Writes each plan row's amount (planpricetax) as the split gives it for the bill's
     * recamount, then redraws the plan rows.
     */
    public static void calculatePlanEntry(IFormView view, PluginProxy<IPlanRowSplit> splitPlugin) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        BigDecimal total = bill.getBigDecimal("recamount");
        List<BigDecimal> amounts = splitPlugin.call(split -> split.splitPlanAmounts(bill, total));
        model.beginInit();
        try {
            for (int i = 0; i < amounts.size(); i++) {
                model.setValue("planpricetax", amounts.get(i), i);
            }
        } finally {
            model.endInit();
        }
        view.updateView("planentity");
    }
}
