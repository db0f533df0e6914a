/*
 * Runs the edit form of the revenue confirmation bill (ar_revcfmbill). It registers F7 filters and
 * grid listeners, fills defaults when a bill is created or copied, checks field input before it
 * posts back, and reacts to changes by recalculating entry rows and header totals. Most amount
 * edits go from propertyChanged into calculateRow or fxCalculateAndSetRow. These rebuild one row
 * and then move each header total by that row's difference; calculateAllRow re-sums every row
 * instead. The confirm way (RATE, AMOUNT or QUANTITY) picks which confirm field drives the others.
 * The isfx/isfxpricetaxtotal flags switch rows to direct amount editing. State shared across
 * events lives in the fields and in the page cache.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.ar.formplugin.formservice.fin.ShipmentInvoiceHelper;
import kd.fi.ar.formplugin.formservice.revcfm.RevCfmBillImportHelper;
import kd.fi.ar.helper.FinArBillHelper;
import kd.fi.ar.helper.RevcfmWriteOffVerify;
import kd.fi.ar.helper.ViewverHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.ArApWBSHelper;
import kd.fi.arapcommon.helper.ArapAmountPropHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * <p>收入确认单编辑界面插件</p>
 */
public class RevCfmBillEdit extends AbstractBillPlugIn implements EntryGridBindDataListener, EntryGridSetRowDataListener {
    /**
     * Set in beforeDoOperation once the copyentryrow operation passes its single-row check.
     * afterAddRow reads it to decide how to treat the new rows. calculateRow then takes every old
     * row value as zero, so the header totals gain the whole copied row rather than a difference.
     */
    private boolean isCopyEntryRow = false;
    /**
     * Org initialisation settings for ar_init, built in afterCreateNewData and afterCopyData.
     * afterBindData skips its setup when this helper exists but has no init id. That is the case
     * where creation has already shown the missing-setup error.
     */
    private InitHelper init;
    /**
     * Created lazily by getImportHelper so that the three import hooks share one instance.
     */
    private RevCfmBillImportHelper importHelper;
    /**
     * Holds the invoice and delivery customer ids returned by
     * FinArBillHelper.setCustomersToViewCash, read under the keys invoiceCustomerId and
     * deliverCustomerId. It is filled when the counterparty changes to a customer. afterAddRow
     * reuses it for new rows and fetches it again only while it is null or empty.
     */
    private Map<String, Object> customersMap;
    /**
     * Checked at the top of propertyChanged: when it refuses changes for the current billstatus,
     * every change reaction in that method is skipped.
     */
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();

    /**
     * Created lazily by getQuotationHelper.
     */
    private QuotationHelper quotationHelper;

    /**
     * The first call builds the helper from the current model and page cache, and later calls
     * return the same object for the life of this plugin instance.
     */
    private RevCfmBillImportHelper getImportHelper() {
        if (importHelper == null) {
            importHelper = new RevCfmBillImportHelper(this.getModel(), this.getPageCache());
        }
        return importHelper;
    }

    /**
     * Hooks up everything that must exist before the user works on the form: the click on the core
     * bill number, the F7 filters for material, unit, material version, configured code,
     * counterparty and tax rate, the entry grid bind and set-row listeners, and the WBS filter
     * tied to each row's project.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("e_corebillno");
        materialFilter();
        filterMeasureUnit();// 单位根据所选物料变化而变化
        filterMaterialVersion();// 物料版本过滤
        configuredCodeFilter();
        asstactFilter();
        taxratefilter();

        // Listeners are attached only when the entry grid control exists. Without them,
        // entryGridBindData and entryGridSetRowData would never be called, and rows pasted through
        // the grid would not be checked.
        EntryGrid entryGrid = this.getView().getControl("entry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
            entryGrid.addSetRowDataListener(this);
        }
        // The WBS choices of each entry row are filtered by that row's project field, in step with
        // the project and wbs cases of propertyChanged.
        ArApWBSHelper.filterF7WBS(this.getControl("wbs"), this.getModel(), "entry", "project");
    }

    /**
     * 往来户为客户时按业务职能过滤
     */
    private void asstactFilter() {
        // The listener runs each time the counterparty F7 opens, so it reads asstacttype at that
        // moment. Only the bd_customer type narrows the list, to records whose bizfunction
        // contains "2" (ilike). This is set with setFilter, whereas the material filter appends to
        // the list's QFilters.
        ItemClassEdit asstactF7 = this.getControl("asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object asstactType = this.getModel().getValue("asstacttype");

            if ("bd_customer".equals(asstactType.toString())) {
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    /**
     * 单位过滤
     */
    private void filterMeasureUnit() {
        // The unit choices follow the material on the same entry row; the filtering itself is done
        // by FormServiceHelper.
        BasedataEdit measureUnitEdit = this.getControl("e_measureunit");
        FormServiceHelper.addMeasureUnitFilter(this.getModel(), "e_material", "entry", measureUnitEdit);
    }


    /**
     * <p>物料的过滤</p>
     * <li>组织参数开启时，不在此处过滤物料</li>
     */
    private void materialFilter() {
        // The org is read once, at listener registration. If LineTypeHelper reports the parameter
        // as on for that org, no material listener is registered at all, so a later change of org
        // on the form does not add one.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org) && LineTypeHelper.getParam(org.getLong("id"), true)) {
            return;
        }
        BasedataEdit materialF7 = this.getControl("e_material");
        // The bill type is read when the F7 opens, not at registration, so a bill type chosen
        // after the form opened still takes effect.
        materialF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
            // 单据类型为空时，不进行过滤
            if (ObjectUtils.isEmpty(billType)) {
                return;
            }
            QFilter filter = null;
            // 1. 标准收入确认单
            if ("ar_revcfmbill_standard_BT_S".equals(billType.getString("number"))) {
                filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
            } else if ("ar_revcfmbill_service_BT_S".equals(billType.getString("number"))) {
                // 2. 服务类收入确认单
                filter = new QFilter("materialtype", "=", "9");
            }
            // The filter is appended to the list's existing QFilters rather than replacing them.
            if (filter != null) {
                ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                listFilterParameter.getQFilters().add(filter);
            }
        });
    }

