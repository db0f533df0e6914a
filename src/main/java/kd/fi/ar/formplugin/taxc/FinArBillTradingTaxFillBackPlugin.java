/*
 * Writes tax results back onto a receivable bill form and checks the bill before the calctaxop
 * operation runs. The getter overrides give the base class the entry key and the tax and amount
 * field keys. synchTaxAmount groups tax records by entry id, writes the tax amounts, recalculates
 * the amounts and builds the fill-back result. It also stores a "tax modified" flag in the page
 * cache. executeFillBackExt reads that flag to decide whether plan entries are split again, and
 * clearExtPageCache removes it.
 */
package kd.fi.ar.formplugin.taxc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.ar.business.taxc.FinArAmountReCalculator;
import kd.fi.ar.business.taxc.FinArTradingTaxValidateResult;
import kd.fi.ar.business.taxc.FinArTradingTaxValidatorHelper;
import kd.fi.ar.formplugin.formservice.fin.FinArBillPlanEntryHelper;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * 应收贸易税控框架回填插件
 * 
 * @see AbstractTradingTaxFillBackPluginBase 基类
 * @see FinArAmountReCalculator
 * @see FinArBillPlanEntryHelper 计划分录处理
 */
public class FinArBillTradingTaxFillBackPlugin extends AbstractTradingTaxFillBackPluginBase {

    /** 缓存键：标记税额是否已被修改 */
    private static final String CACHE_KEY_TAX_AMOUNT_MODIFIED = "TaxAmountModified";
    
    /** 计划分录拆分插件 */
    protected PluginProxy<IPlanRowSplit> planSplitPlugin;

    // ==================== 抽象方法实现 ====================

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

    @Override
    protected void clearExtPageCache() {
        // Removing the flag means a value left from an earlier fill-back can no longer make
        // isTaxAmountModified return true.
        getPageCache().remove(CACHE_KEY_TAX_AMOUNT_MODIFIED);
    }

    @Override
    protected void setFieldControlOnLoad() {
        super.setFieldControlOnLoad();

        // 已核销的不能再计算税额
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // A written-off bill has its bar_tax control hidden, so its tax cannot be calculated
        // again.
        if (dataEntity.getBoolean("iswrittenoff")) {
            this.getView().setVisible(false, new String[]{"bar_tax"});
        }
    }

    // ==================== 缓存管理方法 ====================

    /**
     * 检查税额是否已被修改
     * 
     * 使用场景:
     * - 在executeFillBackExt()中判断是否需要重新计算计划分录
     * 
     * @return true=税额已修改需要重新计算，false=未修改
     */
    protected boolean isTaxAmountModified() {
        String value = getPageCache().get(CACHE_KEY_TAX_AMOUNT_MODIFIED);
        // Boolean.parseBoolean returns false for null and for any text other than "true" (in any
        // case), so a missing cache entry reads as not modified.
        return Boolean.parseBoolean(value);
    }

    /**
     * 设置税额是否已被修改
     * 
     * 使用场景:
     * - 在synchTaxAmount()中处理完税分录后调用
     * - 标记税额状态以便后续判断
     * 
     * @param modified true=税额已修改，false=未修改
     */
    protected void setTaxAmountModified(boolean modified) {
        // The page cache stores strings, so the flag is kept as "true" or "false".
        getPageCache().put(CACHE_KEY_TAX_AMOUNT_MODIFIED, String.valueOf(modified));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Validation runs only for the calctaxop operate key; any other key, such as a save,
        // returns here. A source that is not an AbstractOperate skips this key check and is still
        // validated.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();

            // 如果是计算税额才进行校验
            if (!"calctaxop".equals(operate.getOperateKey())) {
                return;
            }
        }
        
        DynamicObject bill = this.getModel().getDataEntity(true);

        // 执行验证
        FinArTradingTaxValidateResult result = FinArTradingTaxValidatorHelper.validate(bill);

        // A failed check shows the message and also cancels the operation with that same message.
        if (!result.isPass()) {
            this.getView().showErrorNotification(result.getMessage());
            args.setCancel(true);
            args.setCancelMessage(result.getMessage());
        }
    }

    // ==================== 应收特定实现 ====================

    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecords) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        
        // If any argument is null, an empty TaxcRecordFillBack is returned, so the caller never
        // gets null.
        if (bill == null || taxRecords == null || entryKey == null) {
            return fillBack;
        }

        // 1. 预处理税分录：按分录ID分组
        Map<Long, List<DynamicObject>> groupedRecords = FinArAmountReCalculator.groupTaxRecordsByEntryId(taxRecords);

        // 2. 处理税分录
        boolean modified = FinArAmountReCalculator.processTaxAmounts(bill, entryKey, groupedRecords);
        // The flag goes into the page cache so that executeFillBackExt, a later step, can tell
        // whether the tax changed.
        this.setTaxAmountModified(modified);

        // 3. 计算金额字段
        FinArAmountReCalculator.calculateAmounts(bill);

        // 4. 如果税额已修改，重新计算反写字段
        if (isTaxAmountModified()) {
            // The reverse-write fields are recalculated only when processTaxAmounts reported a
            // change. The amount calculation above runs in every case.
            FinArAmountReCalculator.recalculateReverseWriteFields(bill);
        }

        // 5. 构建回填结果
        return FinArAmountReCalculator.buildFillBack(bill);
    }

    @Override
    protected void executeFillBackExt(DynamicObject billNew) {
        super.executeFillBackExt(billNew);
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 从缓存更新多税率标识
        this.updateMultipleVatFlagFromCache();

        // Model writes are wrapped in beginInit and endInit. Because endInit sits in finally, it
        // still runs if the update throws, so the model never stays in init mode.
        model.beginInit();
        try {
            // 将重算后的字段值反写到单据模型
            FinArAmountReCalculator.updateReverseWriteFieldsToModel(billNew, model);
        } finally {
            model.endInit();
            // 刷新相关字段
            view.updateView("entry");
            view.updateView("unverifyamount");
            view.updateView("unsettleamount");
            view.updateView("unsettlelocalamt");
            view.updateView("uninvoicedamt");
            view.updateView("uninvoicedlocalamt");
        }

        // 重新计算计划分录
        if (this.isTaxAmountModified()) {
            // Plan entries are split again only when the tax changed. The split plugin is created
            // lazily by getPlanSplitPluginProvider.
            FinArBillPlanEntryHelper.calculatePlanEntry(this.getView(), this.getPlanSplitPluginProvider());
        }

        // 设置税码/税率可见性及税额字段锁定
        setTaxCodeAndRateVisible();
        setTaxFieldLockByPointer();
    }

    /**
     * 获取计划分录拆分插件
     * 
     * 使用场景:
     * - 在executeFillBackExt()中调用
     * - 用于重新计算计划分录时获取拆分插件
     * 
     * @return 计划分录拆分插件代理
     */
    protected PluginProxy<IPlanRowSplit> getPlanSplitPluginProvider() {
        // The proxy is created once per plugin instance and reused on later calls.
        if (this.planSplitPlugin == null) {
            this.planSplitPlugin = PluginProxy.create(PlanRowSplitService.getInstance(), IPlanRowSplit.class,
                    "FI_AR_PLANENTRY_SPLIT");
        }
        return this.planSplitPlugin;
    }

}
