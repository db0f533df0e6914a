/*
 * Manages the pre-entry grid ("preentry") of a receivable finance bill. Each row points at a
 * receipt bill (cas_recbill) or a received bill (ar_receivedbill). Clicking y_billno builds a
 * query filter from the header's org, account, currency and amount sign, leaves out rows already
 * picked, and opens a selection list. closedCallBack writes the chosen rows through
 * ArApRecOrPayBillHelper, refreshes their display fields with loadPreEntryInfo, and then spreads
 * the remaining amount into y_settleamt. The "ispreentry" flag is shared by every step. When
 * false, rows are keyed by bill id (y_billid against "id"); when true, they are keyed by bill
 * entry id (y_billentryid against "entry.id").
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinArBillPreEntryPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Routes clicks on y_billno to click() and hyperlink clicks in the preentry grid to
     * hyperLinkClick().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[] {"y_billno"});

        EntryGrid preEntry = this.getView().getControl("preentry");
        preEntry.addHyperClickListener(this);

    }

    /**
     * After a bill loads, this derives the entry-level flag from the stored rows and then
     * refreshes each row's display fields from the bills it points at.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        DynamicObjectCollection preEntry = this.getModel().getEntryEntity("preentry");
        if (!ObjectUtils.isEmpty(preEntry)) {
            // a filled entry id means the pre-entry rows were selected per bill entry
            long billEntryId = preEntry.get(0).getLong("y_billentryid");
            // Only row 0 is checked. A zero entry id leaves "ispreentry" at its loaded value, so
            // the flag is only ever turned on here, never off.
            if (billEntryId != 0) {
                this.getModel().setValue("ispreentry", Boolean.TRUE);
            }
        }

        loadPreEntryInfo();
        // loadPreEntryInfo writes values through setValue. Resetting the flag keeps a freshly
        // opened bill from counting as modified.
        this.getModel().setDataChanged(false);
    }


    /**
     * Runs after binding so that the forced flag and the disabled state reach the visible control.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        controlPreEntryByRecDimension();
    }


    /**
     * Only the first change in the change set is read. Its row index matters only for y_billtype,
     * which is an entry field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        int currentIndex = changeData[0].getRowIndex();
        IDataModel model = this.getModel();
        // A currency change always drops every pre-entry row, because the picker filter matched
        // bills on the old currency.
        if ("currency".equals(key)) {
            this.getModel().deleteEntryData("preentry");

        } else if ("asstact".equals(key)) {
            // Rows are cleared only when an account was already set, so entering the first account
            // keeps existing rows. Changing it drops them because candidates are filtered by
            // payer.
            if (oldValue != null) {
                this.getModel().deleteEntryData("preentry");
            }
        } else if ("y_billtype".equals(key)) {
            // A new bill type makes the row's old reference point at the wrong form, so its
            // reference and display fields are emptied.
            clearCurrentPreEntryRow(currentIndex, model);
        }
    }

    /**
     * When a receipt dimension is configured, pre-entry rows are forced to entry level and the switch is locked.
     */
    private void controlPreEntryByRecDimension() {
        // A null or zero dimension id means no receipt dimension applies, and the method then
        // leaves the flag and its control untouched.
        Long dimId = PayDimensionHelper.getPayDimensionId(this.getModel().getDataEntity());
        boolean isRecDim = dimId != null && dimId != 0L;
        if (isRecDim) {
            Object isPreEntry = this.getModel().getValue("ispreentry");
            if (!(isPreEntry instanceof Boolean) || !(Boolean) isPreEntry) {
                // The dirty state is captured before the forced write. beginInit/endInit keep the
                // write from raising propertyChanged. If the bill was clean before, it is marked
                // clean again, so forcing the flag alone never prompts a save.
                boolean isChanged = this.getModel().getDataChanged();
                this.getModel().beginInit();
                this.getModel().setValue("ispreentry", Boolean.TRUE);
                this.getModel().endInit();
                this.getView().updateView("ispreentry");
                if (!isChanged) {
                    this.getModel().setDataChanged(false);
                }
            }
            // The control is disabled even when the flag was already true, so the user cannot
            // switch back to bill-level rows.
            this.getView().setEnable(Boolean.FALSE, "ispreentry");
        }
    }

    /**
     * Nulls the row's reference and display fields only. y_billtype, y_settleamt and y_unsettleamt
     * are left as they are.
     */
    private void clearCurrentPreEntryRow(int currentIndex, IDataModel model) {
        model.setValue("y_billid", null, currentIndex);
        model.setValue("y_billno", null, currentIndex);
        model.setValue("y_currency", null, currentIndex);
        model.setValue("y_exchangerate", null, currentIndex);
        model.setValue("y_asstact", null, currentIndex);
        model.setValue("y_asstacttype", null, currentIndex);
        model.setValue("y_amount", null, currentIndex);
        model.setValue("y_actamt", null, currentIndex);
        model.setValue("y_date", null, currentIndex);
        model.setValue("y_description", null, currentIndex);
        model.setValue("y_billentryid", null, currentIndex);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The source key is lower-cased before it is compared with "y_billno".
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        IDataModel model = this.getModel();
        if ("y_billno".equals(key)) {
            int rowIndex = model.getEntryCurrentRowIndex("preentry");
            String billType = (String) model.getValue("y_billtype", rowIndex);
            // A row needs a bill type first, because it picks both the filter builder and the form
            // shown in the picker. Without one, a tip is shown and nothing opens.
            if (StringUtils.isEmpty(billType)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9884\u6536\u4fe1\u606f\u7684\u5355\u636e\u7c7b\u578b\u3002", "FinArBillPreEntryPlugin_0", "fi-ar-formplugin", new Object[0]));
                return;
            }
            int entryRowCount = model.getEntryRowCount("preentry");
            // Unboxes "ispreentry", so the flag must hold a value when y_billno is clicked.
            boolean isEntryLevel = (Boolean) this.getModel().getValue("ispreentry");
            List<Long> selectedPks = new ArrayList<>(entryRowCount);
            String idField = "y_billid";
            String sqlField = "id";
            // entry-level selection excludes by entry id instead of bill id
            if (isEntryLevel) {
                idField = "y_billentryid";
                sqlField = "entry.id";
            }
            // collect already selected ids of the same bill type
            for (int i = 0; i < entryRowCount; i++) {
                if (billType.equals(model.getValue("y_billtype", i))) {
                    Long billId = (Long) model.getValue(idField, i);
                    // A zero id marks a row with no reference yet, and it is not excluded. For
                    // example, rows (cas_recbill id 5, ar_receivedbill id 7, cas_recbill id 0)
                    // with type cas_recbill give the exclusion list [5].
                    if (billId != 0) {
                        selectedPks.add(billId);
                    }
                }
            }
            // Any type other than cas_recbill is treated as a received bill.
            QFilter filter = "cas_recbill".equals(billType) ? getRecBillQueryFilter() : getReceivedBillQueryFilter();
            // A null filter means a precondition failed and a message was already shown. Then no
            // exclusion is added and the picker is not opened.
            if (filter != null && !ObjectUtils.isEmpty(selectedPks)) {
                filter.and(sqlField, "not in", selectedPks);
            }

            if (filter != null) {
                // The business-extension filter and the dimension filter are ANDed in last, so
                // they narrow the base filter and never widen it.
                QFilter extFilter = BizExtendHelper.getFilterbeforeShowRecOrPayBillF7(this.getView(), billType);
                if (extFilter != null) {
                    filter.and(extFilter);
                }
                QFilter dimFilter = buildPreEntryDimFilter(billType);
                if (dimFilter != null) {
                    filter.and(dimFilter);
                }
                // The negated entry-level flag is passed as the helper's last argument.
                ArApRecOrPayBillHelper.showRecOrPayBillF7(billType, this.getView(), this
                        .getPluginName(), filter, !isEntryLevel);
            }
        }
    }

    /**
     * Returns null when no receipt dimension is set, when the org is empty, or when the bill's
     * entries yield no dimension combination. Null means no extra restriction.
     */
    private QFilter buildPreEntryDimFilter(String billType) {
        DynamicObject finBill = this.getModel().getDataEntity();
        Long dimId = PayDimensionHelper.getPayDimensionId(finBill);
        if (dimId != null && dimId != 0L) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                return null;
            }
            // The ar_003 org parameter decides whether dimension values come from the plan entity
            // ("planentity") or the detail entity ("entry").
            int settleParam = ArApHelper.getArParam(org.getLong("id"), "ar_003");
            DynamicObjectCollection entries = this.getModel().getEntryEntity(
                PayDimensionHelper.isPlanSettle(settleParam) ? "planentity" : "entry");
            // The combinations are keyed and ordered by LinkedHashMap. Only their values are
            // passed on to build the filter for the given bill type.
            LinkedHashMap<String, Map<String, Object>> combos = PayDimensionHelper.extractMainDimCombosFromEntries("ar_finarbill", dimId, settleParam, true, entries);
            if (combos.isEmpty()) {
                return null;
            }
            return PayDimensionHelper.buildPreEntryDimFilter(billType, dimId, combos.values());
        }
        return null;
    }


    /**
     * Builds the filter for selectable receipt bills (cas_recbill).
     */
    private QFilter getRecBillQueryFilter() {
        // The header account is required. Without it, a message naming the account field's display
        // label is shown and null is returned, which stops click() from opening the picker.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String asstActType = this.getModel().getValue("asstacttype").toString();
        DynamicObject asstAct = (DynamicObject) this.getModel().getValue("asstact");
        if (asstAct == null) {
            ItemClassEdit asstactControl = this.getControl("asstact");
            this.getView().showMessage(ResManager.loadKDString("\u8bf7\u5148\u5f55\u5165%s\u3002",
                    "FinArBillPreEntryPlugin_1", "fi-ar-formplugin", new Object[] {asstactControl.getDisplayName()}));
            return null;
        }
        Long asstactMasterId = asstAct.getLong("masterid");
        // Turns the account's master id into all base-data ids that share it, so receipts whose
        // payer is any of those records match.
        List<Long> asstactIds = BaseDataHelper.getBaseDataIds(asstActType, asstactMasterId);
        BigDecimal unSettleAmount = (BigDecimal) this.getModel().getValue("unsettleamount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        QFilter filter = new QFilter("entry.e_settleorg", "=", org.getLong("id"));
        filter.and(new QFilter("payertype", "=", asstActType));
        filter.and(new QFilter("payer", "in", asstactIds));
        filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", true));
        filter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101"));
        // the unsettled amount direction must match the bill's
        if (unSettleAmount.compareTo(BigDecimal.ZERO) > 0) {
            filter.and(new QFilter("entry.e_unsettledamt", ">", BigDecimal.ZERO));
        } else if (unSettleAmount.compareTo(BigDecimal.ZERO) < 0) {
            filter.and(new QFilter("entry.e_unsettledamt", "<", BigDecimal.ZERO));
        } else {
            this.getView()
                    .showMessage(ResManager.loadKDString("\u672a\u7ed3\u7b97\u91d1\u989d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "FinArBillPreEntryPlugin_2",
                            "fi-ar-formplugin", new Object[0]));
            return null;
        }
        // Only receipts with billstatus "D" and the header's currency are offered. Both
        // conditions, like the settle-org and receiving-type ones, are ANDed into one filter.
        filter.and(new QFilter("billstatus", "=", "D"));
        filter.and(new QFilter("currency", "=", currency.getLong("id")));
        return filter;
    }

    /**
     * Builds the filter for selectable received bills (ar_receivedbill).
     */
    private QFilter getReceivedBillQueryFilter() {
        // Mirrors getRecBillQueryFilter with ar_receivedbill field names. Here the direction is
        // taken from the header "recamount" instead of "unsettleamount".
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String asstactType = (String) model.getValue("asstacttype");
        DynamicObject asstact = (DynamicObject) model.getValue("asstact");
        if (asstact == null) {
            ItemClassEdit asstactControl = this.getControl("asstact");
            this.getView().showMessage(ResManager.loadKDString("\u8bf7\u5148\u5f55\u5165%s\u3002",
                    "FinArBillPreEntryPlugin_1", "fi-ar-formplugin", new Object[] {asstactControl.getDisplayName()}));
            return null;
        }
        Long asstactMasterId = asstact.getLong("masterid");
        List<Long> asstactIds = BaseDataHelper.getBaseDataIds(asstactType, asstactMasterId);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        BigDecimal priceTaxTotal = (BigDecimal) model.getValue("recamount");
        QFilter filter = new QFilter("org", "=", org.getLong("id"));
        filter.and("asstacttype", "=", asstactType);
        filter.and("asstact", "in", asstactIds);
        filter.and("currency", "=", currency.getLong("id"));
        filter.and("rectype.ispartreceivable", "=", true);
        filter.and("rectype.biztype", "=", "101");
        // Bills are offered only when an entry still has a nonzero unsettled amount, whichever its
        // sign.
        filter.and("entry.e_unsettledamt", "<>", BigDecimal.ZERO);
        // the received amount direction must match the bill's
        if (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
            filter.and("recamount", ">", BigDecimal.ZERO);
        } else if (priceTaxTotal.compareTo(BigDecimal.ZERO) < 0) {
            filter.and("recamount", "<", BigDecimal.ZERO);
        } else {
            this.getView()
                    .showMessage(ResManager.loadKDString("\u672a\u7ed3\u7b97\u91d1\u989d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "FinArBillPreEntryPlugin_2",
                            "fi-ar-formplugin", new Object[0]));
            return null;
        }
        // Received bills must have billstatus "C", a different status code from the receipt path.
        filter.and("billstatus", "=", "C");
        return filter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the "recOrPayBill" callback is handled. Any other action id only reaches the
        // superclass.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("recOrPayBill".equals(actionId)) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;

            QFilter dimFilter = null;
            // The dimension filter is built only when rows were returned, using the bill type of
            // the grid's current row, which is the row whose y_billno opened the picker.
            if (!ObjectUtils.isEmpty(collection)) {
                String billType = (String) this.getModel().getValue("y_billtype", this.getModel().getEntryCurrentRowIndex("preentry"));
                dimFilter = buildPreEntryDimFilter(billType);
            }
            // The helper writes the chosen references into preentry. loadPreEntryInfo then fills
            // their display fields before the settle amounts are spread.
            ArApRecOrPayBillHelper.closeRecOrPayBillF7(this.getModel(), "preentry", returnData, dimFilter);
            loadPreEntryInfo();
            // distribute the remaining amount over rows without a settle amount
            BigDecimal priceTaxTotal = (BigDecimal) this.getModel().getValue("recamount");
            BigDecimal premiumAmt = (BigDecimal) this.getModel().getValue("premiumamt");
            // The budget is recamount minus premiumamt. It is reduced as the loop walks the rows
            // in order.
            priceTaxTotal = priceTaxTotal.subtract(premiumAmt);
            int count = this.getModel().getEntryRowCount("preentry");
            // For example, with recamount 1000, premiumamt 0 and rows (settle 300), (settle 0,
            // unsettled 500), (settle 0, unsettled 400): row 0 leaves 700, row 1 gets 500 and
            // leaves 200, row 2 gets 200 because 200 is smaller than 400, leaving 0.
            for (int i = 0; i < count; i++) {
                BigDecimal settleAmt = (BigDecimal) this.getModel()
                        .getValue("y_settleamt", i);
                priceTaxTotal = priceTaxTotal.subtract(settleAmt);
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal unsettleAmt = (BigDecimal) this.getModel()
                            .getValue("y_unsettleamt", i);
                    // Magnitudes are compared with abs() so negative amounts follow the same rule.
                    // The row gets its own unsettled amount if the budget covers it, otherwise the
                    // whole remaining budget.
                    unsettleAmt = priceTaxTotal.abs().compareTo(unsettleAmt.abs()) >= 0 ? unsettleAmt : priceTaxTotal;
                    this.getModel().setValue("y_settleamt", unsettleAmt, i);
                    priceTaxTotal = priceTaxTotal.subtract(unsettleAmt);
                }
            }
        }

    }


    /**
     * Refreshes the pre-entry rows with the current data of the referenced bills.
     */
    private void loadPreEntryInfo() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Dereferences the header org, so an org must be set before rows can be refreshed.
        long orgId = org.getLong("id");
        int entryRowCount = model.getEntryRowCount("preentry");
        Set<Long> recBillIds = new HashSet<>(entryRowCount);
        Set<Long> receivedBillIds = new HashSet<>(entryRowCount);
        Map<Long, Integer> indexMap = new HashMap<>(entryRowCount);
        boolean isEntryLevel = (Boolean) this.getModel().getValue("ispreentry");
        String billIdType = "y_billid";
        if (isEntryLevel) {
            billIdType = "y_billentryid";
        }
        for (int i = 0; i < entryRowCount; i++) {
            // The id is read through toString and Long.valueOf, which turns any numeric field type
            // into a Long key.
            String billIdStr = model.getValue(billIdType, i).toString();
            Long billId = Long.valueOf(billIdStr);
            String billType = (String) model.getValue("y_billtype", i);
            if ("cas_recbill".equals(billType)) {
                recBillIds.add(billId);
            } else {
                receivedBillIds.add(billId);
            }
            // Bill and entry ids share one map, so a later row with the same id overwrites an
            // earlier row's index, and only that later row is refreshed.
            indexMap.put(billId, i);
        }
        // Returns early without querying when the grid has no rows.
        if (recBillIds.isEmpty() && receivedBillIds.isEmpty()) {
            return;
        }
        QFilter recBillIdFilter;
        QFilter receivedBillIdFilter;
        // In entry mode the query matches exact entry ids. In bill mode it matches bill ids, and
        // for receipts it also keeps only entries that fit the current settle org and the
        // receivable-type conditions used when picking.
        if (isEntryLevel) {
            recBillIdFilter = new QFilter("entry.id", "in", recBillIds);
            receivedBillIdFilter = new QFilter("entry.id", "in", receivedBillIds);
        } else {
            recBillIdFilter = new QFilter("id", "in", recBillIds);
            receivedBillIdFilter = new QFilter("id", "in", receivedBillIds);
            recBillIdFilter.and(new QFilter("entry.e_settleorg", "=", orgId));
            recBillIdFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", true));
            recBillIdFilter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101"));
        }
        // Results are ordered by "id", so all entry rows of one bill are next to each other, which
        // the merge in setPreEntryInfo needs.
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", String.join(",", getRecBillSelector()), new QFilter[] {recBillIdFilter}, "id");
        DynamicObjectCollection receivedBills = QueryServiceHelper.query("ar_receivedbill", String.join(",", getReceivedBillSelector()), new QFilter[] {receivedBillIdFilter}, "id");

        setPreEntryInfo(recBills, model, "cas_recbill", indexMap);
        setPreEntryInfo(receivedBills, model, "ar_receivedbill", indexMap);
    }

    /**
     * The aliases give receipts and received bills the same column names (asstacttype,
     * description, y_amount, y_actamt, y_unsettleamt), so setPreEntryInfo reads both the same way.
     */
    private List<String> getRecBillSelector() {
        List<String> selector = new ArrayList<>(13);
        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("currency");
        selector.add("exchangerate");
        selector.add("payertype asstacttype");
        selector.add("payername");
        selector.add("entry.id");
        selector.add("entry.e_settleorg");
        selector.add("entry.e_receivableamt y_amount");
        selector.add("entry.e_actamt y_actamt");
        selector.add("bizdate");
        selector.add("txt_description description");
        selector.add("entry.e_unsettledamt y_unsettleamt");
        selector.add("entry.e_receivingtype");
        return selector;
    }

    private List<String> getReceivedBillSelector() {
        // Both y_amount and y_actamt come from entry.e_amount for received bills, so on these rows
        // the actual amount always equals the amount.
        List<String> selector = new ArrayList<>(11);
        selector.add("id");
        selector.add("billno");
        selector.add("currency");
        selector.add("exchangerate");
        selector.add("asstacttype");
        selector.add("payername");
        selector.add("org");
        selector.add("entry.id");
        selector.add("entry.e_amount y_amount");
        selector.add("entry.e_amount y_actamt");
        selector.add("bizdate");
        selector.add("description");
        selector.add("entry.e_unsettledamt y_unsettleamt");
        return selector;
    }

    /**
     * @param bills     queried bill rows
     * @param model     data model
     * @param billType  bill type of the rows
     * @param indexMaps pre-entry row index by bill id or entry id
     */
    private void setPreEntryInfo(DynamicObjectCollection bills, IDataModel model, String billType, Map<Long, Integer> indexMaps) {
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        boolean isEntryLevel = (Boolean) this.getModel().getValue("ispreentry");
        // In bill mode the query returns one row per bill entry, so the entries of one bill are
        // collapsed into a single row that carries the summed amounts.
        if (!isEntryLevel) {
            DynamicObject tempObj = null;
            // Walking backwards makes the last row of each run of equal ids the survivor. Removing
            // index i does not shift rows that are still to be visited. For example, [A 100, A 50,
            // B 30] becomes [A 150, B 30].
            for (int i = bills.size() - 1; i >= 0; i--) {
                DynamicObject obj = bills.get(i);
                if (tempObj != null && tempObj.getLong("id") == obj.getLong("id")) {
                    // sum the amounts of entries of the same bill
                    tempObj.set("y_amount", tempObj.getBigDecimal("y_amount").add(obj.getBigDecimal("y_amount")));
                    tempObj.set("y_actamt", tempObj.getBigDecimal("y_actamt").add(obj.getBigDecimal("y_actamt")));
                    tempObj.set("y_unsettleamt", tempObj.getBigDecimal("y_unsettleamt").add(obj.getBigDecimal("y_unsettleamt")));
                    bills.remove(i);
                } else {
                    tempObj = obj;
                }
            }
        }
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            long entryId = bill.getLong("entry.id");
            String billNo = bill.getString("billno");
            long currencyId = bill.getLong("currency");
            BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
            String payerType = bill.getString("asstacttype");
            String payerName = bill.getString("payername");
            Date bizDate = bill.getDate("bizdate");
            String description = bill.getString("description");
            BigDecimal payableAmt = bill.getBigDecimal("y_amount");
            BigDecimal actAmt = bill.getBigDecimal("y_actamt");
            BigDecimal unsettleAmt = bill.getBigDecimal("y_unsettleamt");
            // Entry mode looks up the row by entry id and bill mode by bill id, matching the keys
            // put into the map by loadPreEntryInfo.
            int currentIndex = isEntryLevel ? indexMaps.get(entryId) : indexMaps.get(id);
            model.setValue("y_billno", billNo, currentIndex);
            model.setValue("y_currency", currencyId, currentIndex);
            model.setValue("y_exchangerate", exchangeRate, currentIndex);
            model.setValue("y_asstacttype", payerType, currentIndex);
            model.setValue("y_asstact", payerName, currentIndex);
            model.setValue("y_amount", payableAmt, currentIndex);
            model.setValue("y_actamt", actAmt, currentIndex);
            model.setValue("y_unsettleamt", unsettleAmt, currentIndex);
            model.setValue("y_date", bizDate, currentIndex);
            model.setValue("y_description", description, currentIndex);
        }
    }

    /**
     * A copied bill starts with one empty pre-entry row, so references to receipts and their
     * settle amounts are not carried into the copy.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().deleteEntryData("preentry");
        this.getModel().appendEntryRow("preentry", 0, 1);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int i = e.getRowIndex();
        // A row index of -1 comes from a header field and is ignored. Only y_settleamt with a
        // non-null value is checked.
        if (i == -1) {
            return;
        }
        if ("y_settleamt".equals(key)) {
            if (value == null) {
                return;
            }
            // The posted value is parsed from its string form into a BigDecimal before checking.
            verifySettleAmt(this.getModel(), e, i, new BigDecimal(value.toString()));
        }
    }

    private void verifySettleAmt(IDataModel model, BeforeFieldPostBackEvent
            e, int i, BigDecimal value) {
        BigDecimal amount = (BigDecimal) model.getValue("y_actamt", i);
        // the settle amount must keep the sign of the actual amount
        if (amount.multiply(value).compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(ResManager.loadKDString("\u8f93\u5165\u7684\u672c\u6b21\u7ed3\u7b97\u91d1\u989d\u65b9\u5411\u4e0d\u80fd\u6539\u53d8\u3002",
                    "FinArBillPreEntryPlugin_3", "fi-ar-formplugin", new Object[0]));
            // The postback is cancelled first. If the header org is empty, no reset follows and
            // the method just returns.
            e.setCancel(true);
            long billId = (long) model.getValue("y_billid", i);
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (ObjectUtils.isEmpty(org)) {
                return;
            }
            long orgId = org.getLong("id");
            String billType = (String) model.getValue("y_billtype", i);
            BigDecimal unSettleAmtSum = BigDecimal.ZERO;
            String selectors = "cas_recbill".equals(billType) ? "entry.e_unsettledamt,entry.e_settleorg" : "entry.e_unsettledamt";
            // The bill is loaded by y_billid and y_billtype in both modes. In entry mode the row
            // stands for one entry, so only that entry's unsettled amount counts.
            boolean isEntryLevel = (Boolean) model.getValue("ispreentry");
            long entryId = isEntryLevel ? (long) model.getValue("y_billentryid", i) : 0L;
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billType, selectors, new QFilter[] {new QFilter("id", "=", billId)});
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // receipt bill entries only count for the current settle org
                if ("cas_recbill".equals(billType) && orgId != row.getLong("e_settleorg.id")) {
                    continue;
                }
                if (isEntryLevel && entryId != row.getLong("id")) {
                    continue;
                }
                unSettleAmtSum = unSettleAmtSum.add(row.getBigDecimal("e_unsettledamt"));
            }
            // reset the settle amount to the bill's, or in entry mode the entry's, unsettled amount
            model.setValue("y_settleamt", unSettleAmtSum, i);
            // The cell is refreshed explicitly so the grid shows the reset value after the
            // cancelled postback.
            this.getView().updateView("y_settleamt", i);
        }
    }

    /**
     * Opens the referenced bill read-only in a modal form. An empty y_billid does nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        Long billId = (Long) this.getModel().getValue("y_billid", rowIndex);
        String billType = (String) this.getModel().getValue("y_billtype", rowIndex);
        if (EmptyUtils.isNotEmpty(billId)) {
            // Existence is checked first, so a bill deleted after it was picked shows a tip
            // instead of an empty form.
            boolean isExists = QueryServiceHelper.exists(billType, billId);
            if (!isExists) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5bf9\u5e94\u9884\u6536\u6b3e\u5355\u5df2\u4e0d\u5b58\u5728\u3002",
                        "FinArBillPreEntryPlugin_4", "fi-ar-formplugin", new Object[0]));
                return;
            }
            BillShowParameter formshowParameter = new BillShowParameter();
            formshowParameter.setFormId(billType);
            formshowParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
            formshowParameter.setPkId(billId);
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(formshowParameter);
        }
    }

}