    /**
     * <p>配置码按当前行物料过滤</p>
     */
    private void configuredCodeFilter() {
        BasedataEdit configuredCodeF7 = this.getControl("configuredcode");
        configuredCodeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            // Filters by the entry's current row, so the F7 follows whichever row is active when
            // it opens. A row without a material gets no filter.
            int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if(EmptyUtils.isNotEmpty(material)){
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material.id", "=",materialId);
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    /**
     * <p>物料版本</p>
     */
    private void filterMaterialVersion() {
        // The filtering for the version list is done by BaseDataHelper with the app key "ar".
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        BaseDataHelper.filterMaterialVersion(this.getModel(), materialVersionF7, "ar");
    }

    /**
     * The three import hooks each run super first and then pass the same event to the shared
     * import helper. Any import-specific preparation or mapping is done there.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        getImportHelper().beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        getImportHelper().afterImportData(e);
    }

    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    /**
     * Prepares the form each time data is bound. It sets the lowest bizdate, the toolbar state,
     * the counterparty caption, the confirm-way choices, which confirm and amount fields are
     * editable, and the discount-rate precision.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // init is only assigned when the bill is created or copied in this form. When it exists
        // but has no init id, or the bill has no org, the creation path has already hidden save and
        // submit, so the rest is skipped. A bill opened from storage leaves init null and runs all
        // steps.
        if (!ObjectUtils.isEmpty(init) && ObjectUtils.isEmpty(init.getInitId())
            || ObjectUtils.isEmpty(this.getModel().getValue("org"))) {
            return;
        }
        setMinBizdate();
        fillToolBar();
        setAsstactCaption();
        DynamicObject payproperty = (DynamicObject) this.getModel().getValue("payproperty");
        String billsrctype = (String) this.getModel().getValue("billsrctype");
        // Bills whose billsrctype equals the VERIFY value keep their current confirm-way items.
        // All other bills get items that match the current payment property.
        if (!BillSrcTypeEnum.VERIFY.getValue().equals(billsrctype)) {
            setConfirmwayComboItem(payproperty);
        }
        // The non-fx rules are applied first. setConfirmAmtEnable returns at once in fx mode, and
        // setFxConfirmFieldEnable with index -1 then sets every row.
        setConfirmAmtEnable();
        boolean isFx = (boolean)this.getModel().getValue("isfx");
        boolean isFxPriceTaxTotal = (boolean)this.getModel().getValue("isfxpricetaxtotal");
        if (isFx || isFxPriceTaxTotal) {
            setFxConfirmFieldEnable(isFx, isFxPriceTaxTotal, -1);
        } else {
            getView().setEnable(true, "isincludetax"); // 是否含税，外币时不可改
            getView().setEnable(true, "ispricetotal"); // 外币时不可改
        }
        // 设置明细折扣比例小数位
        PrecisionHelper.setDiscountRatePrecision(getView());
        BookDateHelper.setBookDateRange(this.getView(),true);
    }

    /**
     * Called before rows leave the model, so deleteEntry can still read their values by index.
     * Only the grid named entry is handled.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("entry")) {
            deleteEntry(e.getRowIndexs());
        }
    }

    /**
     * Subtracts the deleted rows' sums from each header total instead of re-summing the rows that
     * remain. Example: with header amount 300 and confirmamt 150, deleting a row with amount 100
     * and confirmamt 50 leaves amount 200 and confirmamt 100. unverifyamt becomes 100, and
     * confirmrate becomes 100 × 100 / 200 = 50.00.
     */
    private void deleteEntry(int[] rowIndexs) {
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal deletePriceTaxTotalSum = BigDecimal.ZERO;
        BigDecimal deleteAmountSum = BigDecimal.ZERO;
        BigDecimal deleteTaxSum = BigDecimal.ZERO;
        BigDecimal deletePriceTaxTotalBaseSum = BigDecimal.ZERO;
        BigDecimal deleteAmountBaseSum = BigDecimal.ZERO;
        BigDecimal deleteTaxBaseSum = BigDecimal.ZERO;
        BigDecimal deleteCfmAmountSum = BigDecimal.ZERO;
        BigDecimal deleteCfmAmountBaseSum = BigDecimal.ZERO;
        // The eight fields are summed separately over the given indexes, and each foreign sum is
        // paired with its local-currency sum, so both sets of header totals shrink together.
        for (int rowIndex : rowIndexs) {
            deletePriceTaxTotalSum = deletePriceTaxTotalSum.add((BigDecimal)model.getValue("e_pricetaxtotal", rowIndex));
            deleteAmountSum = deleteAmountSum.add((BigDecimal)model.getValue("e_amount", rowIndex));
            deleteTaxSum = deleteTaxSum.add((BigDecimal)model.getValue("e_tax", rowIndex));
            deletePriceTaxTotalBaseSum = deletePriceTaxTotalBaseSum.add((BigDecimal)model.getValue("e_pricetaxtotalbase", rowIndex));
            deleteAmountBaseSum = deleteAmountBaseSum.add((BigDecimal)model.getValue("e_localamt", rowIndex));
            deleteTaxBaseSum = deleteTaxBaseSum.add((BigDecimal)model.getValue("e_taxlocalamt", rowIndex));
            deleteCfmAmountSum = deleteCfmAmountSum.add((BigDecimal)model.getValue("e_confirmamt", rowIndex));
            deleteCfmAmountBaseSum = deleteCfmAmountBaseSum.add((BigDecimal)model.getValue("e_confirmlocamt", rowIndex));
        }
        BigDecimal priceTaxTotal = ((BigDecimal)model.getValue("pricetaxtotal")).subtract(deletePriceTaxTotalSum);
        BigDecimal amount = ((BigDecimal)model.getValue("amount")).subtract(deleteAmountSum);
        BigDecimal tax = ((BigDecimal)model.getValue("tax")).subtract(deleteTaxSum);
        BigDecimal priceTaxTotalBase = ((BigDecimal)model.getValue("pricetaxtotalbase")).subtract(deletePriceTaxTotalBaseSum);
        BigDecimal amountBase = ((BigDecimal)model.getValue("localamt")).subtract(deleteAmountBaseSum);
        BigDecimal taxBase = ((BigDecimal)model.getValue("taxlocamt")).subtract(deleteTaxBaseSum);
        BigDecimal cfmAmount = ((BigDecimal)model.getValue("confirmamt")).subtract(deleteCfmAmountSum);
        BigDecimal cfmAmountBase = ((BigDecimal)model.getValue("confirmlocamt")).subtract(deleteCfmAmountBaseSum);
        model.setValue("pricetaxtotal", priceTaxTotal);
        model.setValue("amount", amount);
        model.setValue("tax", tax);
        model.setValue("pricetaxtotalbase", priceTaxTotalBase);
        model.setValue("localamt", amountBase);
        model.setValue("taxlocamt", taxBase);
        model.setValue("confirmamt", cfmAmount);
        model.setValue("confirmlocamt", cfmAmountBase);
        // After a delete, the header unverified amount always mirrors the new header confirmed
        // amount.
        model.setValue("unverifyamt", cfmAmount);
        BigDecimal confirmRate;
        // divide(amount, 2, 4) keeps two decimals with rounding mode 4, BigDecimal.ROUND_HALF_UP.
        // A zero amount would make the division throw, so that case uses 100.
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            // 金额不为0；更新收入确认比例
            confirmRate = cfmAmount.multiply(BigDecimal.valueOf(100L)).divide(amount, 2, RoundingMode.HALF_UP);
        } else {
            // 金额为0，收入确认比例为100
            confirmRate = BigDecimal.valueOf(100L);
        }
        // The row count still includes the rows being deleted. Equal counts therefore mean every
        // row is going, and the rate becomes 0 whatever the sums were.
        int count = this.getModel().getEntryRowCount("entry");
        if (count == rowIndexs.length) {
            // 全部分录行都删除，收入确认比例为0
            confirmRate = BigDecimal.ZERO;
        }
        // The rate is written in init mode, so it is not handled as a user edit such as the
        // confirmrate case of propertyChanged. updateView then shows it on the client.
        model.beginInit();
        model.setValue("confirmrate", confirmRate);
        model.endInit();
        this.getView().updateView("confirmrate");
    }

    /*
     * 设置往来户标签
     */
    private void setAsstactCaption() {
        // Relabels the counterparty field only while it still shows the default caption loaded
        // under RevCfmBillEdit_18, so a caption changed in the form design is left alone. A
        // bd_customer type gets the settlement-customer caption (RevCfmBillEdit_17); any other
        // type gets the default caption back.
        String asstactType = (String) this.getModel().getValue("asstacttype");
        String customerCaption = ResManager.loadKDString("结算客户","RevCfmBillEdit_17","fi-ar-formplugin",new Object[0]);
        String asstactCaption = ResManager.loadKDString("往来户", "RevCfmBillEdit_18", "fi-ar-formplugin", new Object[0]);
        ItemClassEdit asstact = this.getControl("asstact");

        String asstName = asstact.getProperty().getDisplayName().getLocaleValue();
        if (!asstactCaption.equals(asstName)) {
            return;
        }

        if ("bd_customer".equals(asstactType)) {
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Reapplies editability on every grid bind. Rows of a bill with a source bill type lock
     * configured code and tracking number, and the non-fx confirm rules run for all rows. In fx
     * mode, each bound row gets the fx settings by its own row index.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> entities = e.getRows();
        this.controlEnableForMTO(entities);// 有来源单据时，配置码和跟踪号不可编辑
        setConfirmAmtEnable();
        boolean isFx = (boolean)this.getModel().getValue("isfx");
        boolean isFxPriceTaxTotal = (boolean)this.getModel().getValue("isfxpricetaxtotal");
        if (isFx || isFxPriceTaxTotal) {
            for (RowDataEntity entity : entities) {
                setFxConfirmFieldEnable(isFx, isFxPriceTaxTotal, entity.getRowIndex());
            }
        }
    }

    /**
     * Checks values copied into rows through the grid. The event maps each field key to (row
     * index, value) tuples. The lists for confirm amount, confirm quantity and confirm price-tax
     * total are each checked against the same row's base field. A null or empty map returns at
     * once.
     */
    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
        Map<String, List<Tuple<Integer, Object>>> copyDataMap = e.getValues();
        if (copyDataMap == null || copyDataMap.size() == 0) {
            return;
        }
        IBillModel model = (IBillModel) this.getModel();
        // 校验复制行确认金额
        String metaKey = "e_confirmamt";
        List<Tuple<Integer, Object>> confirmamtList = copyDataMap.get(metaKey);
        String errMessage = ResManager.loadKDString("明细行的确认金额须与金额方向一致且不能超过金额。","RevCfmBillEdit_19","fi-ar-formplugin",new Object[0]);
        cfmFieldCheck(model, confirmamtList, "e_amount", errMessage);
        // 校验复制行确认数量
        metaKey = "e_confirmqty";
        List<Tuple<Integer, Object>> confirmqtyList = copyDataMap.get(metaKey);
        errMessage = ResManager.loadKDString("明细行的确认数量须与数量方向一致且不能超过数量。","RevCfmBillEdit_12","fi-ar-formplugin",new Object[0]);
        cfmFieldCheck(model, confirmqtyList, "e_quantity", errMessage);
        // 校验复制行确认价税合计
        metaKey = "e_cfmpricetax";
        List<Tuple<Integer, Object>> cfmpricetaxList = copyDataMap.get(metaKey);
        errMessage = ResManager.loadKDString("明细行的“确认价税合计”需与“价税合计”方向一致且不能超过“价税合计”。","RevCfmBillEdit_20","fi-ar-formplugin",new Object[0]);
        cfmFieldCheck(model, cfmpricetaxList, "e_pricetaxtotal", errMessage);
    }

    /**
     * A value fails when its product with the row's base field is negative (opposite direction),
     * or when its absolute value is larger. Example: with e_amount 100, -20 fails on direction
     * (-2000 < 0), 120 fails on size, and 80 passes. A base field of 0 rejects any non-zero value
     * on size. Failing tuples are removed through the list's iterator, and one tip is shown for
     * the whole list.
     */
    private void cfmFieldCheck(IBillModel model, List<Tuple<Integer, Object>> copyDataList, String fieldName,
                              String errMessage) {
        boolean isErr = false;
        if (copyDataList != null && copyDataList.size() > 0) {
            Iterator<Tuple<Integer, Object>> iterator = copyDataList.iterator();
            while (iterator.hasNext()) {
                Tuple<Integer, Object> tuple = iterator.next();
                BigDecimal field = (BigDecimal)model.getValue(fieldName, (int)tuple.item1);
                // The copied value comes as an Object, so it is parsed through its string form. A
                // null or empty list skips the check entirely.
                BigDecimal cfmField = new BigDecimal(tuple.item2.toString());
                if (field.multiply(cfmField).compareTo(BigDecimal.ZERO) < 0
                    || field.abs().compareTo(cfmField.abs()) < 0) {
                    isErr = true;
                    iterator.remove();
                }
            }
        }
        if (isErr) {
            this.getView().showTipNotification(errMessage);
        }
    }

    /**
     * 有来源单据时，配置码和跟踪号不可编辑
     *
     * @param entries 分录行数据集合
     */
    private void controlEnableForMTO(List<RowDataEntity> entries) {
        // Any non-empty sourcebilltype means the bill came from another bill. In that case
        // configured code and tracking number are locked for the bound rows.
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        if (StringUtils.isNotEmpty(sourceBillType)) {
            for (int i = 0; i < entries.size(); i++) {
                this.getView().setEnable(false, i, "configuredcode");
                this.getView().setEnable(false, i, "tracknumber");
            }
        }
    }

    /**
     * Unlocks configured code on the row only when the material's configproperties is "2".
     * Tracking number is unlocked only when the trace-way numbers that MTOHelper returns for the
     * material's master id, under the current org, include "GZ001". Every other case locks the
     * field on that row.
     */
    public void changeMtoEnable(DynamicObject material, int row) {
        // 是否配置属性
        String configproperties = material.getString("configproperties");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long masterid = material.getLong("masterid");
        Set<Long> masterids = new HashSet<>(1);
        masterids.add(masterid);
        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids, org);
        List<String> tracewayNumbers = tracewayMap.get(masterid);

        // 根据物料是否配置属性，控制配置码的可编辑性
        if ("2".equals(configproperties)) {
            this.getView().setEnable(true, row, "configuredcode");
        } else {
            this.getView().setEnable(false, row, "configuredcode");
        }
        // 跟踪方式包含GZ001时，跟踪号可编辑
        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
            this.getView().setEnable(true, row, "tracknumber");
        } else {
            this.getView().setEnable(false, row, "tracknumber");
        }
    }

    /**
     * Fills in a new bill: the book date and its range, the source type and default org (unless
     * the page cache flag isWebApi is "true"), currencies and dates from init, a full confirm
     * rate, and the first row's quantity defaults. It stops early and hides save and submit when
     * there is no authorised org or the org has no ar_init setup.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        BookDateHelper.setBookDateAndRange(this.getView(),true);
        // 非WebApi调用时，设置单据来源和默认组织
        if(!"true".equals(this.getPageCache().get("isWebApi"))){
            this.getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
            if (ObjectUtils.isEmpty(org)) {
                // With no org on the new bill, the org that OrgHelper returns for app "ar", entity
                // ar_revcfmbill and the given permission id becomes the default. A null result
                // leads to the error path below.
                org = OrgHelper.getAuthorizedBankOrg("ar", "ar_revcfmbill", "47156aff000000ac");
                if (!ObjectUtils.isEmpty(org)) {
                    this.getModel().setValue("org", org.getLong("id"));
                }
            }
        }
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。","RevCfmBillEdit_0","fi-ar-formplugin",new Object[0]));
            this.getView().setVisible(false, "bar_save", "bar_submit");
            return;
        }
        // Kept in the init field so that afterBindData can tell a bill whose org lacks
        // initialisation.
        init = new InitHelper(org.getLong("id"), "ar_init");
        if (ObjectUtils.isEmpty(init.getInitId())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请维护%s组织的初始化设置。","RevCfmBillEdit_2","fi-ar-formplugin",new Object[]{org.getLocaleString("name").getLocaleValue()}));
            this.getView().setVisible(
                    false, "bar_save", "bar_submit",
                    "bar_submitandnew", "getinventorycost");
            return;
        }

        if(!"true".equals(this.getPageCache().get("isWebApi"))){
            setDefaultValue(this.getModel(), org);
            // The bizdate is raised to at least the init's current date, or its start date when
            // there is no current date. A later bizdate already on the bill is kept. Example: an
            // init current date on the first of a month and a bizdate in the previous month give
            // the init date.
            Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
            Date bizDate = (Date)this.getModel().getValue("bizdate");
            this.getModel().setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);
        }
        // currency and basecurrency both start as the init's standard currency. The header confirm
        // rate starts at 100.
        Object currencyPk = init.getStandardCurrency().getPkValue();
        this.getModel().setValue("currency", currencyPk);
        this.getModel().setValue("basecurrency", currencyPk);
        this.getModel().setValue("confirmrate", BigDecimal.valueOf(100L));
        // 初始化赋值汇率表
        if (ObjectUtils.isEmpty(this.getModel().getValue("exratetable"))) {
            this.getModel().setValue("exratetable", init.getExrateTable());
        }
        // Row 0 is the default row of the new bill: its confirm rate is 100, and its confirm,
        // unverified and unrecognised quantities and base quantities all start at 1.
        this.getModel().setValue("e_confirmrate", BigDecimal.valueOf(100L), 0);
        this.getModel().setValue("e_unverifyqty", BigDecimal.ONE, 0);
        this.getModel().setValue("e_unverifybaseqty", BigDecimal.ONE, 0);
        this.getModel().setValue("e_confirmqty", BigDecimal.ONE, 0);
        this.getModel().setValue("e_confirmbaseqty", BigDecimal.ONE, 0);
        this.getModel().setValue("e_unrecqty", BigDecimal.ONE, 0);
        this.getModel().setValue("e_unrecbaseqty", BigDecimal.ONE, 0);
        // Rows get their shipment-invoice setting when the bill type matches the project type
        // ar_revcfmbill_project_BT_S.
        ShipmentInvoiceHelper.processShipmentInvoice(this.getModel(), "entry", "ar_revcfmbill_project_BT_S");
    }

    /**
     * The org fills the receiving org only when the org is flagged fisbankroll, and the sales org
     * only when it is flagged fissale. Values already on the bill are never overwritten.
     */
    private void setDefaultValue(IDataModel model, DynamicObject org) {
        if (ObjectUtils.isEmpty(model.getValue("recorg")) && org.getBoolean("fisbankroll")) {
            model.setValue("recorg", org.getLong("id"));
        }
        if (ObjectUtils.isEmpty(model.getValue("salesorg"))) {
            if (org.getBoolean("fissale")) {
                model.setValue("salesorg", org.getLong("id"));
            }
        }
    }

    /**
     * Both viewver keys open the write-off relationship through ViewverHelper. The tblwriteoff key
     * first runs RevcfmWriteOffVerify on this bill's primary key. It invokes the writeoff
     * operation only when the check passes, and otherwise shows the check's message.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("viewver".equals(key) || "viewver_arrev".equals(key)) {
            // 查看核销关系
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), false);
        } else if ("tblwriteoff".equals(key)) {

            DynamicObject revcBill = this.getModel().getDataEntity();
            Object pk = revcBill.getPkValue();
            CheckResult result = RevcfmWriteOffVerify.check(new Object[]{pk});
            if (!result.isIspass()) {
                this.getView().showErrorNotification(result.getMessage());
            } else {
                this.getView().invokeOperation("writeoff");
            }
        }

    }

    /**
     * Central reaction to field changes. Only the first ChangeData is read, so row cases act on
     * that single row index. Most amount cases end in calculateRow, which rebuilds the row and
     * moves the header totals. In fx mode, the amount and confirm fields go through
     * fxCalculateAndSetRow instead.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int iRow = changeData[0].getRowIndex();
        IDataModel dataModel = this.getModel();
        String billStatus = (String) dataModel.getValue("billstatus");
        // When the status service refuses changes for the current billstatus, no recalculation or
        // field reset below runs.
        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }
        String confirmWay = (String) dataModel.getValue("confirmway");
        switch (key) {
            // A cleared bill type is undone by writing the old value back in init mode and
            // refreshing the field. A new type lets ShipmentInvoiceHelper update the rows against
            // the project bill type.
            case "billtype":
                if (newValue == null) {
                    dataModel.beginInit();
                    dataModel.setValue("billtype", oldValue);
                    dataModel.endInit();
                    this.getView().updateView("billtype");
                    return;
                }else {
                    ShipmentInvoiceHelper.updateShipmentInvoiceByBillType(dataModel, (DynamicObject)newValue, "entry",
                            "ar_revcfmbill_project_BT_S");
                }
                break;
            // A cleared currency is restored. A first currency with no old value needs no
            // recalculation. Rows are recalculated only when amtprecision differs; calculateAllRow
            // with false leaves prices and amounts as they are and rebuilds the confirm fields and
            // header sums.
            case "currency":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
                    return;
                } else {
                    if (ObjectUtils.isEmpty(oldValue)) {
                        return;
                    }
                    // 金额小数位变更需要重算金额字段和收入确认金额
                    int oldPrecision = ((DynamicObject)oldValue).getInt("amtprecision");
                    int newPrecision = ((DynamicObject)newValue).getInt("amtprecision");
                    // 金额小数位有变动，需要重算金额字段
                    if (oldPrecision != newPrecision) {
                        calculateAllRow(dataModel, false);
                    }
                }
                // 结算币别切换，比例字段小数位跟随变动
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            // A cleared rate table or rate date is undone in init mode so the bill always keeps a
            // value for local-currency conversion.
            case "exratetable":
                if (newValue == null) {
                    dataModel.beginInit();
                    dataModel.setValue("exratetable", oldValue);
                    dataModel.endInit();
                    this.getView().updateView("exratetable");
                    return;
                }
            case "exratedate":
                if (newValue == null) {
                    dataModel.beginInit();
                    dataModel.setValue("exratedate", oldValue);
                    dataModel.endInit();
                    this.getView().updateView("exratedate");
                    return;
                }
                break;
            // An empty exchange rate only shows an error and changes nothing. Row and header local
            // amounts are rebuilt from the foreign ones only while the header amount is non-zero.
            case "exchangerate":
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。","RevCfmBillEdit_10","fi-ar-formplugin",new Object[0]));
                    return;
                }
                BigDecimal amount = (BigDecimal) dataModel.getValue("amount");
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    calculateLocAmt();
                }
                break;
            // A new tax rate first updates the row's discount rate through DiscountAmtHelper. The
            // whole row, including prices and amounts, is then recalculated.
            case "e_taxrate":
                DiscountAmtHelper discountService = new DiscountAmtHelper();
                discountService.setRowDiscountRate(iRow, this.getModel(), key, BillModelFactory.getModel("ar_revcfmbill"));
                calculateRow(dataModel, iRow, key, oldValue, true);
                break;
            // Under AMOUNT the header rate is derived from the rows and not taken as input. Other
            // confirm ways spread the new rate to every row through calculateAllRow, without
            // rewriting prices or amounts.
            case "confirmrate":
                if ("AMOUNT".equals(confirmWay)) {
                    return;
                }
                calculateAllRow(dataModel, false);
                break;
            // A new material invalidates the row's configured code, tracking number, version and
            // product line. These are cleared before the new material's units and product line are
            // applied.
            case "e_material":
                // 物料变化时，清空配置码、跟踪号、物料版本和产品线
                dataModel.setValue("configuredcode", null, iRow);
                dataModel.setValue("tracknumber", null, iRow);
                dataModel.setValue("e_materialversion", null, iRow);
                dataModel.setValue("e_productline", null, iRow);
                entries_materialChanged((DynamicObject)newValue, iRow);
                break;
            // A changed unit recomputes the row's conversion rate and base quantities.
            case "e_measureunit":
                calculateBaseQty((DynamicObject)newValue, iRow);
                break;
            // A changed discount amount is turned back into a discount rate by the helper, and the
            // rate precision is refreshed.
            case "e_discountamount":
                // 折扣额改变,修改对应的折扣比例
                DiscountAmtHelper discountService1 = new DiscountAmtHelper();
                discountService1.setRowDiscountRate(iRow, this.getModel(), key, BillModelFactory.getModel("ar_revcfmbill"));
                // 明细行折扣比例小数位跟随变化;
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            // Any mode change zeroes the rate. The TOTAL mode also zeroes the discount amount
            // before the row is recalculated from its price.
            case "e_discountmode":
                // 折扣方式变化时，折扣率置0
                dataModel.setValue("e_discountrate", BigDecimal.ZERO, iRow);
                if ("TOTAL".equals(newValue)) {
                    // 如果折扣方式是固定折扣，明细行的折扣额置0
                    dataModel.setValue("e_discountamount", BigDecimal.ZERO, iRow);
                }
                calculateRow(dataModel, iRow, key, oldValue, true);
                break;
            // In PERCENT mode, a rate above 100 is refused by resetting it to zero. An accepted
            // rate falls through into the quantity and price cases below, so the discount helper,
            // base quantity and row recalculation run as well.
            case "e_discountrate":
                // 按比例折扣时，折扣率只能输入小于等于100的值
                String discountmode = (String) dataModel.getValue("e_discountmode", iRow);
                BigDecimal discountrate = (BigDecimal) dataModel.getValue("e_discountrate", iRow);
                if (DiscountModeEnum.PERCENT.getValue().equals(discountmode)
                    && discountrate.compareTo(new BigDecimal(100)) > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请录入不超过100的数字。","RevCfmBillEdit_3","fi-ar-formplugin",new Object[0]));
                    dataModel.setValue("e_discountrate", BigDecimal.ZERO, iRow);
                    return;
                }
            // A quantity change updates the discount rate and base quantities, and then falls
            // through into the price cases for the row recalculation.
            case "e_quantity":
                // 修改数量时，修改对应的折扣比例
                DiscountAmtHelper discountService2 = new DiscountAmtHelper();
                discountService2.setRowDiscountRate(iRow, this.getModel(), key, BillModelFactory.getModel("ar_revcfmbill"));
                calculateBaseQty((DynamicObject)dataModel.getValue("e_measureunit", iRow), iRow);
            case "e_unitprice":
            case "e_taxunitprice":
                // On a gift row (e_ispresent), a zero price clears the discount mode. Any other
                // price sets a PERCENT discount of 100, so the discount equals the full price.
                boolean isPresent = (boolean)getModel().getValue("e_ispresent", iRow);
                if (isPresent){
                    BigDecimal unitPrice = (BigDecimal)newValue;
                    if (BigDecimal.ZERO.compareTo(unitPrice) == 0) {
                        dataModel.setValue("e_discountmode", "NULL",iRow);
                    } else {
                        dataModel.setValue("e_discountmode", "PERCENT",iRow);
                        dataModel.setValue("e_discountrate", new BigDecimal(100),iRow);
                    }
                }
                calculateRow(dataModel, iRow, key, oldValue, true);
                break;
            // A changed confirm quantity only rebuilds the confirm fields and header sums. Prices
            // and amounts are not rewritten (false).
            case "e_confirmqty":
                // 确认数量变化时重算行
                calculateRow(dataModel, iRow, key, oldValue, false);
                break;
            // In fx mode the confirm amount drives FxCalculator. Otherwise the row's confirm
            // fields are rebuilt, and the header moves using the old confirm amount from the
            // event.
            case "e_confirmamt":
                if (isFxMode()) {
                    fxCalculateAndSetRow(dataModel, iRow, key, oldValue);
                } else {
                    // 以确认金额重算确认比例和行
                    calculateRow(dataModel, iRow, key, oldValue, false);
                }
                break;
            case "e_confirmtax":
                if (isFxMode()) {
                    fxCalculateAndSetRow(dataModel, iRow, key, oldValue);
                } else {
                    calculateRow(dataModel, iRow, key, oldValue, false);
                }
                break;
            case "e_cfmpricetax":
                if (isFxMode()) {
                    fxCalculateAndSetRow(dataModel, iRow, key, oldValue);
                } else {
                    // 以确认价税合计重算确认比例和行
                    calculateRow(dataModel, iRow, key, oldValue, false);
                }
                break;
            // In fx mode the edited field drives FxCalculator. Otherwise the row is rebuilt with
            // amount fields rewritten, starting from whichever price or total the calculator
            // choice in buildCalculator uses.
            case "e_pricetaxtotal":
            case "e_amount":
            case "e_tax":
                if (isFxMode()) {
                    fxCalculateAndSetRow(dataModel, iRow, key, oldValue);
                } else {
                    // 修改价税合计、金额、税额时，按以上字段反算除此以外的字段
                    calculateRow(dataModel, iRow, key, oldValue, true);
                }
                break;
            // The gift flag sets a 100 percent discount for a gift with a non-zero unit price and
            // clears the discount otherwise. With ispricetotal on, the writes are made in init
            // mode and the row is recalculated here with key e_ispresent, so buildCalculator
            // starts from the unit price. Without it, the writes are made outside init mode.
            case "e_ispresent":
                boolean curIsPresent = (boolean)newValue;
                boolean isPriceTotal = (boolean)getModel().getValue("ispricetotal");
                BigDecimal unitPrice = (BigDecimal)dataModel.getValue("e_unitprice", iRow);
                if (isPriceTotal) {
                    getModel().beginInit();
                    if (curIsPresent && BigDecimal.ZERO.compareTo(unitPrice) != 0) {
                        dataModel.setValue("e_discountmode", "PERCENT",iRow);
                        dataModel.setValue("e_discountrate", new BigDecimal(100),iRow);
                    } else {
                        dataModel.setValue("e_discountmode", "NULL",iRow);
                        getModel().setValue("e_discountrate", BigDecimal.ZERO, iRow);
                        getModel().setValue("e_discountamount", BigDecimal.ZERO, iRow);
                    }
                    getModel().endInit();
                    calculateRow(dataModel, iRow, key, oldValue, true);
                    this.getView().updateView("entry");
                } else {
                    if (curIsPresent && BigDecimal.ZERO.compareTo(unitPrice) != 0) {
                        dataModel.setValue("e_discountmode", "PERCENT",iRow);
                        dataModel.setValue("e_discountrate", new BigDecimal(100),iRow);
                    } else {
                        dataModel.setValue("e_discountmode", "NULL",iRow);
                    }
                }
                // 按金额确认时，刷新确认金额的可编辑性
                if ("AMOUNT".equals(confirmWay)) {
                    this.setConfirmAmtEnable();
                }
                break;
            case "confirmway":
                setConfirmAmtEnable();
                break;
            case "isincludetax":
                setConfirmAmtEnable();
                break;
            // A new core bill type makes the existing core bill number and entry sequence
            // meaningless, so both are cleared on that row.
            case "e_corebilltype":
                dataModel.setValue("e_corebillno", null, iRow);
                dataModel.setValue("e_corebillentryseq", null, iRow);
                break;
            // A real change stores the old business type id (0 when there was none) under
            // OLDBIZTYPEID and asks for confirmation with callback id biztype. confirmCallBack
            // clears the rows on Yes or restores the old type on Cancel. For a supplier that fails
            // isVmi, the message also warns that the counterparty will be cleared.
            case "biztype":
                if (!Objects.equals(newValue, oldValue)) {
                    DynamicObject oldBizType = (DynamicObject) oldValue;
                    String type = (String) dataModel.getValue("asstacttype");
                    String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？","RevCfmBillEdit_7","fi-ar-formplugin",new Object[0]);
                    if ("bd_supplier".equals(type)) {
                        DynamicObject supplier = (DynamicObject) dataModel.getValue("asstact");
                        if (!isVmi((DynamicObject) newValue, supplier)) {
                            message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？",
                                "RevCfmBillEdit_11","fi-ar-formplugin",new Object[0]);
                        }
                    }
                    this.getPageCache().put("OLDBIZTYPEID", (oldValue == null) ? (String.valueOf(0L)) : (String
                        .valueOf(oldBizType.getPkValue())));
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                }
                break;
            // A cleared bizdate is restored. A new date resets the book date and its allowed
            // range.
            case "bizdate":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "bizdate", oldValue);
                    return;
                }
                BookDateHelper.setBookDateAndRange(getView(), true);
                break;
            // Outside VERIFY-sourced bills, the confirm way resets to RATE when the payment
            // property is added, removed, or flips isbasedonamt. This is because the combo items
            // depend on that flag. Quantities are then adjusted by FormServiceHelper and the combo
            // is rebuilt.
            case "payproperty":
                String billsrctype = (String)this.getModel().getValue("billsrctype");
                if (!BillSrcTypeEnum.VERIFY.getValue().equals(billsrctype)) {
                    DynamicObject payproperty = (DynamicObject)newValue;
                    DynamicObject oldpayproperty = (DynamicObject)oldValue;
                    if (ObjectUtils.isEmpty(payproperty) || ObjectUtils.isEmpty(oldpayproperty)) {
                        dataModel.setValue("confirmway", "RATE");
                    } else if (payproperty.getBoolean("isbasedonamt") != oldpayproperty.getBoolean("isbasedonamt")) {
                        dataModel.setValue("confirmway", "RATE");
                    }
                    FormServiceHelper.paypropertyChanged(dataModel, "entry", "e_quantity");
                    setConfirmwayComboItem(payproperty);
                }
                break;
            // Clearing the counterparty also clears the payment, invoice and delivery customers.
            // For a customer counterparty, the helper returns invoice and delivery customer ids.
            // These are copied to every existing row and kept in customersMap for rows added
            // later.
            case "asstact":
                String asstactType = (String) dataModel.getValue("asstacttype");
                DynamicObject asstact = (DynamicObject)dataModel.getValue("asstact");

                // 往来户为空时清空关联客户
                if (ObjectUtils.isEmpty(asstact)) {
                    clearAssLinkcustomer();
                    return;
                }

                // 往来户为客户时，带出表体的开票客户和交货客户
                if ("bd_customer".equals(asstactType)) {
                    customersMap = FinArBillHelper.setCustomersToViewCash(this.getModel(), this.getPageCache());
                    if (customersMap != null && customersMap.size() > 0) {
                        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
                        if (entrys != null && entrys.size() > 0) {
                            for (int i = 0; i < entrys.size(); i++) {
                                this.getModel().setValue("e_invoicecustomerid", customersMap.get("invoiceCustomerId"),i);
                                this.getModel().setValue("e_delivercustomerid", customersMap.get("deliverCustomerId"),i);
                            }
                        }
                    }
                }
                break;
            // A new counterparty type relabels the field and clears the customers linked to the
            // old counterparty.
            case "asstacttype":
                setAsstactCaption();
                clearAssLinkcustomer();
                break;
            // 项目变化时清空WBS
            case "project":
                // A new project invalidates the row's WBS, so it is cleared and the cell
                // refreshed.
                ArApWBSHelper.clearWBS(iRow, getModel(), "wbs");
                this.getView().updateView("wbs", iRow);
                break;
            // WBS变化时联动项目
            case "wbs":
                ArApWBSHelper.changeProjectByWBS(newValue, iRow, getModel(), "project");
                this.getView().updateView("project", iRow);
                break;
            // isfx and isfxpricetaxtotal exclude each other. Turning one on turns the other off in
            // init mode, so the change does not come back through this handler. Field editability
            // is then reset for all rows (-1).
            case "isfx":
                if ((Boolean)newValue) {
                    getModel().beginInit();
                    getModel().setValue("isfxpricetaxtotal", Boolean.FALSE);
                    getModel().endInit();
                    this.getView().updateView("isfxpricetaxtotal");
                }
                setFxConfirmFieldEnable((Boolean)newValue, (Boolean)getModel().getValue("isfxpricetaxtotal"), -1);
                break;
            case "isfxpricetaxtotal":
                if ((Boolean)newValue) {
                    getModel().beginInit();
                    getModel().setValue("isfx", Boolean.FALSE);
                    getModel().endInit();
                    this.getView().updateView("isfx");
                }
                setFxConfirmFieldEnable((Boolean)getModel().getValue("isfx"), (Boolean)newValue, -1);
                break;
            default:
                break;
        }
    }

    /**
     * 清空关联客户
     */
    private void clearAssLinkcustomer() {
        // Empties the header payment customer and the invoice and delivery customers of every row,
        // so no customer tied to a previous counterparty remains.
        this.getModel().setValue("paymentcustomerid", null);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                this.getModel().setValue("e_invoicecustomerid", null,i);
                this.getModel().setValue("e_delivercustomerid", null,i);
            }
        }
    }

    /**
     * 供应商未启用VMI且业务类型领域为6时，不匹配
     *
     * @param bizType  业务类型
     * @param asstact  供应商
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject asstact) {
        // Returns true when either argument is empty. Otherwise the supplier's enablevmi is loaded
        // from the cache by id, and only a supplier without it, combined with a business type
        // domain of "6", gives false.
        boolean isMatch = true;
        if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)) {
            return isMatch;
        }
        String domain = bizType.getString("domain");
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi", new QFilter[]{
            new QFilter("id", "=", asstact.getLong("id"))});
        boolean enableVmi = supplier.getBoolean("enablevmi");
        if (!enableVmi && "6".equals(domain)) {
            isMatch = false;
        }
        return isMatch;
    }

    /**
     * Checks input before it reaches the model. Cancelling the event keeps the model's value, and
     * recoverOldValue or updateView puts the old value back on the client. Each key below has its
     * own rule, and keys not listed pass unchecked.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int i = e.getRowIndex();
        IDataModel dataModel = getModel();
        // Two separate checks apply. With TOTAL discount mode, an empty or zero quantity is
        // refused. With an amount-based payment property, only 1 or -1 is allowed: entering 2
        // restores the old value with a tip.
        if ("e_quantity".equals(key)) {
            String discountMode = (String)getModel().getValue("e_discountmode", i);
            if ("TOTAL".equals(discountMode)) {
                // 折扣方式为固定折扣额时，数量不可为空或0
                if (value == null || BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为固定折扣额，数量不能为空。","RevCfmBillEdit_9","fi-ar-formplugin",new Object[0]));
                    e.setCancel(true);
                    this.getView().updateView("e_quantity", i);
                }
            }
            // 当收款性质基于金额=true时，数量值为1或-1。
            DynamicObject curPayproperty = (DynamicObject)dataModel.getValue("payproperty");
            // Either check can cancel the event. The amount-based check runs even when the TOTAL
            // check has already cancelled it.
            if (curPayproperty != null && curPayproperty.getBoolean("isbasedonamt")) {
                // 数量不等于1或-1时回滚数量
                if (value == null || new BigDecimal(value.toString()).abs().compareTo(BigDecimal.ONE) != 0) {
                    Object oldValue = dataModel.getValue(key, i);
                    FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue, i);
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("金额基准业务，数量应为1或-1。","RevCfmBillEdit_5","fi-ar-formplugin",new Object[0]));
                }
            }
        } else if ("e_discountmode".equals(key)) {
            // A fixed discount amount needs a non-zero quantity on the row first, so TOTAL is
            // refused while the quantity is 0.
            BigDecimal quantity = (BigDecimal)getModel().getValue("e_quantity", i);
            // 折扣方式为固定折扣额时，要求先填写数量
            if ("TOTAL".equals(value) && BigDecimal.ZERO.compareTo(quantity) == 0) {
                e.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写数量。","RevCfmBillEdit_8","fi-ar-formplugin",new Object[0]));
            }
        } else if ("confirmrate".equals(key)) {
            // The borrowar bill type is exempt from the range check. A null billtype would not
            // pass the getString call here.
            DynamicObject billtype = (DynamicObject)getModel().getValue("billtype");
            if ("ar_revcfmbill_borrowar_BT_S".equals(billtype.getString("number"))) {
                // 该单据类型不校验确认比例范围
                return;
            }
            // 表头收入确认比例须大于等于-100并小于等于100
            BigDecimal confirmrate = EmptyUtils.isEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            // The header rate must lie between -100 and 100 inclusive, and an empty value counts
            // as 0. Example: 120 and -101 are refused, while -100 and 100 pass.
            if (confirmrate.abs().compareTo(new BigDecimal(100)) > 0) {
                Object oldValue = dataModel.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "confirmrate", oldValue);
                e.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("表头的收入确认比例(%)必须大于等于-100并且小于等于100。","RevCfmBillEdit_21","fi-ar-formplugin",
                    new Object[0]));
            }
        } else if ("e_confirmqty".equals(key)) {
            // 确认数量须与数量方向一致并且数量绝对值大于等于确认数量绝对值；
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            // An empty value is accepted. Otherwise the confirm quantity must have the same sign
            // as the quantity and must not be larger in size. Example: with quantity -5, 3 fails
            // on direction, -6 fails on size, and -2 passes.
            BigDecimal e_quantity = (BigDecimal)getModel().getValue("e_quantity", i);
            BigDecimal confirmqty = new BigDecimal(value.toString());
            if (e_quantity.multiply(confirmqty).compareTo(BigDecimal.ZERO) < 0
                || e_quantity.abs().compareTo(confirmqty.abs()) < 0) {
                Object oldValue = dataModel.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "e_confirmqty", oldValue, i);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("明细行的“确认数量”须与“数量”方向一致且不能超过“数量”。","RevCfmBillEdit_14","fi-ar-formplugin",new Object[0]));
            }
        } else if ("e_confirmamt".equals(key)) {
            // 明细行的确认金额须与金额方向一致且不能超过金额。
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            // The same direction and size rule is applied against e_amount. In fx mode a row
            // amount of 0 accepts any confirm amount. Example: amount 0 and confirm amount 50 pass
            // in fx mode but are refused otherwise, since 50 is larger than 0.
            BigDecimal amount = (BigDecimal)dataModel.getValue("e_amount", i);
            BigDecimal confirmamt = new BigDecimal(value.toString());
            // 外币模式下金额为0时允许维护确认金额，跳过按方向校验
            boolean skipZeroCheck = isFxMode() && amount.compareTo(BigDecimal.ZERO) == 0;
            if (!skipZeroCheck && (amount.multiply(confirmamt).compareTo(BigDecimal.ZERO) < 0
                || amount.abs().compareTo(confirmamt.abs()) < 0)) {
                Object oldValue = dataModel.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "e_confirmamt", oldValue, i);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("明细行的确认金额须与金额方向一致且不能超过金额。","RevCfmBillEdit_19","fi-ar-formplugin",new Object[0]));
            }
        } else if ("e_cfmpricetax".equals(key)) {
            // 确认价税合计必须小于等于“价税合计”，且能和“价税合计”金额方向一致
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            // The same rule is applied against e_pricetaxtotal, with the same fx exemption when
            // the row total is 0.
            BigDecimal pricetaxtotal = (BigDecimal)dataModel.getValue("e_pricetaxtotal", i);
            BigDecimal cfmpricetax = new BigDecimal(value.toString());
            // 外币模式下价税合计为0时允许维护确认价税合计，跳过按方向校验
            boolean skipZeroCheck = isFxMode() && pricetaxtotal.compareTo(BigDecimal.ZERO) == 0;
            if (!skipZeroCheck && (pricetaxtotal.multiply(cfmpricetax).compareTo(BigDecimal.ZERO) < 0
                    || pricetaxtotal.abs().compareTo(cfmpricetax.abs()) < 0)) {
                Object oldValue = dataModel.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "e_cfmpricetax", oldValue, i);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("明细行的“确认价税合计”需与“价税合计”方向一致且不能超过“价税合计”。","RevCfmBillEdit_20","fi-ar-formplugin",new Object[0]));
            }
        } else if ("e_confirmtax".equals(key)) {
            // 确认税额必须小于等于“税额”，且能和“税额”金额方向一致
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            // The same rule is applied against e_tax, with the same fx exemption when the row tax
            // is 0.
            BigDecimal tax = (BigDecimal)dataModel.getValue("e_tax", i);
            BigDecimal confirmtax = new BigDecimal(value.toString());
            // 外币模式下税额为0时允许维护确认税额，跳过按方向校验
            boolean skipZeroCheck = isFxMode() && tax.compareTo(BigDecimal.ZERO) == 0;
            if (!skipZeroCheck && (tax.multiply(confirmtax).compareTo(BigDecimal.ZERO) < 0
                    || tax.abs().compareTo(confirmtax.abs()) < 0)) {
                Object oldValue = dataModel.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "e_confirmtax", oldValue, i);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("明细行的确认税额须与税额方向一致且不能超过税额。","RevCfmBillEdit_26","fi-ar-formplugin",new Object[0]));
            }
        } else if ("confirmway".equals(key)) {
            // The confirm way cannot change before a payment property exists, because the property
            // decides which ways setConfirmwayComboItem offers.
            DynamicObject payproperty = (DynamicObject)getModel().getValue("payproperty");
            if (ObjectUtils.isEmpty(payproperty)) {
                Object oldValue = dataModel.getValue(key, i);
                FormServiceHelper.recoverOldValue(this.getView(), "confirmway", oldValue);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入款项性质。","RevCfmBillEdit_13","fi-ar-formplugin",new Object[0]));
            }
        }
    }

    /**
     * Adjusts the form after an operation ends, keyed on the operation key. Some branches act only
     * when the OperationResult reports success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String key = args.getOperateKey();
        // The new row is the last one. It takes the header confirm rate, and its unverified and
        // confirm quantities become quantity × rate / 100. Example: quantity 4 at rate 25 gives 1.
        if ("newentry".equals(key)) {
            BigDecimal confirmRate = (BigDecimal) getModel().getValue("confirmrate");
            int entryRowCount = getModel().getEntryRowCount("entry");
            BigDecimal quantity = (BigDecimal) getModel().getValue("e_quantity");
            getModel().setValue("e_confirmrate", confirmRate, entryRowCount - 1);
            getModel().setValue("e_unverifyqty", quantity.multiply(confirmRate).divide(BigDecimal.valueOf(100L)), entryRowCount - 1);
            getModel().beginInit();
            // The confirm quantity is written in init mode, while e_unverifyqty above is written
            // normally.
            getModel().setValue("e_confirmqty", quantity.multiply(confirmRate).divide(BigDecimal.valueOf(100L)), entryRowCount - 1);
            getModel().endInit();
        }
        if ("getinventorycost".equals(args.getOperateKey())) {
            this.getView().updateView();
        }

        // A successful audit or unaudit drops the iscopy custom parameter and refreshes, so the
        // form reloads the stored bill with its new status.
        if (Objects.equals(key, "unaudit") || Objects.equals(key, "audit")) {
            if (operationResult != null && operationResult.isSuccess()) {
                this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                this.getView().invokeOperation("refresh");
            }
        }

        if ("unsubmit".equals(key)) {
            this.getView().setEnable(true, "bar_submit");
        }
        if ("submit".equals(key)) {
            // 提交后刷新
            this.getView().invokeOperation("refresh");
        }
        // After save, the non-fx locks are reapplied. On success both fx flags are switched off,
        // and the model is marked unchanged so this reset does not count as an unsaved edit.
        if ("save".equals(key)) {
            this.setConfirmAmtEnable();
            // 保存成功后清空外币选项和外币价税合计选项
            if (operationResult != null && operationResult.isSuccess()) {
                IDataModel model = getModel();
                model.setValue("isfxpricetaxtotal", Boolean.FALSE);
                model.setValue("isfx", Boolean.FALSE);
                model.setDataChanged(false);
                this.getView().updateView("isfxpricetaxtotal");
                this.getView().updateView("isfx");
            }
            // 冲销单保存成功且已审核时刷新
            boolean iswrittenoff = (boolean)getModel().getValue("iswrittenoff");
            // A write-off bill (iswrittenoff) that saves successfully while billstatus is C is
            // refreshed from storage.
            if (iswrittenoff && operationResult != null && operationResult.isSuccess() && "C".equals(getModel().getValue("billstatus"))) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * A copied bill gets a new init helper and base currency from its org, a new book date and
     * range, and a full recalculation of every row including prices and amounts. It is also marked
     * MANUAL, and its WBS values are checked for use.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            init = new InitHelper(org.getLong("id"), "ar_init");
            this.getModel().setValue("basecurrency", init.getStandardCurrency().getPkValue());
        }
        BookDateHelper.setBookDateAndRange(getView(), true);
        calculateAllRow(this.getModel(), true);
        this.getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
        // 处理复制后WBS的可用性
        ArApWBSHelper.handleWBSCanUse(this.getModel(), "entry");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // The key is lower-cased before comparison, so the match does not depend on the case of
        // the control key.
        String key = control.getKey().toLowerCase();
        if ("e_corebillno".equals(key)) {
            // 点击核心单据号时，弹出核心单据F7界面。
            corebillShowF7();
        }
    }

    /**
     * 核心单据F7回调设置核心单据编号；获取存货成本回调后重新执行操作
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A closed core bill F7 returns the chosen bill, which ArApCorebillHelper writes into the
        // entry rows.
        if ("coreBill".equals(actionId)) {
            ArApCorebillHelper.closeCoreBillF7(getModel(), "entry", returnData);
        }
        // When the inventory cost confirmation returns data, the operation runs again with
        // fromBack set to "false". beforeDoOperation reads this to skip the cost-record check on
        // that run.
        if ("getinventorycost".equals(actionId) && returnData != null) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("fromBack", "false");
            this.getView().invokeOperation("getinventorycost", option);
        }

    }

    /**
     * Handles two confirmations: the business type switch (callback id biztype) and the operation
     * check (callback id opcheck).
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("biztype".equals(messageBoxClosedEvent.getCallBackId())) {
            // On Yes, a supplier counterparty that no longer matches the new business type through
            // isVmi is cleared. The rows are then replaced by one empty row, and totals are
            // rebuilt from it.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String type = (String) this.getModel().getValue("asstacttype");
                if ("bd_supplier".equals(type)) {
                    DynamicObject supplier = (DynamicObject) getModel().getValue("asstact");
                    DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
                    if (!isVmi(bizType, supplier)) {
                        getModel().setValue("asstact", null);
                    }
                }
                clearEntry();
                calculateAllRow(this.getModel(), true);
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                // On Cancel, the old business type id from the page cache is written back in init
                // mode, so the biztype case of propertyChanged does not ask again.
                String biztypeId = this.getPageCache().get("OLDBIZTYPEID");
                if (StringUtils.isNotEmpty(biztypeId)) {
                    getModel().beginInit();
                    getModel().setValue("biztype", Long.parseLong(biztypeId));
                    getModel().endInit();
                    this.getView().updateView("biztype");
                }
            }
            // The cached old id is removed after either answer, so a later switch never sees a
            // stale value.
            this.getPageCache().remove("OLDBIZTYPEID");
        }
        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        // On Yes, ignoreCheck is put before the operation is invoked again. beforeDoOperation then
        // skips ArApOperateCheckHelper once and clears the flag. The run is logged with the bill
        // number and operation key.
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            Object billNo = getModel().getValue("billno");
            LogUtil.addOpLog("ar_revcfmbill", billNo, operateKey,
                "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }
    }

    /**
     * Deletes every row and then adds one empty row, so the bill keeps one entry line after a
     * business type switch.
     */
    private void clearEntry() {
        this.getModel().deleteEntryData("entry");
        this.getModel().createNewEntryRow("entry");
    }

    /**
     * 点击核心单据号时，弹出核心单据F7界面。
     */
    private void corebillShowF7() {
        // 取当前行的核心单据类型
        int currrow = this.getModel().getEntryCurrentRowIndex("entry");
        // 核心单据类型
        String coreBillType = (String) this.getModel().getValue("e_corebilltype", currrow);
        // The F7 opens for the core bill type of the current row. closedCallBack handles the
        // action id coreBill and writes the choice through ArApCorebillHelper.
        ArApCorebillHelper.showCoreBillF7(coreBillType, this.getView(), this.getPluginName());

    }

    /**
     * Recalculates every row and rebuilds the header totals from scratch, unlike the difference
     * update of calculateRow. With isCalculatorAmtField true, prices, discount, amounts and local
     * amounts are rewritten from the calculator; with false, only the confirm fields change.
     * unverifyamt always equals the new confirmamt.
     */
    private void calculateAllRow(IDataModel dataModel, boolean isCalculatorAmtField) {

        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal confirmAmt = BigDecimal.ZERO;
        BigDecimal confirmLocAmt = BigDecimal.ZERO;

        int entryRowCount = dataModel.getEntryRowCount("entry");
        // Each row is built with no change key, so buildCalculator chooses only by isincludetax,
        // ispricetotal and the gift flag.
        for (int i = 0; i < entryRowCount; i++) {
            PriceLocalCalculator localCalculator = buildCalculator(dataModel, i);
            setRowValue(dataModel, i, isCalculatorAmtField, localCalculator);
            amount = amount.add((BigDecimal)dataModel.getValue("e_amount", i));
            localAmt = localAmt.add((BigDecimal)dataModel.getValue("e_localamt", i));
            tax = tax.add((BigDecimal)dataModel.getValue("e_tax", i));
            taxlocamt = taxlocamt.add((BigDecimal)dataModel.getValue("e_taxlocalamt", i));
            pricetaxtotal = pricetaxtotal.add((BigDecimal)dataModel.getValue("e_pricetaxtotal", i));
            pricetaxtotalbase = pricetaxtotalbase.add((BigDecimal)dataModel.getValue("e_pricetaxtotalbase", i));
            confirmAmt = confirmAmt.add((BigDecimal)dataModel.getValue("e_confirmamt", i));
            confirmLocAmt = confirmLocAmt.add((BigDecimal)dataModel.getValue("e_confirmlocamt", i));
        }
        dataModel.setValue("amount", amount);
        dataModel.setValue("localamt", localAmt);
        dataModel.setValue("tax", tax);
        dataModel.setValue("taxlocamt", taxlocamt);
        dataModel.setValue("pricetaxtotal", pricetaxtotal);
        dataModel.setValue("pricetaxtotalbase", pricetaxtotalbase);
        dataModel.setValue("confirmamt", confirmAmt);
        dataModel.setValue("confirmlocamt", confirmLocAmt);
        dataModel.setValue("unverifyamt", confirmAmt);
        if (entryRowCount == 0) {
            dataModel.setValue("confirmrate", BigDecimal.ZERO);
        }
    }

    /**
     * Recalculates one row and moves each header total by the row's new value minus its old value.
     * Example: header amount 500 with the row amount going from 100 to 120 gives 520. The old
     * values must be read before setRowValue rewrites the row.
     */
    private void calculateRow(IDataModel dataModel, int index, String changeKey, Object oldValue, boolean isCalculatorAmtField) {
        // For a copied row, every old value counts as zero, so the header gains the full new row.
        BigDecimal oldEntryAmount = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)dataModel.getValue("e_amount", index);
        BigDecimal oldEntryAmountLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)dataModel.getValue("e_localamt", index);
        BigDecimal oldEntryTax = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)dataModel.getValue("e_tax", index);
        BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)dataModel.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryPriceTaxTotal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)dataModel.getValue("e_pricetaxtotal", index);
        BigDecimal oldEntryPriceTaxTotalLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)dataModel.getValue("e_pricetaxtotalbase", index);
        BigDecimal oldEntryConfirmAmt = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)dataModel.getValue("e_confirmamt", index);
        BigDecimal oldEntryConfirmLocAmt = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)dataModel.getValue("e_confirmlocamt", index);


        // For these three keys, the model already holds the new value when propertyChanged runs.
        // Their old value is therefore taken from the change event through
        // ArapAmountPropHelper.handleAmountOldValue.
        if ("e_amount".equals(changeKey)) {
            oldEntryAmount = (BigDecimal) ArapAmountPropHelper.handleAmountOldValue(oldValue);
        }
        if ("e_pricetaxtotal".equals(changeKey)) {
            oldEntryPriceTaxTotal = (BigDecimal) ArapAmountPropHelper.handleAmountOldValue(oldValue);
        }
        if ("e_confirmamt".equals(changeKey)) {
            oldEntryConfirmAmt = (BigDecimal) ArapAmountPropHelper.handleAmountOldValue(oldValue);
        }

        // The change key is passed on so that a gift-flag change can force a unit-price
        // calculator.
        PriceLocalCalculator localCalculator = buildCalculator(dataModel, index, changeKey);
        setRowValue(dataModel, index, isCalculatorAmtField, localCalculator);
        // 表头金额、本位币金额、税额、本位币税额、价税合计、本位币价税合计、确认金额、本位币确认金额
        BigDecimal amount = ((BigDecimal)dataModel.getValue("amount")).subtract(oldEntryAmount).add((BigDecimal)dataModel.getValue("e_amount", index));
        dataModel.setValue("amount", amount);
        dataModel.setValue("localamt", ((BigDecimal)dataModel.getValue("localamt")).subtract(oldEntryAmountLocal).add((BigDecimal)dataModel.getValue("e_localamt", index)));
        dataModel.setValue("tax", ((BigDecimal)dataModel.getValue("tax")).subtract(oldEntryTax).add((BigDecimal)dataModel.getValue("e_tax", index)));
        dataModel.setValue("taxlocamt", ((BigDecimal)dataModel.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add((BigDecimal)dataModel.getValue("e_taxlocalamt", index)));
        dataModel.setValue("pricetaxtotal", ((BigDecimal)dataModel.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal).add((BigDecimal)dataModel.getValue("e_pricetaxtotal", index)));
        dataModel.setValue("pricetaxtotalbase", ((BigDecimal)dataModel.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalLocal).add((BigDecimal)dataModel.getValue("e_pricetaxtotalbase", index)));
        BigDecimal confirmamt = ((BigDecimal)dataModel.getValue("confirmamt")).subtract(oldEntryConfirmAmt).add((BigDecimal)dataModel.getValue("e_confirmamt", index));
        dataModel.setValue("confirmamt", confirmamt);
        dataModel.setValue("confirmlocamt", ((BigDecimal)dataModel.getValue("confirmlocamt")).subtract(oldEntryConfirmLocAmt).add((BigDecimal)dataModel.getValue("e_confirmlocamt", index)));
        dataModel.setValue("unverifyamt", confirmamt);
        // Only AMOUNT and QUANTITY derive the header rate from the totals: confirmamt × 100 /
        // amount, with two decimals, half up. A zero header amount gives 100. Example: 75 over 300
        // gives 25.00. Under RATE the header rate is user input and is left alone.
        String confirmWay = (String)dataModel.getValue("confirmway");
        if ("AMOUNT".equals(confirmWay) || "QUANTITY".equals(confirmWay)) {
            BigDecimal confirmRate;
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                confirmRate = confirmamt.multiply(BigDecimal.valueOf(100L)).divide(amount, 2, RoundingMode.HALF_UP);
            } else {
                confirmRate = BigDecimal.valueOf(100L);
            }
            dataModel.beginInit();
            dataModel.setValue("confirmrate", confirmRate);
            dataModel.endInit();
            this.getView().updateView("confirmrate");
        }
    }

    /**
     * Same as the three-argument form with no change key, so the calculator is chosen only from
     * the bill and row flags.
     */
    private PriceLocalCalculator buildCalculator(IDataModel dataModel, int index) {
        return buildCalculator(dataModel, index, null);
    }

    /**
     * Chooses the price calculator for a row, wraps it in PriceLocalCalculator and runs calculate,
     * so callers only read results. A gift-flag change starts from the unit price, tax-inclusive
     * or not. Otherwise a price-total bill starts from the row's price-tax total or amount unless
     * the row is a gift, and every other case starts from the unit price.
     */
    private PriceLocalCalculator buildCalculator(IDataModel dataModel, int index, String changeKey) {
        boolean includeTax = (boolean)dataModel.getValue("isincludetax");
        boolean isPriceTotal = (boolean)dataModel.getValue("ispricetotal");
        BigDecimal qty = (BigDecimal)dataModel.getValue("e_quantity", index);
        BigDecimal taxRate = (BigDecimal)dataModel.getValue("e_taxrate", index);
        String discountMode = (String)dataModel.getValue("e_discountmode", index);
        BigDecimal discountRate = (BigDecimal)dataModel.getValue("e_discountrate", index);
        BigDecimal exchangeRate = (BigDecimal)dataModel.getValue("exchangerate");
        BigDecimal discountAmt = (BigDecimal)dataModel.getValue("e_discountamount", index);
        boolean ispresent = (boolean)dataModel.getValue("e_ispresent", index);

        // The adjust amount is read only when the entity has the adjustamount property; otherwise
        // zero is passed to the calculator.
        boolean existProperty = EntityMetadataUtils.isExistProperty(dataModel.getDataEntity(), "adjustamount");
        BigDecimal adjustamount = BigDecimal.ZERO;
        if(existProperty){
            adjustamount  = (BigDecimal) dataModel.getValue("e_adjustamount", index);
        }
        // The foreign precision falls back to 2 when no currency is set; the local precision comes
        // from the base currency.
        int precision = 2;
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        int localPrecision = getLocalPrecision();

        AbstractPriceCalculator calculator = null;
        if ("e_ispresent".equals(changeKey)) {
            if (includeTax) {
                BigDecimal taxUnitPrice = (BigDecimal)dataModel.getValue("e_taxunitprice", index);
                calculator =
                    new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate,precision, adjustamount, discountAmt);
            } else {
                BigDecimal unitPrice = (BigDecimal)dataModel.getValue("e_unitprice", index);
                calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate,precision, adjustamount, discountAmt);
            }
        } else {
            if (includeTax) {
                if (isPriceTotal && !ispresent) {
                    BigDecimal recamount = (BigDecimal)dataModel.getValue("e_pricetaxtotal", index);
                    calculator = new PriceTaxTotalCalculator(qty, recamount, taxRate, discountMode, discountRate,precision, adjustamount, discountAmt);
                } else {
                    BigDecimal taxUnitPrice = (BigDecimal)dataModel.getValue("e_taxunitprice", index);
                    calculator =
                        new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate,precision, adjustamount, discountAmt);
                }
            } else {
                if (isPriceTotal && !ispresent) {
                    BigDecimal amount = (BigDecimal)dataModel.getValue("e_amount", index);
                    calculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate,precision, adjustamount, discountAmt);
                } else {
                    BigDecimal unitPrice = (BigDecimal)dataModel.getValue("e_unitprice", index);
                    calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
                }
            }
        }
        // 报价方式为1且汇率为0时，按报价方式0计算
        String quotation = (String)dataModel.getValue("quotation");
        // With quotation "1", getLocalAmt divides by the rate, so a zero rate would throw. Falling
        // back to "0" multiplies instead, which gives zero local amounts.
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, localPrecision, quotation);
        localCalculator.calculate();
        return localCalculator;
    }


    /**
     * Writes the calculator results when asked, then derives every confirm field of the row from
     * the confirm way. AMOUNT starts from the entered confirm amount or confirm price-tax total,
     * QUANTITY from the confirm quantity, and RATE from the header rate. Each path then derives
     * tax, the other amount and the local values.
     */
    private void setRowValue(IDataModel dataModel, int index, boolean isCalculatorAmtField, PriceLocalCalculator localCalculator) {
        if (isCalculatorAmtField) {
            dataModel.beginInit();
            dataModel.setValue("e_unitprice", localCalculator.getUnitprice(), index);
            dataModel.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
            dataModel.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
            dataModel.setValue("e_amount", localCalculator.getAmount(), index);
            dataModel.setValue("e_pricetaxtotal", localCalculator.getPricetaxtotal(), index);
            dataModel.setValue("e_tax", localCalculator.getTax(), index);
            dataModel.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
            dataModel.setValue("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal(), index);
            dataModel.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
            dataModel.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);
            dataModel.setValue("e_localamt", localCalculator.getAmountlocal(), index);
            dataModel.endInit();
            this.getView().updateView("e_unitprice", index);
            this.getView().updateView("e_taxunitprice", index);
            this.getView().updateView("e_amount", index);
            this.getView().updateView("e_pricetaxtotal", index);
            this.getView().updateView("e_discountamount", index);
            this.getView().updateView("e_tax", index);
            this.getView().updateView("e_taxlocalamt", index);
            this.getView().updateView("e_localamt", index);
        }

        // Uses the same zero-rate fallback as buildCalculator, so the local conversions below
        // never divide by zero.
        BigDecimal rate = (BigDecimal)getModel().getValue("exchangerate");
        String quotation = (String)getModel().getValue("quotation");
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        String confirmWay = (String) dataModel.getValue("confirmway");
        DynamicObject payproperty = (DynamicObject) dataModel.getValue("payproperty");
        boolean isBaseonAmt = payproperty != null && payproperty.getBoolean("isbasedonamt");
        BigDecimal quantity = (BigDecimal)dataModel.getValue("e_quantity", index);
        BigDecimal amount = (BigDecimal)dataModel.getValue("e_amount", index);
        BigDecimal pricetaxtotal = (BigDecimal)dataModel.getValue("e_pricetaxtotal", index);
        BigDecimal actunitprice = (BigDecimal)dataModel.getValue("e_actunitprice", index);
        BigDecimal acttaxunitprice = (BigDecimal)dataModel.getValue("e_acttaxunitprice", index);
        // 是否含税
        boolean includeTax = (boolean)dataModel.getValue("isincludetax");
        // The tax rate is stored as a percentage, so 13 becomes 0.13 for the tax formulas below.
        BigDecimal taxrate = ((BigDecimal)dataModel.getValue("e_taxrate", index)).divide(new BigDecimal("100"));
        // 金额精度
        int precision = getPrecision();
        int localCurrencyPrecision = getLocalPrecision();
        BigDecimal confirmPriceTaxTotal;
        BigDecimal confirmTax;
        BigDecimal confirmAmt;
        BigDecimal confirmLocPriceTaxTotal;
        BigDecimal confirmLocTax;
        BigDecimal confirmLocAmt;
        BigDecimal confirmRate;
        BigDecimal confirmQty;
        // 按金额确认：方向不同或确认金额绝对值超过金额绝对值时，取金额
        if ("AMOUNT".equals(confirmWay)) {
            // 是否赠品，赠品行确认比例为100
            boolean isPresent = (boolean)this.getModel().getValue("e_ispresent", index);
            // Under AMOUNT with tax included, the input is the user's confirm price-tax total
            // rather than the net confirm amount.
            if (includeTax) {
                confirmPriceTaxTotal = (BigDecimal)dataModel.getValue("e_cfmpricetax", index);

                // A value of the wrong sign, or larger than the row total, is replaced by the
                // total. A zero entered against a non-zero total also differs in signum, so it
                // also becomes the full total.
                if (pricetaxtotal.signum() != confirmPriceTaxTotal.signum() || confirmPriceTaxTotal.abs().compareTo(pricetaxtotal.abs()) > 0) {
                    confirmPriceTaxTotal = pricetaxtotal;
                }

                // Tax is split out of the gross as total × r / (1 + r). Example: 113 at 13% gives
                // 13.00 tax and 100.00 amount. The local amount is local total minus local tax, so
                // the three local values always add up.
                confirmTax = confirmPriceTaxTotal.multiply(taxrate).divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                confirmAmt = confirmPriceTaxTotal.subtract(confirmTax);
                confirmLocPriceTaxTotal = getLocalAmt(confirmPriceTaxTotal, quotation, rate, localCurrencyPrecision);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecision);
                confirmLocAmt = confirmLocPriceTaxTotal.subtract(confirmLocTax);

            } else {
                // Without tax included, the confirm amount is the input and is clamped to the row
                // amount the same way. Tax is amount × r, rounded. Example: 100 at 13% gives 13.00
                // tax and a 113.00 total.
                confirmAmt = (BigDecimal)dataModel.getValue("e_confirmamt", index);

                if (amount.signum() != confirmAmt.signum() || confirmAmt.abs().compareTo(amount.abs()) > 0) {
                    confirmAmt = amount;
                }

                confirmTax = confirmAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                confirmPriceTaxTotal = confirmAmt.add(confirmTax);

                confirmLocAmt = getLocalAmt(confirmAmt, quotation, rate, localCurrencyPrecision);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecision);
                confirmLocPriceTaxTotal = confirmLocAmt.add(confirmLocTax);
            }

            // A gift row, or a row with zero amount, is fully confirmed at 100. Otherwise the rate
            // is confirmAmt × 100 / amount, with two decimals, half up. Example: 50 of 200 gives
            // 25.00.
            if (isPresent) {
                confirmRate = BigDecimal.valueOf(100L);
            } else if (amount.compareTo(BigDecimal.ZERO) == 0) {
                confirmRate = new BigDecimal(100);
            } else {
                confirmRate = confirmAmt.multiply(BigDecimal.valueOf(100L)).divide(amount, 2, RoundingMode.HALF_UP);
            }

            // 反算出确认数量。
            confirmQty = quantity.multiply(confirmRate).divide(BigDecimal.valueOf(100L));
            // 当收款性质基于金额=true时，确认数量=数量
            if (isBaseonAmt) {
                // With an amount-based payment property, the whole quantity counts as confirmed
                // whatever the rate. User edits keep that quantity at 1 or -1.
                confirmQty = quantity;
            }
        } else if ("QUANTITY".equals(confirmWay)) {
            // The input is the confirm quantity, clamped to the row quantity as in the amount
            // paths. A zero quantity gives a confirm quantity of 0 and a rate of 100. Example:
            // quantity 10 with confirm 4 gives 40.00.
            confirmQty = (BigDecimal)dataModel.getValue("e_confirmqty", index);

            if (quantity.signum() != confirmQty.signum() || confirmQty.abs().compareTo(quantity.abs()) > 0) {
                confirmQty = quantity;
            }
            // 数量等于0时，确认数量=0，确认比例=100
            if (quantity.compareTo(BigDecimal.ZERO) == 0) {
                confirmRate = new BigDecimal(100);
                confirmQty = BigDecimal.ZERO;
            } else {
                confirmRate = confirmQty.multiply(BigDecimal.valueOf(100L)).divide(quantity, 2, RoundingMode.HALF_UP);
            }

            if (includeTax) {
                // Confirmed values come from the confirm quantity times e_acttaxunitprice or
                // e_actunitprice as they stand in the row. Example: 4 × 25.00 = 100.00. Tax is
                // then split out or added as in the AMOUNT path.
                confirmPriceTaxTotal = confirmQty.multiply(acttaxunitprice).setScale(precision, RoundingMode.HALF_UP);

                confirmTax = confirmPriceTaxTotal.multiply(taxrate).divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                confirmAmt = confirmPriceTaxTotal.subtract(confirmTax);

                confirmLocPriceTaxTotal = getLocalAmt(confirmPriceTaxTotal, quotation, rate, localCurrencyPrecision);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecision);
                confirmLocAmt = confirmLocPriceTaxTotal.subtract(confirmLocTax);

            } else {
                confirmAmt = confirmQty.multiply(actunitprice).setScale(precision, RoundingMode.HALF_UP);
                confirmTax = confirmAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                confirmPriceTaxTotal = confirmAmt.add(confirmTax);

                confirmLocAmt = getLocalAmt(confirmAmt, quotation, rate, localCurrencyPrecision);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecision);
                confirmLocPriceTaxTotal = confirmLocAmt.add(confirmLocTax);
            }
        } else {
            // Under RATE the header rate applies to every row. The confirm quantity is quantity ×
            // rate / 100, rounded with the unit's precision and rounding type from
            // UnitConvertHelper. Amount-based bills keep the whole quantity. Example: quantity 3
            // at rate 50 gives 1.5 before the unit's rounding.
            confirmRate = (BigDecimal)dataModel.getValue("confirmrate");
            BigDecimal cfmRate = confirmRate.divide(new BigDecimal("100"));
            DynamicObject measureUnit = (DynamicObject)dataModel.getValue("e_measureunit", index);
            confirmQty = isBaseonAmt ? quantity : quantity.multiply(cfmRate).setScale(UnitConvertHelper.getPrecision(measureUnit),
                UnitConvertHelper.getPrecisionType(measureUnit));

            if (includeTax) {
                // Amount-based bills and zero-quantity rows scale the row total by the rate. A
                // product with the quantity would give the full value or zero there. Example:
                // total 226 at 50 gives 113.00. Otherwise the confirm quantity times the actual
                // price is used.
                confirmPriceTaxTotal = (isBaseonAmt || quantity.compareTo(BigDecimal.ZERO) == 0) ? pricetaxtotal.multiply(cfmRate).setScale(precision, RoundingMode.HALF_UP) :
                    confirmQty.multiply(acttaxunitprice).setScale(precision, RoundingMode.HALF_UP);

                confirmTax = confirmPriceTaxTotal.multiply(taxrate).divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                confirmAmt = confirmPriceTaxTotal.subtract(confirmTax);

                confirmLocPriceTaxTotal = getLocalAmt(confirmPriceTaxTotal, quotation, rate, localCurrencyPrecision);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecision);
                confirmLocAmt = confirmLocPriceTaxTotal.subtract(confirmLocTax);
            } else {
                confirmAmt = (isBaseonAmt || quantity.compareTo(BigDecimal.ZERO) == 0) ? amount.multiply(cfmRate).setScale(precision, RoundingMode.HALF_UP) :
                    confirmQty.multiply(actunitprice).setScale(precision, RoundingMode.HALF_UP);

                confirmTax = confirmAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                confirmPriceTaxTotal = confirmAmt.add(confirmTax);

                confirmLocAmt = getLocalAmt(confirmAmt, quotation, rate, localCurrencyPrecision);
                confirmLocTax = getLocalAmt(confirmTax, quotation, rate, localCurrencyPrecision);
                confirmLocPriceTaxTotal = confirmLocAmt.add(confirmLocTax);
            }
        }
        // The confirm and unverified fields are written in init mode, and the shown ones are
        // refreshed. The unverified amount and quantity start equal to the confirmed ones.
        dataModel.beginInit();
        dataModel.setValue("e_confirmqty", confirmQty, index);
        dataModel.setValue("e_confirmrate", confirmRate, index);
        dataModel.setValue("e_confirmamt", confirmAmt, index);
        dataModel.setValue("e_cfmpricetax", confirmPriceTaxTotal, index);
        dataModel.setValue("e_confirmtax", confirmTax, index);

        dataModel.setValue("e_confirmlocamt", confirmLocAmt, index);
        dataModel.setValue("e_confirmloctax", confirmLocTax, index);
        dataModel.setValue("e_cfmpricetaxbase", confirmLocPriceTaxTotal, index);

        dataModel.setValue("e_unverifyamt", confirmAmt, index);
        dataModel.setValue("e_unverifyqty", confirmQty, index);

        dataModel.endInit();

        this.getView().updateView("e_confirmrate", index);
        this.getView().updateView("e_confirmamt", index);
        this.getView().updateView("e_confirmqty", index);
        this.getView().updateView("e_cfmpricetax", index);
        this.getView().updateView("e_confirmtax", index);

        // The base quantity comes from the confirm quantity through the row's unit coefficient and
        // base unit.
        DynamicObject baseunit = (DynamicObject)dataModel.getValue("e_baseunitid", index);
        BigDecimal unitcoefficient = (BigDecimal)dataModel.getValue("e_unitcoefficient", index);
        BigDecimal confirmBaseQty = UnitConvertHelper.getBaseunitqty(confirmQty, unitcoefficient, baseunit);
        // 分录上：未收入数量、未收入基本数量、已收入数量、已收入基本数量、未收入金额、已收入金额
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        // Rows of a bill sourced from ar_finarbill count as already recognised: the rec fields
        // hold the confirmed values and the unrec fields are zero. All other bills start fully
        // unrecognised.
        if ("ar_finarbill".equals(sourceBillType)) {
            dataModel.setValue("e_unrecqty", BigDecimal.ZERO, index);
            dataModel.setValue("e_unrecbaseqty", BigDecimal.ZERO, index);
            dataModel.setValue("e_recqty", confirmQty, index);
            dataModel.setValue("e_recbaseqty", confirmBaseQty, index);
            dataModel.setValue("e_unrecamt", BigDecimal.ZERO, index);
            dataModel.setValue("e_recamt", confirmAmt, index);
        } else {
            dataModel.setValue("e_unrecqty", confirmQty, index);
            dataModel.setValue("e_unrecbaseqty", confirmBaseQty, index);
            dataModel.setValue("e_recqty", BigDecimal.ZERO, index);
            dataModel.setValue("e_recbaseqty", BigDecimal.ZERO, index);
            dataModel.setValue("e_unrecamt", confirmAmt, index);
            dataModel.setValue("e_recamt", BigDecimal.ZERO, index);
        }

        // 明细行：确认基本数量和未核销基本数量
        dataModel.setValue("e_confirmbaseqty", confirmBaseQty, index);
        dataModel.setValue("e_unverifybaseqty", confirmBaseQty, index);

    }

    /**
     * Updates the unit coefficient and base quantities when the unit or quantity changes, and does
     * nothing without a unit or material. Example: a rate of 12 with quantity 2 gives a base
     * quantity of 24. When no rate is found, the row's base fields stay as they were.
     */
    private void calculateBaseQty(DynamicObject measureUnit, int iRow) {
        if (measureUnit == null) {
            return;
        }
        IDataModel model = getModel();
        DynamicObject material = (DynamicObject)model.getValue("e_material", iRow);
        if (material == null) {
            return;
        }
        BillModel billModel = BillModelFactory.getModel("ar_revcfmbill");
        DynamicObject baseUnit = (DynamicObject)model.getValue(billModel.E_BASEUNIT, iRow);	// 获得基本计量单位信息
        // A row without a base unit takes the material's base unit, and writes it to the row
        // before the rate lookup needs it.
        if (baseUnit == null) { // 如果没有基本计量单位，则取物料的基本计量单位
            baseUnit = material.getDynamicObject("baseunit");
            model.setValue(billModel.E_BASEUNIT, material.getLong("baseunit.id"), iRow);
        }
        // 第一步，更新换算率
        BigDecimal convertRate = null;
        if (baseUnit != null) { // 只有以上步骤得到的基本计量单位存在时，才可能查询到换算率
            long baseUnitID = (Long)baseUnit.getPkValue();
            long measureUnitID = (Long)measureUnit.getPkValue();
            long materialID = (Long)material.getPkValue();
            convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
        }
        // 第二步，更新基本数量等字段
        BigDecimal quantity = (BigDecimal)model.getValue("e_quantity", iRow);
        if (convertRate != null) { // 基本单位与实际单位可以作相互换算
            model.setValue("e_unitcoefficient", convertRate, iRow);
            if (quantity != null) {
                model.setValue("e_baseunitqty", convertRate.multiply(quantity), iRow);
                model.setValue("e_unverifybaseqty", convertRate.multiply((BigDecimal)model.getValue("e_unverifyqty", iRow)), iRow);
                model.setValue("e_unrecbaseqty", convertRate.multiply((BigDecimal)model.getValue("e_unverifyqty", iRow)), iRow);
                model.setValue("e_confirmbaseqty", convertRate.multiply((BigDecimal)model.getValue("e_confirmqty", iRow)), iRow);
            }
        }
    }

    /**
     * 汇率变化时，重算本位币的金额和税额
     */
    private void calculateLocAmt() {
        // Rebuilds each row's local amounts from its foreign ones after the rate changes, then
        // writes the header local totals as plain sums. With tax included, the total and tax are
        // converted and the amount is their difference; otherwise amount and tax are converted and
        // added. Foreign values are not touched.
        IDataModel dataModel = this.getModel();
        BigDecimal rate = (BigDecimal)getModel().getValue("exchangerate");
        String quotation = (String)getModel().getValue("quotation");
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        BigDecimal locAmt = BigDecimal.ZERO, locTax = BigDecimal.ZERO, locPriceTaxTotal = BigDecimal.ZERO, confirmLocAmt = BigDecimal.ZERO;
        int count = this.getModel().getEntryRowCount("entry");
        int localCurrencyPrecision = getLocalPrecision();
        boolean includeTax = (boolean)dataModel.getValue("isincludetax");
        for (int i = 0; i < count; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal e_amount = row.getBigDecimal("e_amount");
            BigDecimal e_tax = row.getBigDecimal("e_tax");
            BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_confirmamt = row.getBigDecimal("e_confirmamt");
            BigDecimal e_confirmtax = row.getBigDecimal("e_confirmtax");
            BigDecimal e_cfmpricetax = row.getBigDecimal("e_cfmpricetax");
            BigDecimal e_pricetaxtotalbase;
            BigDecimal e_taxlocalamt;
            BigDecimal e_localamt;
            BigDecimal e_cfmpricetaxbase;
            BigDecimal e_confirmloctax;
            BigDecimal e_confirmlocamt;
            // The same split applies to the confirm fields, so local confirm amount, tax and total
            // reconcile the same way as the row amounts.
            if (includeTax) {
                e_pricetaxtotalbase = getLocalAmt(e_pricetaxtotal, quotation, rate, localCurrencyPrecision);
                e_taxlocalamt = getLocalAmt(e_tax, quotation, rate, localCurrencyPrecision);
                e_localamt = e_pricetaxtotalbase.subtract(e_taxlocalamt);
                e_cfmpricetaxbase = getLocalAmt(e_cfmpricetax, quotation, rate, localCurrencyPrecision);
                e_confirmloctax = getLocalAmt(e_confirmtax, quotation, rate, localCurrencyPrecision);
                e_confirmlocamt = e_cfmpricetaxbase.subtract(e_confirmloctax);
            } else {
                e_localamt = getLocalAmt(e_amount, quotation, rate, localCurrencyPrecision);
                e_taxlocalamt = getLocalAmt(e_tax, quotation, rate, localCurrencyPrecision);
                e_pricetaxtotalbase = e_localamt.add(e_taxlocalamt);
                e_confirmlocamt = getLocalAmt(e_confirmamt, quotation, rate, localCurrencyPrecision);
                e_confirmloctax = getLocalAmt(e_confirmtax,quotation,rate,localCurrencyPrecision);
                e_cfmpricetaxbase = e_confirmlocamt.add(e_confirmloctax);
            }

            locAmt = locAmt.add(e_localamt);
            locTax = locTax.add(e_taxlocalamt);
            locPriceTaxTotal = locPriceTaxTotal.add(e_pricetaxtotalbase);
            confirmLocAmt = confirmLocAmt.add(e_confirmlocamt);
            // 表体行：本位币金额、本位币税额、本位币价税合计及确认本位币字段
            dataModel.setValue("e_localamt", e_localamt, i);
            dataModel.setValue("e_taxlocalamt", e_taxlocalamt, i);
            dataModel.setValue("e_pricetaxtotalbase", e_pricetaxtotalbase, i);
            dataModel.setValue("e_confirmlocamt", e_confirmlocamt, i);
            dataModel.setValue("e_confirmloctax", e_confirmloctax, i);

            dataModel.setValue("e_cfmpricetaxbase", e_cfmpricetaxbase, i);

        }
        // 表头：本位币金额、本位币税额、本位币价税合计、确认本位币金额
        dataModel.setValue("localamt", locAmt);
        dataModel.setValue("taxlocamt", locTax);
        dataModel.setValue("pricetaxtotalbase", locPriceTaxTotal);
        dataModel.setValue("confirmlocamt", confirmLocAmt);

    }

    /**
     * 金额精度
     */
    protected int getPrecision() {
        // Uses the currency's amtprecision, or 2 when no currency is set yet.
        int precision = 2;
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * 本位币金额精度
     */
    protected int getLocalPrecision() {
        // Uses the base currency's amtprecision, or 2 when no base currency is set yet.
        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject)getModel().getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }


    private void entries_materialChanged(DynamicObject material, int iRow) {
        // An empty material leaves the row unchanged. Otherwise its base unit becomes both the
        // base and the measuring unit, and its product line is copied when present.
        if (ObjectUtils.isEmpty(material)) {
            return;
        }
        // 单位赋值
        if (!ObjectUtils.isEmpty(material.getDynamicObject("baseunit"))) {
            BillModel billModel = BillModelFactory.getModel("ar_revcfmbill");
            getModel().setValue(billModel.E_BASEUNIT, material.getDynamicObject("baseunit").getPkValue(), iRow);
            getModel().setValue("e_measureunit", material.getDynamicObject("baseunit").getPkValue(), iRow);
        }
        // The base quantity is set equal to the quantity even when the material has no base unit.
        getModel().setValue("e_baseunitqty", getModel().getValue("e_quantity", iRow), iRow);
        // 产品线赋值
        DynamicObject productline = material.getDynamicObject("productline");
        if (productline != null) {
            getModel().setValue("e_productline", productline.getPkValue(), iRow);
        }
    }

    private void confirmAmtChangedByAmount(int rowIndex, BigDecimal newRowAmount, BigDecimal oldRowAmount) {
        // Scales a row amount by the row's confirm rate. Example: 200 at rate 25 gives 50, which
        // is written to both the confirm and the unverified amount.
        BigDecimal confirmRate = (BigDecimal) getModel().getValue("e_confirmrate", rowIndex);
        BigDecimal confirmAmt = newRowAmount.multiply(confirmRate).divide(new BigDecimal(100));
        getModel().setValue("e_confirmamt", confirmAmt, rowIndex);
        // 同步未核销金额
        getModel().setValue("e_unverifyamt", confirmAmt, rowIndex);

    }

    private void setMinBizdate() {
        // Sets the earliest selectable bizdate to the init's current date, or its start date when
        // there is none. No org, or no date, leaves the control unchanged.
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        InitHelper init = new InitHelper(org.getLong("id"), "ar_init");
        Date currentDate = init.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = init.getStartDate();
        }
        if (currentDate == null) {
            return;
        }
        DateEdit bizdate = this.getControl("bizdate");
        bizdate.setMinDate(currentDate);
    }


    protected void setConfirmAmtEnable() {
        // 外币模式下由 setFxConfirmFieldEnable 管理字段可编辑性
        if (isFxMode()) {
            return;
        }
        // Applies the non-fx editing rules. Under AMOUNT, the header rate is locked. The confirm
        // amount is editable only under AMOUNT on a non-gift row without tax included.
        int entryRowCount = getModel().getEntryRowCount("entry");
        String confirmWay = (String)this.getModel().getValue("confirmway");
        boolean isIncludetax = (boolean)this.getModel().getValue("isincludetax");
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        boolean isFromBotp = StringUtils.isNotEmpty(sourceBillType);
        if ("AMOUNT".equals(confirmWay)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"confirmrate"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"confirmrate"});
        }
        // Under other confirm ways, e_confirmamt is locked on every row.
        for (int i = 0; i < entryRowCount; i++) {
            if ("AMOUNT".equals(confirmWay)) {
                boolean isPresent = (boolean)this.getModel().getValue("e_ispresent", i);
                if (isPresent) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] {"e_confirmamt"});
                } else if (isIncludetax) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] {"e_confirmamt"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, new String[] {"e_confirmamt"});
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"e_confirmamt"});
            }
            // 非下推生成、按金额确认、含税且非赠品时，确认价税合计可编辑
            boolean cfmPriceTaxEditable = !isFromBotp && "AMOUNT".equals(confirmWay)
                    && isIncludetax && !(boolean) this.getModel().getValue("e_ispresent", i);
            // The confirm price-tax total is editable only under AMOUNT, with tax included, on a
            // non-gift row of a bill without a source bill type. Confirm tax and tax are always
            // locked here.
            this.getView().setEnable(cfmPriceTaxEditable, i,
                    new String[]{"e_cfmpricetax"});
            this.getView().setEnable(Boolean.FALSE, i,
                    new String[]{"e_confirmtax"});
            this.getView().setEnable(Boolean.FALSE, i,
                    new String[]{"e_tax"});
        }
    }

    /**
     * 设置外币模式相关字段的可编辑性；均未启用时按原有规则设置确认金额可编辑性
     *
     * @param isFx 是否启用外币
     * @param isFxPriceTaxTotal 是否启用外币价税合计
     * @param index 传入>=0时仅设置该指定行，传小于0时遍历所有行
     */
    protected void setFxConfirmFieldEnable(boolean isFx, boolean isFxPriceTaxTotal, int index) {
        // When either fx flag is on, the tax-included, price-total and confirm-way switches and
        // the header rate are locked. With both off, the non-fx rules of setConfirmAmtEnable run
        // first.
        boolean isOpen = isFx || isFxPriceTaxTotal;
        this.getView().setEnable(!isOpen, "isincludetax");
        this.getView().setEnable(!isOpen, "ispricetotal");
        this.getView().setEnable(!isOpen, "confirmway");

        if (isOpen) {
            this.getView().setEnable(Boolean.FALSE, "confirmrate");
        } else {
            this.setConfirmAmtEnable();
        }

        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        boolean isFromBotp = StringUtils.isNotEmpty(sourceBillType);
        // An index of 0 or more limits the loop to that one row; a negative index covers every
        // row.
        int start = index >= 0 ? index : 0;
        int end = index >= 0 ? index + 1 : getModel().getEntryRowCount("entry");
        for (int i = start; i < end; i++) {
            // On a bill with a source bill type, fx mode allows confirm amount and tax, while
            // amounts, tax and quantity are open only outside fx mode. On a manual bill, fx mode
            // opens amount and tax, and opens the price-tax total only for isfxpricetaxtotal. It
            // locks quantities, prices, discounts, tax rate and all confirm fields.
            if (isFromBotp) {
                // 下推生成时：外币模式下确认金额、确认税额可编辑，金额类字段和数量不可编辑
                this.getView().setEnable(isOpen, i, new String[]{"e_confirmamt"});
                this.getView().setEnable(isOpen, i, new String[]{"e_confirmtax"});
                this.getView().setEnable(false, i, new String[]{"e_cfmpricetax"});
                this.getView().setEnable(!isOpen, i, new String[] {"e_confirmqty"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_pricetaxtotal"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_amount"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_tax"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_quantity"});
            } else {
                this.getView().setEnable(isOpen, i, new String[]{"e_amount"});
                this.getView().setEnable(isOpen, i, new String[]{"e_tax"});
                // 外币价税合计模式下价税合计可编辑
                this.getView().setEnable(isFxPriceTaxTotal, i, new String[]{"e_pricetaxtotal"});
                // 确认字段由金额同步，不可编辑
                this.getView().setEnable(false, i, new String[]{"e_confirmamt"});
                this.getView().setEnable(false, i, new String[]{"e_confirmtax"});
                this.getView().setEnable(false, i, new String[]{"e_cfmpricetax"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_confirmqty"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_quantity"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_unitprice"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_taxunitprice"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_discountamount"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_discountrate"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_discountmode"});
                this.getView().setEnable(!isOpen, i, new String[]{"taxrateid"});
                this.getView().setEnable(!isOpen, i, new String[]{"e_taxrate"});
            }
        }
    }

    /**
     * 判断当前单据是否启用外币模式（外币 或 外币价税合计）
     */
    protected boolean isFxMode() {
        // True when either fx flag is set; callers use it to route edits to fxCalculateAndSetRow
        // and to skip the non-fx enabling.
        return (boolean) getModel().getValue("isfx")
                || (boolean) getModel().getValue("isfxpricetaxtotal");
    }

    /**
     * 外币模式下分录行反算并同步
     *
     * @param dataModel 数据模型
     * @param index     受影响行索引
     * @param changeKey 变更字段 key，用于 FxCalculator 区分主驱动字段
     * @param oldValue  变更字段的旧值（模型中已是新值）
     */
    protected void fxCalculateAndSetRow(IDataModel dataModel, int index, String changeKey, Object oldValue) {
        // Runs the edited field and its two siblings through FxCalculator, flagged with which
        // field was edited, and writes back its amount, tax and total. With a source bill type,
        // the three are the confirm fields. On a manual bill, they are the row amounts, and the
        // confirm fields are set equal to them. Local values, unverified and recognised amounts
        // follow, and the header moves by the row difference.
        boolean isFx = (boolean) dataModel.getValue("isfx");
        boolean isFxPriceTaxTotal = (boolean) dataModel.getValue("isfxpricetaxtotal");
        String sourceBillType = (String) dataModel.getValue("sourcebilltype");
        boolean isFromBotp = StringUtils.isNotEmpty(sourceBillType);
        // 先保存旧值以便重算表头汇总
        BigDecimal oldEntryAmount = (BigDecimal) dataModel.getValue("e_amount", index);
        BigDecimal oldEntryLocalAmt = (BigDecimal) dataModel.getValue("e_localamt", index);
        BigDecimal oldEntryTax = (BigDecimal) dataModel.getValue("e_tax", index);
        BigDecimal oldEntryTaxLocalAmt = (BigDecimal) dataModel.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryPriceTaxTotal = (BigDecimal) dataModel.getValue("e_pricetaxtotal", index);
        BigDecimal oldEntryPriceTaxTotalBase = (BigDecimal) dataModel.getValue("e_pricetaxtotalbase", index);
        BigDecimal oldEntryConfirmAmt = (BigDecimal) dataModel.getValue("e_confirmamt", index);
        BigDecimal oldEntryConfirmLocAmt = (BigDecimal) dataModel.getValue("e_confirmlocamt", index);
        // The model already holds the edited value, so its old value comes from the change event,
        // and the writes below are made in init mode so they do not come back through
        // propertyChanged and move the header again.
        if ("e_amount".equals(changeKey)) {
            oldEntryAmount = ArapAmountPropHelper.handleAmountOldValue(oldValue);
        } else if ("e_tax".equals(changeKey)) {
            oldEntryTax = ArapAmountPropHelper.handleAmountOldValue(oldValue);
        } else if ("e_pricetaxtotal".equals(changeKey)) {
            oldEntryPriceTaxTotal = ArapAmountPropHelper.handleAmountOldValue(oldValue);
        } else if ("e_confirmamt".equals(changeKey)) {
            oldEntryConfirmAmt = ArapAmountPropHelper.handleAmountOldValue(oldValue);
        }
        dataModel.beginInit();
        // On a bill with a source bill type, only the confirm fields and their local values are
        // recalculated; the row amounts stay as they are.
        if (isFromBotp) {
            // 下推生成时仅反算确认字段并同步本位币
            BigDecimal confirmAmt = (BigDecimal) dataModel.getValue("e_confirmamt", index);
            BigDecimal confirmTax = (BigDecimal) dataModel.getValue("e_confirmtax", index);
            BigDecimal cfmPriceTax = (BigDecimal) dataModel.getValue("e_cfmpricetax", index);

            FxCalculator fxCalc = new FxCalculator(confirmTax, confirmAmt, cfmPriceTax,BigDecimal.ZERO,
                    isFx, isFxPriceTaxTotal,
                    "e_confirmtax".equals(changeKey),
                    "e_confirmamt".equals(changeKey),
                    "e_cfmpricetax".equals(changeKey),false);
            fxCalc.calculate();

            confirmAmt = fxCalc.getAmount();
            confirmTax = fxCalc.getTax();
            cfmPriceTax = fxCalc.getPricetaxtotal();

            dataModel.setValue("e_confirmamt", confirmAmt, index);
            dataModel.setValue("e_confirmtax", confirmTax, index);
            dataModel.setValue("e_cfmpricetax", cfmPriceTax, index);

            BigDecimal rate = (BigDecimal) dataModel.getValue("exchangerate");
            String quotation = (String) dataModel.getValue("quotation");
            if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
                quotation = "0";
            }
            int localPrecision = getLocalPrecision();
            dataModel.setValue("e_confirmlocamt", getLocalAmt(confirmAmt, quotation, rate, localPrecision), index);
            dataModel.setValue("e_confirmloctax", getLocalAmt(confirmTax, quotation, rate, localPrecision), index);
            dataModel.setValue("e_cfmpricetaxbase", getLocalAmt(cfmPriceTax, quotation, rate, localPrecision), index);
        } else {
            BigDecimal amount = (BigDecimal) dataModel.getValue("e_amount", index);
            BigDecimal tax = (BigDecimal) dataModel.getValue("e_tax", index);
            BigDecimal priceTaxTotal = (BigDecimal) dataModel.getValue("e_pricetaxtotal", index);

            // On a manual bill, the row amount, tax and total are recalculated first, and the
            // confirm fields are copied from them below.
            FxCalculator fxCalc = new FxCalculator(tax, amount, priceTaxTotal,BigDecimal.ZERO,
                    isFx, isFxPriceTaxTotal,
                    "e_tax".equals(changeKey),
                    "e_amount".equals(changeKey),
                    "e_pricetaxtotal".equals(changeKey),false);
            fxCalc.calculate();

            amount = fxCalc.getAmount();
            tax = fxCalc.getTax();
            priceTaxTotal = fxCalc.getPricetaxtotal();

            dataModel.setValue("e_amount", amount, index);
            dataModel.setValue("e_tax", tax, index);
            dataModel.setValue("e_pricetaxtotal", priceTaxTotal, index);

            BigDecimal rate = (BigDecimal) dataModel.getValue("exchangerate");
            String quotation = (String) dataModel.getValue("quotation");
            if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
                quotation = "0";
            }
            int localPrecision = getLocalPrecision();
            dataModel.setValue("e_localamt", getLocalAmt(amount, quotation, rate, localPrecision), index);
            dataModel.setValue("e_taxlocalamt", getLocalAmt(tax, quotation, rate, localPrecision), index);
            dataModel.setValue("e_pricetaxtotalbase", getLocalAmt(priceTaxTotal, quotation, rate, localPrecision), index);

            // 确认金额/确认税额/确认价税合计直接同步行金额
            dataModel.setValue("e_confirmamt", amount, index);
            dataModel.setValue("e_confirmtax", tax, index);
            dataModel.setValue("e_cfmpricetax", priceTaxTotal, index);

            dataModel.setValue("e_confirmlocamt", getLocalAmt(amount, quotation, rate, localPrecision), index);
            dataModel.setValue("e_confirmloctax", getLocalAmt(tax, quotation, rate, localPrecision), index);
            dataModel.setValue("e_cfmpricetaxbase", getLocalAmt(priceTaxTotal, quotation, rate, localPrecision), index);
        }

        // 未核销金额同步为确认金额
        BigDecimal newConfirmAmt = (BigDecimal) dataModel.getValue("e_confirmamt", index);
        // Whatever path ran, the unverified amount follows the confirm amount now in the row.
        dataModel.setValue("e_unverifyamt", newConfirmAmt, index);

        // 同步分录的已收入/未收入金额
        if ("ar_finarbill".equals(sourceBillType)) {
            // As in setRowValue, an ar_finarbill source bill type counts the row as recognised;
            // otherwise it is unrecognised.
            dataModel.setValue("e_recamt", newConfirmAmt, index);
            dataModel.setValue("e_unrecamt", BigDecimal.ZERO, index);
        } else {
            dataModel.setValue("e_unrecamt", newConfirmAmt, index);
            dataModel.setValue("e_recamt", BigDecimal.ZERO, index);
        }
        dataModel.endInit();
        this.getView().updateView("entry");

        recalculateHeadAmt(dataModel, oldEntryAmount, oldEntryLocalAmt, oldEntryTax,
                oldEntryTaxLocalAmt, oldEntryPriceTaxTotal, oldEntryPriceTaxTotalBase,
                oldEntryConfirmAmt, oldEntryConfirmLocAmt, index);
    }

    /**
     * 表头汇总字段减去单行旧值再加上新值，避免重复累加
     */
    protected void recalculateHeadAmt(IDataModel dataModel,
                                       BigDecimal oldEntryAmount, BigDecimal oldEntryLocalAmt,
                                       BigDecimal oldEntryTax, BigDecimal oldEntryTaxLocalAmt,
                                       BigDecimal oldEntryPriceTaxTotal, BigDecimal oldEntryPriceTaxTotalBase,
                                       BigDecimal oldEntryConfirmAmt, BigDecimal oldEntryConfirmLocAmt,
                                       int index) {
        // Each header total becomes header − old row + new row. Example: header tax 40, with a
        // row's tax going from 10 to 13, gives 43. unverifyamt is set to the new header confirm
        // amount.
        dataModel.setValue("amount",
                ((BigDecimal) dataModel.getValue("amount")).subtract(oldEntryAmount)
                        .add((BigDecimal) dataModel.getValue("e_amount", index)));
        dataModel.setValue("localamt",
                ((BigDecimal) dataModel.getValue("localamt")).subtract(oldEntryLocalAmt)
                        .add((BigDecimal) dataModel.getValue("e_localamt", index)));
        dataModel.setValue("tax",
                ((BigDecimal) dataModel.getValue("tax")).subtract(oldEntryTax)
                        .add((BigDecimal) dataModel.getValue("e_tax", index)));
        dataModel.setValue("taxlocamt",
                ((BigDecimal) dataModel.getValue("taxlocamt")).subtract(oldEntryTaxLocalAmt)
                        .add((BigDecimal) dataModel.getValue("e_taxlocalamt", index)));
        dataModel.setValue("pricetaxtotal",
                ((BigDecimal) dataModel.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal)
                        .add((BigDecimal) dataModel.getValue("e_pricetaxtotal", index)));
        dataModel.setValue("pricetaxtotalbase",
                ((BigDecimal) dataModel.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalBase)
                        .add((BigDecimal) dataModel.getValue("e_pricetaxtotalbase", index)));
        BigDecimal confirmAmt = ((BigDecimal) dataModel.getValue("confirmamt")).subtract(oldEntryConfirmAmt)
                .add((BigDecimal) dataModel.getValue("e_confirmamt", index));
        dataModel.setValue("confirmamt", confirmAmt);
        dataModel.setValue("confirmlocamt",
                ((BigDecimal) dataModel.getValue("confirmlocamt")).subtract(oldEntryConfirmLocAmt)
                        .add((BigDecimal) dataModel.getValue("e_confirmlocamt", index)));
        dataModel.setValue("unverifyamt", confirmAmt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The generic operation check runs unless a confirmed opcheck left ignoreCheck in the page
        // cache. That flag is cleared here, so only the next operation skips the check.
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Copying is allowed only for exactly one selected row. Unless the operation check
        // cancelled it, isCopyEntryRow tells afterAddRow and calculateRow to treat the pasted row
        // as new.
        if (Objects.equals("copyentryrow", key)) {
            EntryGrid entryGrid = this.getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择单行分录复制。","RevCfmBillEdit_6","fi-ar-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            isCopyEntryRow = !args.isCancel();
        }
        // The form is refreshed before the inventory cost operation, so the checks below read the
        // stored bill.
        if ("getinventorycost".equals(key)) {
            this.getView().invokeOperation("refresh");
        }
        if ("save".equals(key)) {
            // 保存前判断记账日期是否小于源单最迟日期，如是则修改记账日期
            Date srcLatestDate = BookDateHelper.getSrcLatestDate(this.getModel());
            // A book date earlier than the latest source-bill date is moved up to that date before
            // saving.
            Date bookDate = (Date) this.getModel().getValue("bookdate");
            if (srcLatestDate != null && bookDate != null && bookDate.before(srcLatestDate)) {
                this.getModel().setValue("bookdate", srcLatestDate);
            }
        }
        if ("getinventorycost".equals(key)) {
            // 检查是否启用存货成本弱控
            String inventoryCostWeakCheck = StdConfig.get("inventoryCostWeakCheck");
            // This applies only when the inventoryCostWeakCheck config is "true". fromBack "false"
            // marks the run started from closedCallBack, which skips the check.
            if ("true".equals(inventoryCostWeakCheck)) {
                // 获取操作参数
                Map<String, String> variables = op.getOption().getVariables();

                String fromBack = variables.get("fromBack");
                // fromBack为false时，来源于确认框回调，不再校验成本记录
                if (!"false".equals(fromBack)) {
                    // The check applies only to bills without a voucher, not written off, not a
                    // write-off bill themselves, and with verifystatus "verified".
                    boolean voucher = (boolean)this.getModel().getValue("isvoucher");
                    boolean hadWrittenOff = (boolean)this.getModel().getValue("hadwrittenoff");
                    boolean isWrittenOff = (boolean)this.getModel().getValue("iswrittenoff");
                    String verifyStatus = (String)this.getModel().getValue("verifystatus");
                    // 未生成凭证、未被冲销、非冲销单且已核销的单据，需要判断成本记录
                    if (!voucher && !hadWrittenOff && !isWrittenOff && "verified".equals(verifyStatus)) {
                        Long billId = (Long)this.getModel().getValue("id");
                        Map<Long, Boolean> costResult =
                            VerifyServiceHelper.revInventoryCostResult(Collections.singletonList(billId));
                        // 判断是否存在成本记录
                        boolean hadCostRecord = costResult.get(billId);

                        // When VerifyServiceHelper finds no cost record for this bill, the
                        // operation is cancelled. A confirmation listing three possible causes
                        // opens with the operation key as action id. closedCallBack reruns the
                        // operation when it returns data.
                        if (!hadCostRecord) {
                            // 取消操作并弹出确认框
                            args.setCancel(true);
                            List<String> reasons = new ArrayList<>(8);
                            reasons.add(
                                ResManager.loadKDString("1.物料出库的仓库“参与存货核算”关闭；","RevCfmBillEdit_23","fi-ar-formplugin",
                                    new Object[0]));
                            reasons.add(ResManager.loadKDString(
                                "2.物料出库的仓库“参与存货核算”打开，但未进行出库核算；","RevCfmBillEdit_24","fi-ar-formplugin",new Object[0]));
                            reasons.add(ResManager.loadKDString(
                                "3.物料出库的仓库“参与存货核算”打开，但核算成本记录核销拆单未完成。","RevCfmBillEdit_25","fi-ar-formplugin",
                                new Object[0]));

                            OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);

                            String title = ResManager.loadKDString("存在获取不到成本的明细行。可能的原因：", "RevCfmBillEdit_22", "fi-ar-formplugin", new Object[0]);
                            operationConfirmHelper.openOperateConfirmByActionId(title, "", reasons, false, key);
                        }
                    }
                }
            }
        }
    }


    /**
     * Recalculates new entry rows, including prices and amounts, using an empty change key and a
     * zero old value.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // Copied rows are only recalculated; they keep the customers they were copied with.
        if (isCopyEntryRow && "entry".equals(entryProp.getName())) {
            // 如果是复制行
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int index = row.getRowIndex();
                // 根据复制来的金额、单价、数量重算所有值
                calculateRow(this.getModel(), index, "", BigDecimal.ZERO, true);
            }
        }
        // Other new rows are recalculated and then filled with the invoice and delivery customers
        // and the shipment-invoice flag.
        if (!isCopyEntryRow && "entry".equals(entryProp.getName())) {
            // 重新计算明细行的各项值
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int index = row.getRowIndex();
                calculateRow(this.getModel(), index, "", BigDecimal.ZERO, true);
            }
            // 带出开票客户和交货客户
            if (customersMap == null || customersMap.size() == 0) {
                // The customers are fetched once when customersMap is null or empty, and reused
                // for later rows.
                customersMap = FinArBillHelper.setCustomersToViewCash(this.getModel(), this.getPageCache());
            }
            Object invoiceCustomerId = customersMap.get("invoiceCustomerId");
            Object deliverCustomerId = customersMap.get("deliverCustomerId");
            // Ids that are empty or "0" are not written. Rows of the project bill type also get
            // the shipment-invoice flag "C".
            boolean isProjectType =
                ShipmentInvoiceHelper.matchesProjectBillType(getModel(), "ar_revcfmbill_project_BT_S");
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();

                if (EmptyUtils.isNotEmpty(invoiceCustomerId) && !"0".equals(invoiceCustomerId)) {
                    this.getModel().setValue("e_invoicecustomerid", invoiceCustomerId, rowIndex);
                }
                if (EmptyUtils.isNotEmpty(deliverCustomerId) && !"0".equals(deliverCustomerId)) {
                    this.getModel().setValue("e_delivercustomerid", deliverCustomerId, rowIndex);
                }
                // 项目类单据类型时设置发货开票标识
                if (isProjectType) {
                    this.getModel().setValue("e_shipmentinvoice", "C", rowIndex);
                }
            }
        }
        isCopyEntryRow = false;
    }

    /**
     * Sets toolbar buttons by bill status. A saved bill can submit and audit but not unaudit. A
     * submitted bill can audit and unsubmit but not submit again. An audited bill can only
     * unaudit. Other statuses keep the toolbar as it is.
     */
    private void fillToolBar() {
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            this.getView().setEnable(Boolean.TRUE,new String[] {"bar_submit", "bar_audit"});
            this.getView().setEnable(Boolean.FALSE, "bar_unaudit");
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_save", "bar_submit", "bar_submitandnew"});
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"bar_submit"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"bar_audit"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "bar_unsubmit", "bar_audit"});
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_audit"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_unaudit"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_submit"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"bar_audit"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"bar_unaudit"});
        }
        // A bill with a source bill type and the ar_revcfmbill_borrowar_BT_S type also hides the
        // copy button.
        DynamicObject billtype = (DynamicObject)this.getModel().getValue("billtype");
        // 有来源单据且为该单据类型时，隐藏复制按钮
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        if (EmptyUtils.isNotEmpty(sourceBillType)
            && "ar_revcfmbill_borrowar_BT_S".equals(billtype.getString("number"))) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_copy"});
        }
    }

    /**
     * 按业务日期过滤税率
     */
    private void taxratefilter() {
        // The bizdate value at listener registration is what is passed to the tax-rate filter.
        Date bizdate = (Date) getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }


    /**
     * RATE is always offered. With no payment property, AMOUNT and QUANTITY are both added. An
     * amount-based property adds only AMOUNT, and any other property only QUANTITY. The new list
     * replaces the combo's items.
     */
    private void setConfirmwayComboItem(DynamicObject payproperty) {
        List<ComboItem> newComboItem = new ArrayList<>(3);
        ComboEdit confirmwayCbo = this.getView().getControl("confirmway");
        // 按比例始终可选
        newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按比例", "RevCfmBillEdit_16", "fi-ar-formplugin", new Object[0])),
            "RATE"));
        if (payproperty == null) {
            newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按金额","RevCfmBillEdit_15","fi-ar-formplugin",new Object[0])), "AMOUNT"));
            newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按数量","RevCfmBillEdit_4","fi-ar-formplugin",new Object[0])), "QUANTITY"));
        } else {
            boolean isBaseonAmt = payproperty.getBoolean("isbasedonamt");
            if (isBaseonAmt) {
                // 基于金额时，以金额维护确认信息
                newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按金额","RevCfmBillEdit_15","fi-ar-formplugin",new Object[0])), "AMOUNT"));
            } else {
                newComboItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("按数量","RevCfmBillEdit_4","fi-ar-formplugin",new Object[0])), "QUANTITY"));
            }
        }
        confirmwayCbo.setComboItems(newComboItem);
    }

    /**
     * Converts a foreign amount to local currency at the given precision, half up. Quotation "1"
     * divides by the rate, and any other quotation multiplies. Example: 100 at rate 7 gives 700.00
     * by multiplication or 14.29 by division. Callers switch "1" to "0" for a zero rate, so this
     * never divides by zero.
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
    }
}
