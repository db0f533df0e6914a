/*
 * Keeps a sales order's closer and close date in line with its close status after receivable
 * write-back saves the order. For sm_salorder sources, beforeReadSourceBill adds the close fields
 * to the fields that are read, so the source entities carry them. afterSaveSourceBill then passes
 * those saved entities to autoSetCloseInfo. That method fills in or clears the closer and close
 * date, and saves only the orders it changed, in one call.
 */
package kd.fi.ar.formplugin.writeback;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 销售订单-应收单反写插件
 */
public class SalOrder2FinArWriteBackPlugin extends AbstractWriteBackPlugIn {

    /**
     * The closer value written when an order has status "B" and no closer or close date recorded.
     */
    private static final Long ADMINISTRATORID = 1L;

    private static final String CLOSESTATUS = "closestatus";

    private static final String CLOSER = "closer";

    private static final String CLOSEDATE = "closedate";

    private static final String ROWCLOSESTATUS = "billentry.rowclosestatus";

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        String srcEntityName = e.getSrcMainType().getName();
        // Only sm_salorder sources get the extra close fields; other sources are read with the
        // default field list.
        if ("sm_salorder".equals(srcEntityName)) {
            e.getFieldKeys().add(CLOSER);
            e.getFieldKeys().add(CLOSEDATE);
            e.getFieldKeys().add(CLOSESTATUS);
            e.getFieldKeys().add(ROWCLOSESTATUS);
        }
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        if ("sm_salorder".equals(srcSubMainType.getName())) {
            autoSetCloseInfo(srcDataEntities);
        }
    }

    private void autoSetCloseInfo(DynamicObject[] srcDataEntities) {
        List<DynamicObject> saveValue = new ArrayList<>();
        for (int i = 0; i < srcDataEntities.length; i++) {
            // Status "B" with both closer and close date empty gets ADMINISTRATORID and the
            // current time. If either field is already set, the order is left as it is.
            if (srcDataEntities[i].get(CLOSESTATUS).equals("B")) {
                if (srcDataEntities[i].get(CLOSER) == null && srcDataEntities[i].get(CLOSEDATE) == null) {
                    srcDataEntities[i].set(CLOSER, ADMINISTRATORID);
                    srcDataEntities[i].set(CLOSEDATE, TimeServiceHelper.now());
                    saveValue.add(srcDataEntities[i]);
                }
            } else {
                // Any other status clears both fields if either is set. For example, a closer set
                // with a null date becomes null and null, and the order is saved.
                if (srcDataEntities[i].get(CLOSER) != null || srcDataEntities[i].get(CLOSEDATE) != null) {
                    srcDataEntities[i].set(CLOSER, null);
                    srcDataEntities[i].set(CLOSEDATE, null);
                    saveValue.add(srcDataEntities[i]);
                }
            }
        }
        // The save call is skipped when no order was changed.
        if (saveValue.size() > 0) {
            DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
            SaveServiceHelper.save(saveValues);
        }
    }

}
