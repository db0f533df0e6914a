/*
 * Job 6: the revenue confirmation bill form (RevCfmBillEdit) driven as the host drives it, on orgs,
 * init, currencies and bills saved to the store.
 */
package kd.fi.ar.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RevCfmBillEditSmokeTest {

    private DynamicObject cny;

    private DynamicObject org;

    private DynamicObject standard;

    @BeforeEach
    void saveBaseData() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(7L);
        cny = save("bd_currency", "amtprecision", 2);
        org = save("bos_org", "name", "North", "fisbankroll", true, "fissale", true);
        standard = save("bos_billtype", "number", "ar_revcfmbill_standard_BT_S");
    }

    private void permitAndInit(Date currentDate) {
        save("perm_userorg", "user", 7L, "org", org, "appid", "ar", "entity", "ar_revcfmbill", "permitem", "47156aff000000ac");
        save("ar_init", "org", org, "standardcurrency", cny, "startdate", day(-30), "currentdate", currentDate);
    }

    @Test
    void newBillDefaultsAndTheErrorsWithoutOrgOrInit() {
        BillView view = open();
        view.openNew();
        assertEquals(Collections.singletonList("没有有权限的结算组织。"), view.getErrorNotifications());
        assertFalse(view.isVisible("bar_save"));

        save("perm_userorg", "user", 7L, "org", org, "appid", "ar", "entity", "ar_revcfmbill", "permitem", "47156aff000000ac");
        view = open();
        view.openNew();
        assertEquals(Collections.singletonList("请维护North组织的初始化设置。"), view.getErrorNotifications());
        assertFalse(view.isVisible("getinventorycost"));

        save("ar_init", "org", org, "standardcurrency", cny, "startdate", day(-30), "currentdate", day(3));
        view = open();
        view.openNew();
        FormDataModel model = view.getModel();
        assertTrue(view.getErrorNotifications().isEmpty());
        assertEquals(org.getPkValue(), ((DynamicObject) model.getValue("org")).getPkValue());
        assertEquals(org.getPkValue(), ((DynamicObject) model.getValue("salesorg")).getPkValue());
        assertEquals("MANUAL", model.getValue("billsrctype"));
        assertEquals(cny.getPkValue(), ((DynamicObject) model.getValue("basecurrency")).getPkValue());
        assertEquals(day(3), model.getValue("bizdate"));
        assertEquals(day(3), model.getValue("bookdate"));
        assertDecimal("100", model.getValue("confirmrate"));
        assertDecimal("1", model.getValue("e_confirmqty", 0));
        assertEquals(3, ((ComboEdit) view.getControl("confirmway")).getComboItems().size());
        assertEquals("结算客户", view.getControl("asstact").getCaption().getLocaleValue());
    }

    @Test
    void rowEditsMoveTheHeaderTotalsAndRowsAreAddedCopiedAndDeleted() {
        BillView view = openNew();
        FormDataModel model = view.getModel();
        view.postValue("e_unitprice", new BigDecimal("10"), 0);
        view.postValue("e_taxrate", new BigDecimal("13"), 0);
        view.postValue("e_quantity", new BigDecimal("3"), 0);
        assertDecimal("30", model.getValue("amount"));
        assertDecimal("3.9", model.getValue("tax"));
        assertDecimal("33.9", model.getValue("pricetaxtotal"));
        assertDecimal("30", model.getValue("confirmamt"));

        // a copied row adds its whole values; an edit after it moves the header by the difference only
        ((EntryGrid) view.getControl("entry")).selectRows(0);
        view.invokeOperation("copyentryrow");
        assertDecimal("60", model.getValue("amount"));
        view.postValue("e_quantity", new BigDecimal("4"), 1);
        assertDecimal("70", model.getValue("amount"));

        // an added row takes the counterparty's invoice customer
        DynamicObject invoiceCustomer = save("bd_customer", "name", "Invoice");
        DynamicObject customer = save("bd_customer", "invoicecustomerid", invoiceCustomer.getPkValue());
        view.postValue("asstact", customer.getPkValue());
        assertEquals(invoiceCustomer.getPkValue(), ((DynamicObject) model.getValue("e_invoicecustomerid", 1)).getPkValue());
        model.createNewEntryRow("entry");
        assertEquals(invoiceCustomer.getPkValue(), ((DynamicObject) model.getValue("e_invoicecustomerid", 2)).getPkValue());

        // header 300/150, a row 100/50 deleted: 200/100 at rate 50.00
        model.deleteEntryRows("entry", 2);
        view.postValue("e_quantity", new BigDecimal("20"), 0);
        view.postValue("e_quantity", new BigDecimal("10"), 1);
        view.postValue("confirmrate", new BigDecimal("50"));
        assertDecimal("300", model.getValue("amount"));
        assertDecimal("150", model.getValue("confirmamt"));
        model.deleteEntryRows("entry", 1);
        assertDecimal("200", model.getValue("amount"));
        assertDecimal("100", model.getValue("confirmamt"));
        assertDecimal("100", model.getValue("unverifyamt"));
        assertEquals(new BigDecimal("50.00"), model.getValue("confirmrate"));

        // newentry: the new row takes the header rate, its confirm quantity is quantity x rate / 100
        view.postValue("confirmrate", new BigDecimal("25"));
        view.invokeOperation("newentry");
        assertDecimal("25", model.getValue("e_confirmrate", 1));
        assertDecimal("0.25", model.getValue("e_confirmqty", 1));
    }

    @Test
    void confirmByAmountAndByQuantity() {
        BillView view = openNew();
        FormDataModel model = view.getModel();
        view.postValue("payproperty", save("ar_paymenttype", "isbasedonamt", true).getPkValue());
        assertEquals(Arrays.asList("RATE", "AMOUNT"), comboValues(view));
        view.postValue("confirmway", "AMOUNT");
        assertFalse(view.isEnable("confirmrate"));
        view.postValue("e_unitprice", new BigDecimal("200"), 0);
        view.postValue("e_confirmamt", new BigDecimal("50"), 0);
        assertEquals(new BigDecimal("25.00"), model.getValue("e_confirmrate", 0));
        assertDecimal("50", model.getValue("confirmamt"));
        assertEquals(new BigDecimal("25.00"), model.getValue("confirmrate"));
        // amount-based: a quantity other than 1 or -1 is refused
        view.postValue("e_quantity", new BigDecimal("2"), 0);
        assertDecimal("1", model.getValue("e_quantity", 0));
        assertEquals("金额基准业务，数量应为1或-1。", last(view.getTipNotifications()));

        view.postValue("payproperty", save("ar_paymenttype", "isbasedonamt", false).getPkValue());
        assertEquals("RATE", model.getValue("confirmway"));
        view.postValue("confirmway", "QUANTITY");
        view.postValue("e_quantity", new BigDecimal("10"), 0);
        view.postValue("e_unitprice", new BigDecimal("10"), 0);
        view.postValue("e_confirmqty", new BigDecimal("4"), 0);
        assertEquals(new BigDecimal("40.00"), model.getValue("e_confirmrate", 0));
        assertDecimal("40", model.getValue("e_confirmamt", 0));
        assertEquals(new BigDecimal("40.00"), model.getValue("confirmrate"));
    }

    @Test
    void fxEditSetsTheRowFromItsAmounts() {
        BillView view = openNew();
        FormDataModel model = view.getModel();
        view.postValue("isfx", true);
        assertTrue(view.isEnable("e_amount", 0));
        assertFalse(view.isEnable("e_quantity", 0));
        assertFalse(view.isEnable("isincludetax"));
        view.postValue("e_tax", new BigDecimal("13"), 0);
        view.postValue("e_amount", new BigDecimal("100"), 0);
        assertDecimal("113", model.getValue("e_pricetaxtotal", 0));
        assertDecimal("100", model.getValue("e_confirmamt", 0));
        assertDecimal("100", model.getValue("e_unrecamt", 0));
        view.postValue("isfxpricetaxtotal", true);
        assertFalse((Boolean) model.getValue("isfx"));
        assertTrue(view.isEnable("e_pricetaxtotal", 0));
    }

    @Test
    void refusedInputsKeepTheOldValueAndPastedRowsAreChecked() {
        BillView view = openNew();
        FormDataModel model = view.getModel();
        view.postValue("confirmrate", new BigDecimal("120"));
        assertDecimal("100", model.getValue("confirmrate"));
        assertEquals("表头的收入确认比例(%)必须大于等于-100并且小于等于100。", last(view.getErrorNotifications()));
        view.postValue("confirmway", "QUANTITY");
        assertEquals("RATE", model.getValue("confirmway"));
        assertEquals("请先录入款项性质。", last(view.getTipNotifications()));
        view.postValue("e_confirmqty", new BigDecimal("-1"), 0);
        assertDecimal("1", model.getValue("e_confirmqty", 0));
        view.postValue("e_discountmode", "PERCENT", 0);
        view.postValue("e_discountrate", new BigDecimal("101"), 0);
        assertDecimal("0", model.getValue("e_discountrate", 0));
        assertEquals("请录入不超过100的数字。", last(view.getErrorNotifications()));

        view.postValue("e_unitprice", new BigDecimal("100"), 0);
        Map<String, List<Tuple<Integer, Object>>> pasted = new HashMap<>();
        pasted.put("e_confirmamt", new ArrayList<>(Collections.singletonList(new Tuple<Integer, Object>(0, "120"))));
        ((EntryGrid) view.getControl("entry")).pasteValues(pasted);
        assertTrue(pasted.get("e_confirmamt").isEmpty());
        assertEquals("明细行的确认金额须与金额方向一致且不能超过金额。", last(view.getTipNotifications()));
    }

    @Test
    void exchangeRateAndCurrencyChanges() {
        BillView view = openNew();
        FormDataModel model = view.getModel();
        view.postValue("e_unitprice", new BigDecimal("10.555"), 0);
        view.postValue("exchangerate", new BigDecimal("7"));
        assertDecimal("73.85", model.getValue("localamt"));
        assertDecimal("73.85", model.getValue("e_confirmlocamt", 0));
        view.postValue("exchangerate", null);
        assertEquals("请补充该结算币的“汇率”。", last(view.getErrorNotifications()));

        view.postValue("currency", save("bd_currency", "amtprecision", 3).getPkValue());
        assertDecimal("10.555", model.getValue("confirmamt"));
        view.postValue("currency", null);
        assertEquals(3, ((DynamicObject) model.getValue("currency")).getInt("amtprecision"));
    }

    @Test
    void businessTypeSwitchAnsweredYesAndCancel() {
        BillView view = openNew();
        FormDataModel model = view.getModel();
        DynamicObject oldType = save("bd_biztype", "domain", "1");
        view.postValue("biztype", oldType.getPkValue());
        view.answerConfirm(MessageBoxResult.Yes);
        view.postValue("asstacttype", "bd_supplier");
        view.postValue("asstact", save("bd_supplier", "enablevmi", false).getPkValue());
        view.postValue("e_unitprice", new BigDecimal("10"), 0);

        view.postValue("biztype", save("bd_biztype", "domain", "6").getPkValue());
        assertEquals(1, view.getConfirms().stream().filter(c -> !c.isAnswered()).count());
        assertEquals("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？", last(view.getConfirms()).getMessage());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(oldType.getPkValue(), ((DynamicObject) model.getValue("biztype")).getPkValue());
        assertDecimal("10", model.getValue("amount"));

        view.postValue("biztype", save("bd_biztype", "domain", "6").getPkValue());
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(model.getValue("asstact"));
        assertEquals(1, model.getEntryRowCount("entry"));
        assertDecimal("0", model.getValue("e_unitprice", 0));
        assertDecimal("0", model.getValue("amount"));
    }

    @Test
    void saveAuditWriteOffAndTheOperationCheck() {
        DynamicObject source = save("ar_finarbill", "bizdate", day(5));
        BillView view = openNew();
        FormDataModel model = view.getModel();
        model.setValue("sourcebilltype", "ar_finarbill");
        model.setValue("e_srcbillid", source.getPkValue(), 0);
        view.postValue("isfx", true);
        view.invokeOperation("save");
        Object pk = model.getDataEntity().getPkValue();
        assertEquals(day(5), BusinessDataServiceHelper.loadSingleFromCache(pk, "ar_revcfmbill").getDate("bookdate"));
        assertFalse((Boolean) model.getValue("isfx"));
        assertFalse(model.getDataChanged());

        view.clickItem("tblwriteoff");
        assertEquals("单据未审核，不能冲销。", last(view.getErrorNotifications()).replace("null", ""));
        view.invokeOperation("audit");
        assertEquals("C", BusinessDataServiceHelper.loadSingleFromCache(pk, "ar_revcfmbill").getString("billstatus"));
        assertTrue(view.isEnable("bar_unaudit"));
        assertFalse(view.isVisible("bar_submit"));
        // an audited bill does not recalculate
        view.postValue("e_unitprice", new BigDecimal("10"), 0);
        assertDecimal("0", model.getValue("amount"));

        // write-off passes the check; it is a non-standard operation, so it is confirmed first and logged
        save("arap_opcheck", "checkcode", "SZJK-PRE-0057", "entity", "ar_revcfmbill", "operation", "writeoff");
        view.clickItem("tblwriteoff");
        assertEquals("opcheck", last(view.getConfirms()).getCallBackId());
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(QueryServiceHelper.exists("arap_oplog", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("opkey", "=", "writeoff")}));
        assertNull(view.getPageCache().get("ignoreCheck"));
    }

    @Test
    void inventoryCostIsAskedAboutOnlyWithoutACostRecord() {
        save("arap_stdconfig", "key", "inventoryCostWeakCheck", "value", "true");
        BillView view = openNew();
        view.getModel().setValue("verifystatus", "verified");
        view.invokeOperation("save");
        view.invokeOperation("getinventorycost");
        assertEquals(1, view.getShownForms().size());
        FormShowParameter confirm = view.getShownForms().get(0);
        assertEquals("getinventorycost", confirm.getCloseCallBack().getActionId());
        // agreeing reruns the operation without the check
        view.closeShownForm(confirm, Boolean.TRUE);
        assertTrue(view.getShownForms().isEmpty());

        save("cal_costrecord", "bizbillid", view.getModel().getDataEntity().getPkValue());
        view.invokeOperation("getinventorycost");
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void coreBillF7AndF7Filters() {
        BillView view = openNew();
        FormDataModel model = view.getModel();
        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType("sm_salorder"));
        order.getDynamicObjectCollection("billentry").addNew();
        order.getDynamicObjectCollection("billentry").addNew();
        SaveServiceHelper.save(new DynamicObject[] {order});
        view.postValue("e_corebilltype", "sm_salorder", 0);
        view.click("E_COREBILLNO");
        FormShowParameter f7 = view.getShownForms().get(0);
        assertEquals("sm_salorder", f7.getFormId());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(order.getPkValue(), "SO-1",
            order.getDynamicObjectCollection("billentry").get(1).getPkValue()));
        view.closeShownForm(f7, picked);
        assertEquals("SO-1", model.getValue("e_corebillno", 0));
        assertEquals(2, model.getValue("e_corebillentryseq", 0));

        ListShowParameter materials = ((BasedataEdit) view.getControl("e_material")).showF7("bd_material");
        assertEquals("materialtype in [1, 2, 3, 4, 5, 6, 7, 8]", materials.getListFilterParameter().getQFilters().get(0).toString());
        ListShowParameter customers = ((ItemClassEdit) view.getControl("asstact")).showF7("bd_customer");
        assertEquals("bizfunction ilike %2%", customers.getListFilterParameter().getFilter().toString());
    }

    @Test
    void importedRowsGetTheConfirmDefaults() {
        BillView view = openNew();
        Map<String, Object> row = new HashMap<>();
        row.put("e_quantity", new BigDecimal("4"));
        Map<String, Object> bill = new HashMap<>();
        bill.put("confirmrate", new BigDecimal("25"));
        bill.put("entry", Collections.singletonList(row));
        view.importData(bill);
        assertDecimal("25", view.getModel().getValue("e_confirmrate", 0));
        assertDecimal("1", view.getModel().getValue("e_confirmqty", 0));
        assertDecimal("1", view.getModel().getValue("e_unrecqty", 0));

        bill.put("confirmrate", new BigDecimal("150"));
        view.importData(bill);
        assertEquals("表头的收入确认比例(%)必须大于等于-100并且小于等于100。", last(view.getErrorNotifications()));
    }

    private BillView open() {
        BillView view = new BillView("ar_revcfmbill", new RevCfmBillEdit());
        view.addControl(new ComboEdit("confirmway"));
        ItemClassEdit asstact = new ItemClassEdit("asstact");
        asstact.getProperty().setDisplayName(new LocaleString("往来户"));
        view.addControl(asstact);
        return view;
    }

    private BillView openNew() {
        permitAndInit(day(0));
        BillView view = open();
        view.openNew();
        view.getModel().setValue("billtype", standard.getPkValue());
        return view;
    }

    private static List<String> comboValues(BillView view) {
        List<String> values = new ArrayList<>();
        ((ComboEdit) view.getControl("confirmway")).getComboItems().forEach(item -> values.add(item.getValue()));
        return values;
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    private static Date day(int offset) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, offset);
        return day.getTime();
    }

    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }
}
