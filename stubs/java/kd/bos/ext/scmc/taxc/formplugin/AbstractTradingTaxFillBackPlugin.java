/*
 * Stand-in for the platform's AbstractTradingTaxFillBackPlugin: the bill plug-in of trading tax.
 * A stored bill's tax records go into the page cache when it is loaded; the calctaxop operation
 * calculates the tax of every row. A fill-back hands the records to synchTaxAmount with a copy of
 * the bill, writes the values it returns into the model, then calls executeFillBackExt.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxCalcEnum;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.TracingTaxEntity;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;

public abstract class AbstractTradingTaxFillBackPlugin extends AbstractBillPlugIn {

    /** The taxed entry of the bill. */
    private static final String ENTRY_KEY = "entry";

    protected TracingTaxEntity getTracingTaxEntity() {
        return new TracingTaxEntity(getModel().getDataEntityType().getName(), ENTRY_KEY, this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject bill = getModel().getDataEntity(true);
        Set<Object> billIds = new HashSet<>();
        billIds.add(bill.getPkValue());
        Set<Object> entryIds = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY_KEY)) {
            entryIds.add(row.getPkValue());
        }
        DynamicObject[] taxRecords = TradingTaxServiceHelper.getTradingTaxRecords(getTracingTaxEntity().getBillEntity(),
                billIds, entryIds, TradingTaxServiceHelper.RECORD_ENTITY);
        getPageCache().put(TradingTaxViewHelper.CACHE_KEY_TAX_RESULT, TradingTaxServiceHelper.generateTradingTaxCache(taxRecords, null));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("calctaxop".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            int[] rows = new int[getModel().getEntryRowCount(ENTRY_KEY)];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i;
            }
            TradingTaxViewHelper.invokeCalcTaxCodeThread(getView(), rows, TaxCalcEnum.taxamount, getTracingTaxEntity());
        }
    }

    /**
     * Host part: fills the tax records back into the bill. The model takes the fill-back's values
     * in init mode, and its fields are redrawn.
     */
    public void fillBack(List<DynamicObject> taxRecords) {
        IDataModel model = getModel();
        DynamicObject billNew = model.getDataEntity(true).copy();
        TaxcRecordFillBack fillBack = synchTaxAmount(billNew, ENTRY_KEY, taxRecords);
        model.beginInit();
        try {
            for (Map.Entry<String, Object> value : fillBack.getHeadValues().entrySet()) {
                model.setValue(value.getKey(), value.getValue());
            }
            for (Map.Entry<Integer, Map<String, Object>> row : fillBack.getEntryValues().entrySet()) {
                for (Map.Entry<String, Object> value : row.getValue().entrySet()) {
                    model.setValue(value.getKey(), value.getValue(), row.getKey());
                }
            }
        } finally {
            model.endInit();
        }
        for (String key : fillBack.getHeadValues().keySet()) {
            getView().updateView(key);
        }
        getView().updateView(ENTRY_KEY);
        executeFillBackExt(billNew);
    }

    /** The values the records give the bill; the bill is a copy of the model's. */
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecords) {
        return new TaxcRecordFillBack();
    }

    /** Runs after the model took the fill-back; billNew is the bill synchTaxAmount worked on. */
    protected void executeFillBackExt(DynamicObject billNew) {
    }
}
