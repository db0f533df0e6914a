/*
 * Trading-tax fill-back for the estimated receivable bill. It supplies the base class's field keys
 * and validates the bill before the tax calculation operation. After a fill-back, it writes
 * recalculated amounts into the model and refreshes the affected fields. After a successful save
 * flagged as a write-off confirmation, it reloads the bill's trading-tax records into the page
 * cache and refreshes the tax view.
 */
package kd.fi.ar.formplugin.taxc;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ar.business.taxc.ArBusBillAmountReCalculator;
import kd.fi.ar.business.taxc.BusArBillTradingTaxValidateResult;
import kd.fi.ar.business.taxc.BusArBillTradingTaxValidatorHelper;

/**
 * @description 暂估应收单交易计税回写插件
 */
public class ArBusBillEditTradingTaxFillBackPlugin extends AbstractTradingTaxFillBackPluginBase {

    private static final Log logger = LogFactory.getLog(ArBusBillEditTradingTaxFillBackPlugin.class);

    /**
     * These keys name the "entry" grid and its tax code, rate id, tax and amount fields, which the
     * base class uses for locking and visibility.
     */
    @Override
    protected String getEntryKey() {
        return "entry";
    }

    @Override
    protected String getTaxCodeField() {
        return "e_taxcode";
    }

    @Override
    protected String getTaxRateIdField() {
        return "taxrateid";
    }

    @Override
    protected String getTaxField() {
        return "e_tax";
    }

    @Override
    protected String getAmountField() {
        return "e_amount";
    }

    /**
     * No extra page-cache keys are kept here, so nothing beyond the base keys is cleared.
     */
    @Override
    protected void clearExtPageCache() {
    }

    @Override
    protected void setFieldControlOnLoad() {
        super.setFieldControlOnLoad();
        // 冲销后的单据不允许计算税金
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Bills that are both adjusting and self write-off lose the tax toolbar even when the base
        // logic showed it.
        if (dataEntity.getBoolean("isadjust") && dataEntity.getBoolean("isselfwoff"))
            getView().setVisible(false, "bar_tax");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations keyed calctaxop are validated, but a source that is not an
        // AbstractOperate is validated too. A failed check shows the message and cancels with the
        // same message.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            // 仅计算税金操作校验规则
            if (!"calctaxop".equals(operate.getOperateKey())) {
                return;
            }
        }
        final DynamicObject bill = this.getModel().getDataEntity(true);
        BusArBillTradingTaxValidateResult result = BusArBillTradingTaxValidatorHelper.validate(bill);
        if (!result.isPass()) {
            getView().showErrorNotification(result.getMessage());
            args.setCancel(true);
            args.setCancelMessage(result.getMessage());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        
        if ("save".equals(operateKey)) {
            String isConfirmWoffSave = getPageCache().get("is_confirm_woff_save");
            // Runs only when the page cache holds "true" under this key and the save succeeded.
            // The key is removed first, so the reload happens once per flagged save.
            if ("true".equals(isConfirmWoffSave) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                // 清除标识
                getPageCache().remove("is_confirm_woff_save");
                // 回冲后查询暂估应收单的交易计税记录进行税金单展示
                queryAndShowTradingTaxAfterWoff();
            }
        }
    }

