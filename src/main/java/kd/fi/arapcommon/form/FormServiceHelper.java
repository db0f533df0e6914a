/*
 * Form-side helpers of the receivable bills: the unit F7 filter, putting back an old field value,
 * and quantities after a payment property change.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormServiceHelper {

    private FormServiceHelper() {
    }

    /**
     * When the unit F7 opens, limits it to the units of the current row's material: its base unit
     * and the units with a stored conversion rate for it. A row without a material gets no filter.
     */
    public static void addMeasureUnitFilter(IDataModel model, String materialField, String entryKey, BasedataEdit unitEdit) {
        unitEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int row = model.getEntryCurrentRowIndex(entryKey);
            DynamicObject material = (DynamicObject) model.getValue(materialField, row);
            if (material == null) {
                return;
            }
            Set<Long> unitIds = new HashSet<>();
            unitIds.add(material.getLong("baseunit.id"));
            for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "measureunit",
                new QFilter[] {new QFilter("material", "=", material.getLong("id"))})) {
                unitIds.add(conv.getLong("measureunit"));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", unitIds));
        });
    }

    /**
     * Writes the old value back in init mode, so no change event follows, and shows it again.
     */
    public static void recoverOldValue(IFormView view, String field, Object oldValue) {
        view.getModel().beginInit();
        view.getModel().setValue(field, oldValue);
        view.getModel().endInit();
        view.updateView(field);
    }

    public static void recoverOldValue(IFormView view, String field, Object oldValue, int row) {
        view.getModel().beginInit();
        view.getModel().setValue(field, oldValue, row);
        view.getModel().endInit();
        view.updateView(field, row);
    }

    /**
     * Under an amount-based payment property each row's quantity becomes 1 or -1, keeping its
     * sign; the rows are then recalculated through the quantity change.
     */
    public static void paypropertyChanged(IDataModel model, String entryKey, String qtyField) {
        DynamicObject payproperty = (DynamicObject) model.getValue("payproperty");
        if (payproperty == null || !payproperty.getBoolean("isbasedonamt")) {
            return;
        }
        int rowCount = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            BigDecimal qty = (BigDecimal) model.getValue(qtyField, i);
            BigDecimal unitQty = qty.signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            if (qty.compareTo(unitQty) != 0) {
                model.setValue(qtyField, unitQty, i);
            }
        }
    }
}