    /**
     * 回冲后查询暂估应收单的交易计税记录进行税金单展示
     */
    protected void queryAndShowTradingTaxAfterWoff() {
        // Any exception is logged and swallowed, so a failure here never changes the outcome of
        // the save that triggered it. If trading tax is off, or the bill id is null or 0, the
        // method ends without changes.
        try {
            if (!isEnableTradingTax()) {
                logger.info("暂估应收单未启用交易计税，不处理税金单展示");
                return;
            }

            IDataModel model = getModel();
            IFormView view = getView();
            DynamicObject dataEntity = model.getDataEntity(true);
            
            // 获取单据ID
            Long billId = dataEntity.getLong("id");
            if (billId == null || billId.longValue() == 0) {
                logger.info("单据ID为空，不处理税金单展示");
                return;
            }

            // 构建查询参数
            Set<Object> billIds = new HashSet<>();
            billIds.add(billId);

            // 获取当前单据的所有明细ID
            Set<Object> billEntryIds = new HashSet<>();
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            if (entrys != null) {
                for (DynamicObject entry : entrys) {
                    // Primary keys of every row are collected so that records for all entries of
                    // this bill are fetched.
                    Object entryId = entry.getPkValue();
                    if (entryId != null) {
                        billEntryIds.add(entryId);
                    }
                }
            }

            // 获取单据实体
            String billEntity = model.getDataEntityType().getName();

            // 调用TradingTaxServiceHelper获取交易计税记录
            DynamicObject[] tradingTaxRecords = TradingTaxServiceHelper.getTradingTaxRecords(billEntity, billIds,
                    billEntryIds, "msbd_tradingtaxrecord");

            // With no records found, the page cache and tax view are left as they were.
            if (tradingTaxRecords == null || tradingTaxRecords.length == 0) {
                logger.info("暂估应收单[{}]未查询到税金记录", billId);
                return;
            }

            // 生成交易计税缓存
            String tradingTaxCacheStr = TradingTaxServiceHelper.generateTradingTaxCache(tradingTaxRecords, null);
            getPageCache().put("taxresult", tradingTaxCacheStr);

            // 刷新页面上的税金单
            TradingTaxViewHelper.invokeRefreshTax(view);
            logger.info("暂估应收单[{}]冲回后税金单展示成功，税金记录数：{}", billId, tradingTaxRecords.length);

        } catch (Exception ex) {
            logger.error("暂估应收单冲回后税金单展示异常", ex);
        }
    }

    /**
     * A null bill, entry key or record list yields an empty fill-back without touching the bill.
     * Otherwise, records are grouped by entry id and per-entry tax amounts are applied, then bill
     * amounts are recalculated. Write-off related fields are recalculated only when a tax amount
     * actually changed, and the fill-back is then built from the updated bill.
     */
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecords) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        if (bill == null || taxRecords == null || entryKey == null) {
            return fillBack;
        }

        Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId = ArBusBillAmountReCalculator.groupTaxRecordsByEntryId(taxRecords);
        boolean taxAmountModified = ArBusBillAmountReCalculator.processTaxAmounts(bill, entryKey, groupTaxRecordsByEntryId);

        // 计算税额和金额
        ArBusBillAmountReCalculator.calculateAmounts(bill);
        
        // 如果修改了交易计税抬头、明细中已核销金额，需要重新计算未核销金额字段
        if (taxAmountModified) {
            ArBusBillAmountReCalculator.recalculateReverseWriteFields(bill);
        }
        
        fillBack = ArBusBillAmountReCalculator.buildFillBack(bill);
        return fillBack;
    }

    @Override
    protected void executeFillBackExt(DynamicObject billNew) {
        super.executeFillBackExt(billNew);
        IDataModel model = this.getModel();
        IFormView view = getView();
        // 在填回前更新多VAT标识，确保setTaxCodeAndRateVisible能获取到正确的值
        updateMultipleVatFlagFromCache();

        // The write-back fields are copied while the model is in init mode. endInit sits in
        // finally, so init mode always ends and the listed fields are redrawn even if the copy
        // throws.
        model.beginInit();
        try {
            // 更新计算有改动的回写字段
            ArBusBillAmountReCalculator.updateReverseWriteFieldsToModel(billNew, model);
        } finally {
            model.endInit();
            view.updateView("entry");
            view.updateView("unwoffamt");
            view.updateView("unwofftax");
            view.updateView("unwoffnotaxamt");
            view.updateView("uninvoicedamt");

            view.updateView("unrelateinvamt");
            view.updateView("unwoffnotaxlocamt");
            view.updateView("unwofflocamt");
            view.updateView("unwofftaxlocal");
            view.updateView("uninvoicedlocamt");
        }

        // 填回后根据多VAT情况更新税码/税率字段的可见性
        setTaxCodeAndRateVisible();
    }
}
