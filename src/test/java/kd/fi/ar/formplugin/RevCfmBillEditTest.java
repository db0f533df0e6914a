/*
 * The revenue confirmation bill form (RevCfmBillEdit) driven as the host drives it, on org,
 * init, currency and bill data saved to the store: new-bill defaults, row and header amounts, the
 * three confirm ways, fx editing, refused inputs, pasted rows, row add/copy/delete, exchange rate
 * and currency, business type switch, operations, write-off, core bill F7, F7 filters and import.
 */
package kd.fi.ar.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.servicehelper.DataStore.save;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RevCfmBillEditTest {

    /**
     * User 7 gets org permission in the setup; user 8 has none until a test grants it.
     */
    private static final long USER = 7L;

    private DynamicObject org;

    private DynamicObject cny;

    private DynamicObject rateTable;

    private DynamicObject standardType;

    private Date startDate;

    private Date currentDate;

    private BillView view;

    private FormDataModel model;

    @BeforeEach
    void saveOrgInitAndCurrency() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(USER);
        // CNY has amount precision 2; JPY is saved later with precision 0 to show rounding.
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        rateTable = save("bd_exratetable", "number", "ERT-01");
        org = save("bos_org", "name", "North", "fisbankroll", true, "fissale", true);
        standardType = save("bos_billtype", "number", "ar_revcfmbill_standard_BT_S");
        // The start date is 30 days back and the current date 10 days ahead, so a new bill's
        // today-dated bizdate lies before the current date.
        startDate = day(-30);
        currentDate = day(10);
        // This permission row for the ar app and this bill entity makes org the user's permitted
        // settle org.
        save("perm_userorg", "user", USER, "org", org, "appid", "ar", "entity", "ar_revcfmbill", "permitem", "47156aff000000ac");
        // The init supplies the new bill's currency, base currency and rate table.
        save("ar_init", "org", org, "startdate", startDate, "currentdate", currentDate, "standardcurrency", cny,
            "exratetable", rateTable);
    }

    @Test
    void newBillTakesDefaultsFromOrgAndInit() {
        open();
        assertEquals(org.getPkValue(), pk("org"));
        assertEquals(org.getPkValue(), pk("recorg"));
        assertEquals(org.getPkValue(), pk("salesorg"));
        assertEquals("MANUAL", model.getValue("billsrctype"));
        assertEquals(cny.getPkValue(), pk("currency"));
        assertEquals(cny.getPkValue(), pk("basecurrency"));
        assertEquals(rateTable.getPkValue(), pk("exratetable"));
        // The confirm rate starts at 100 on both header and row, and the first row's quantity and
        // unrecognised quantity start at 1.
        assertNumber("100", model.getValue("confirmrate"));
        assertNumber("100", model.getValue("e_confirmrate", 0));
        assertNumber("1", model.getValue("e_confirmqty", 0));
        assertNumber("1", model.getValue("e_unrecqty", 0));
        // the bizdate is raised to the init's current date, the book date follows it
        assertEquals(currentDate, model.getValue("bizdate"));
        assertEquals(currentDate, model.getValue("bookdate"));
        // bizdate may not go below the init's current date, and bookdate not below its start date.
        assertEquals(currentDate, ((DateEdit) view.getControl("bizdate")).getMinDate());
        assertEquals(startDate, ((DateEdit) view.getControl("bookdate")).getMinDate());
        // All three confirm ways are offered while no payment property narrows them.
        assertEquals(Arrays.asList("RATE", "AMOUNT", "QUANTITY"), comboValues());
        assertTrue(view.isVisible("bar_save"));
        assertTrue(view.getErrorNotifications().isEmpty());
    }

    @Test
    void newBillWithoutOrgOrInitIsAnError() {
        // User 8 has no permission rows, so the bill gets no org and save is hidden.
        RequestContext.get().setCurrUserId(8L);
        open();
        assertEquals(Collections.singletonList("没有有权限的结算组织。"), view.getErrorNotifications());
        assertNull(model.getValue("org"));
        assertFalse(view.isVisible("bar_save"));

        // South is permitted but has no ar_init. That gives the init error naming the org, hides
        // save and inventory cost, and leaves the currency empty.
        DynamicObject south = save("bos_org", "name", "South");
        save("perm_userorg", "user", 8L, "org", south, "appid", "ar", "entity", "ar_revcfmbill", "permitem", "47156aff000000ac");
        open();
        assertEquals(Collections.singletonList("请维护South组织的初始化设置。"), view.getErrorNotifications());
        assertFalse(view.isVisible("getinventorycost"));
        assertFalse(view.isVisible("bar_save"));
        assertNull(model.getValue("currency"));
    }

    @Test
    void rowEditMovesHeaderTotals() {
        open();
        // Tax rate 13 on 2 × 50 = 100 gives tax 13 and a price-tax total of 113. The header sums
        // equal the single row, and the confirm amount is 100% of the amount.
        view.postValue("e_taxrate", new BigDecimal("13"), 0);
        price(0, "2", "50");
        assertNumber("100", model.getValue("e_amount", 0));
        assertNumber("113", model.getValue("e_pricetaxtotal", 0));
        assertNumber("100", model.getValue("amount"));
        assertNumber("13", model.getValue("tax"));
        assertNumber("113", model.getValue("pricetaxtotal"));
        assertNumber("100", model.getValue("confirmamt"));

        // The amount is 2 × 60 = 120 and the tax 120 × 13% = 15.6, for a total of 135.6. The
        // unverified amount follows the amount.
        view.postValue("e_unitprice", new BigDecimal("60"), 0);
        assertNumber("120", model.getValue("amount"));
        assertNumber("15.6", model.getValue("tax"));
        assertNumber("135.6", model.getValue("pricetaxtotal"));
        assertNumber("120", model.getValue("unverifyamt"));
    }

    @Test
    void materialUnitAndDiscountChanges() {
        DynamicObject pcs = save("bd_measureunit", "number", "pcs", "precision", 2);
        DynamicObject box = save("bd_measureunit", "number", "box", "precision", 2);
        DynamicObject material = save("bd_material", "number", "M1", "baseunit", pcs);
        // For this material one box converts to 12 pcs.
        save("bd_measureunitconv", "material", material, "measureunit", box, "baseunit", pcs, "convrate", new BigDecimal("12"));
        open();
        // setValue runs no change handler, so the track number stays until the material change
        // below clears it.
        model.setValue("tracknumber", save("bd_tracknumber", "number", "T1").getPkValue(), 0);
        view.postValue("e_material", material.getPkValue(), 0);
        assertNull(model.getValue("tracknumber", 0));
        assertEquals(pcs.getPkValue(), ((DynamicObject) model.getValue("e_measureunit", 0)).getPkValue());
        price(0, "2", "50");
        view.postValue("e_measureunit", box.getPkValue(), 0);
        // Switching to box gives coefficient 12 and a base quantity of 2 × 12 = 24.
        assertNumber("12", model.getValue("e_unitcoefficient", 0));
        assertNumber("24", model.getValue("e_baseunitqty", 0));

        view.postValue("e_discountmode", "PERCENT", 0);
        // A percent discount of 10 on 100 gives an amount of 90.
        view.postValue("e_discountrate", new BigDecimal("10"), 0);
        assertNumber("90", model.getValue("amount"));
        // A rate above 100 is refused with an error, and the amount goes back to the undiscounted
        // 100.
        view.postValue("e_discountrate", new BigDecimal("120"), 0);
        assertEquals("请录入不超过100的数字。", last(view.getErrorNotifications()));
        assertNumber("100", model.getValue("amount"));
        view.postValue("e_discountmode", "TOTAL", 0);
        // A total discount of 20 on 100 gives back a rate of 20 / 100 = 20% and an amount of 80.
        view.postValue("e_discountamount", new BigDecimal("20"), 0);
        assertNumber("20", model.getValue("e_discountrate", 0));
        assertNumber("80", model.getValue("amount"));
    }

    @Test
    void confirmByRateSpreadsTheHeaderRate() {
        open();
        // With the standard type, the row is 4 × 10 = 40. Header rate 25 then gives row quantity 4
        // × 25% = 1 and confirm amount 40 × 25% = 10.
        view.postValue("billtype", standardType.getPkValue());
        price(0, "4", "10");
        view.postValue("confirmrate", new BigDecimal("25"));
        assertNumber("1", model.getValue("e_confirmqty", 0));
        assertNumber("10", model.getValue("e_confirmamt", 0));
        assertNumber("25", model.getValue("e_confirmrate", 0));
        assertNumber("10", model.getValue("confirmamt"));

        // 120 lies outside −100 to 100, so the header rate stays 25 and one error is shown.
        view.postValue("confirmrate", new BigDecimal("120"));
        assertNumber("25", model.getValue("confirmrate"));
        assertEquals(Collections.singletonList("表头的收入确认比例(%)必须大于等于-100并且小于等于100。"), view.getErrorNotifications());
    }

    @Test
    void confirmByQuantity() {
        open();
        // Without a payment property the quantity way is refused with a tip, and the rate way
        // stays.
        view.postValue("confirmway", "QUANTITY");
        assertEquals("RATE", model.getValue("confirmway"));
        assertEquals(Collections.singletonList("请先录入款项性质。"), view.getTipNotifications());

        // A payment property not based on amount removes the AMOUNT way.
        view.postValue("payproperty", save("ar_paymenttype", "isbasedonamt", false).getPkValue());
        assertEquals(Arrays.asList("RATE", "QUANTITY"), comboValues());
        view.postValue("confirmway", "QUANTITY");
        price(0, "10", "20");
        // The row is 10 × 20 = 200. Confirm quantity 4 is 40% of 10, so the confirm amount is 200
        // × 40% = 80 and the header rate is 80 / 200 = 40.
        view.postValue("e_confirmqty", new BigDecimal("4"), 0);
        assertNumber("40", model.getValue("e_confirmrate", 0));
        assertNumber("80", model.getValue("e_confirmamt", 0));
        assertNumber("80", model.getValue("confirmamt"));
        assertNumber("40", model.getValue("confirmrate"));

        // 12 exceeds the quantity 10, so it is refused and the previous 4 is restored.
        view.postValue("e_confirmqty", new BigDecimal("12"), 0);
        assertNumber("4", model.getValue("e_confirmqty", 0));
        assertEquals("明细行的“确认数量”须与“数量”方向一致且不能超过“数量”。", last(view.getTipNotifications()));
    }

    @Test
    void confirmByAmountAndDeleteRow() {
        open();
        // An amount-based payment property allows the AMOUNT way, and under that way the header
        // rate is locked.
        view.postValue("payproperty", save("ar_paymenttype", "isbasedonamt", true).getPkValue());
        view.postValue("confirmway", "AMOUNT");
        assertFalse(view.isEnable("confirmrate"));
        price(0, "1", "200");
        view.postValue("e_confirmamt", new BigDecimal("100"), 0);
        view.invokeOperation("newentry");
        price(1, "1", "100");
        // Rows of 200 (confirm 100) and 100 (confirm 50) give an amount of 300 and a confirm
        // amount of 150. Row 1's rate is 50 / 100 = 50.
        view.postValue("e_confirmamt", new BigDecimal("50"), 1);
        assertNumber("300", model.getValue("amount"));
        assertNumber("150", model.getValue("confirmamt"));
        assertNumber("50", model.getValue("e_confirmrate", 1));

        // amount-based payment property: only 1 or -1
        view.postValue("e_quantity", new BigDecimal("2"), 1);
        assertNumber("1", model.getValue("e_quantity", 1));
        assertEquals("金额基准业务，数量应为1或-1。", last(view.getTipNotifications()));

        // Deleting row 1 leaves 200 and 100, so the header rate is recomputed as 100 / 200 =
        // 50.00.
        model.deleteEntryRows("entry", 1);
        assertNumber("200", model.getValue("amount"));
        assertNumber("100", model.getValue("confirmamt"));
        assertNumber("100", model.getValue("unverifyamt"));
        assertNumber("50.00", model.getValue("confirmrate"));
    }

    @Test
    void fxEditSetsConfirmFieldsFromAmounts() {
        open();
        // The rate 2 is set before fx mode, so local amounts below are twice the transaction
        // amounts.
        view.postValue("exchangerate", new BigDecimal("2"));
        // In fx mode amounts are typed directly: quantity, the tax flag and the header rate lock,
        // while the row amount opens.
        view.postValue("isfx", true);
        assertFalse(view.isEnable("isincludetax"));
        assertFalse(view.isEnable("confirmrate"));
        assertTrue(view.isEnable("e_amount", 0));
        assertFalse(view.isEnable("e_quantity", 0));
        // The two fx modes exclude each other, so turning on the price-tax total mode turns isfx
        // off.
        view.postValue("isfxpricetaxtotal", true);
        assertEquals(Boolean.FALSE, model.getValue("isfx"));

        view.postValue("e_amount", new BigDecimal("100"), 0);
        view.postValue("e_tax", new BigDecimal("13"), 0);
        // The total is 100 + 13 = 113, and its base-currency value is 113 × 2 = 226. Confirm
        // amounts follow the full amount, giving 100 × 2 = 200 locally.
        assertNumber("113", model.getValue("e_pricetaxtotal", 0));
        assertNumber("100", model.getValue("e_confirmamt", 0));
        assertNumber("226", model.getValue("e_pricetaxtotalbase", 0));
        assertNumber("100", model.getValue("amount"));
        assertNumber("13", model.getValue("tax"));
        assertNumber("113", model.getValue("pricetaxtotal"));
        assertNumber("100", model.getValue("confirmamt"));
        assertNumber("200", model.getValue("confirmlocamt"));

        // the price-tax total mode keeps the tax and gives the rest to the amount
        view.postValue("e_pricetaxtotal", new BigDecimal("120"), 0);
        // 120 − 13 = 107, and the local amount is 107 × 2 = 214.
        assertNumber("107", model.getValue("e_amount", 0));
        assertNumber("107", model.getValue("amount"));
        assertNumber("120", model.getValue("pricetaxtotal"));
        assertNumber("214", model.getValue("localamt"));
    }

    @Test
    void pastedConfirmValuesAreChecked() {
        open();
        price(0, "1", "100");
        Map<String, List<Tuple<Integer, Object>>> pasted = new HashMap<>();
        pasted.put("e_confirmamt", new ArrayList<>(Collections.singletonList(new Tuple<Integer, Object>(0, "120"))));
        pasted.put("e_confirmqty", new ArrayList<>(Collections.singletonList(new Tuple<Integer, Object>(0, "1"))));
        ((EntryGrid) view.getControl("entry")).pasteValues(pasted);
        // The confirm amount 120 exceeds the amount 100, so it is removed from the paste map and
        // not applied. The valid quantity stays in the map.
        assertTrue(pasted.get("e_confirmamt").isEmpty());
        assertEquals(1, pasted.get("e_confirmqty").size());
        assertNumber("100", model.getValue("e_confirmamt", 0));
        assertEquals(Collections.singletonList("明细行的确认金额须与金额方向一致且不能超过金额。"), view.getTipNotifications());
    }

    @Test
    void rowAddCopyAndDelete() {
        open();
        view.postValue("billtype", standardType.getPkValue());
        price(0, "4", "10");
        view.postValue("confirmrate", new BigDecimal("25"));

        // the new row takes the header rate: its default quantity 1 at 25 gives 0.25
        view.invokeOperation("newentry");
        assertEquals(2, model.getEntryRowCount("entry"));
        assertNumber("25", model.getValue("e_confirmrate", 1));
        assertNumber("0.25", model.getValue("e_confirmqty", 1));
        assertNumber("0.25", model.getValue("e_unverifyqty", 1));

        // With no row selected, the copy is refused.
        view.invokeOperation("copyentryrow");
        assertEquals(Collections.singletonList("请选择单行分录复制。"), view.getErrorNotifications());
        ((EntryGrid) view.getControl("entry")).selectRows(0);
        view.invokeOperation("copyentryrow");
        // The copy of row 0 (40, confirm 10) brings the header to 40 + 0 + 40 = 80 and the confirm
        // amount to 10 + 0 + 10 = 20, since row 1 has no price.
        assertEquals(3, model.getEntryRowCount("entry"));
        assertNumber("40", model.getValue("e_amount", 2));
        assertNumber("80", model.getValue("amount"));
        assertNumber("20", model.getValue("confirmamt"));
        // a later edit moves the header by its difference only
        view.postValue("e_unitprice", new BigDecimal("20"), 0);
        assertNumber("120", model.getValue("amount"));
        // the toolbar's row delete removes the selected copy and moves the header back
        ((EntryGrid) view.getControl("entry")).selectRows(2);
        view.invokeOperation("deleteentry");
        assertEquals(2, model.getEntryRowCount("entry"));
        assertNumber("80", model.getValue("amount"));
        // a copy that the operation check stops leaves later edits moving by their difference
        save("arap_opcheck", "checkcode", "SZJK-PRE-0057", "entity", "ar_revcfmbill", "operation", "copyentryrow");
        ((EntryGrid) view.getControl("entry")).selectRows(0);
        view.invokeOperation("copyentryrow");
        view.answerConfirm(MessageBoxResult.Cancel);
        // Row 0 goes back to 4 × 10 = 40. With only two rows the total is 40, so the stopped copy
        // added nothing.
        view.postValue("e_unitprice", new BigDecimal("10"), 0);
        assertEquals(2, model.getEntryRowCount("entry"));
        assertNumber("40", model.getValue("amount"));

        // Deleting every row brings the amount and the header rate to 0.
        model.deleteEntryRows("entry", 0, 1);
        assertNumber("0", model.getValue("amount"));
        assertNumber("0", model.getValue("confirmrate"));
    }

    @Test
    void exchangeRateAndCurrencyChanges() {
        open();
        // 10.25 × 2 gives 20.5 for both local amounts.
        price(0, "1", "10.25");
        view.postValue("exchangerate", new BigDecimal("2"));
        assertNumber("20.5", model.getValue("localamt"));
        assertNumber("20.5", model.getValue("confirmlocamt"));

        // A rate of 0 is refused with an error, and the local amounts keep 20.5.
        view.postValue("exchangerate", BigDecimal.ZERO);
        assertEquals(Collections.singletonList("请补充该结算币的“汇率”。"), view.getErrorNotifications());
        assertNumber("20.5", model.getValue("localamt"));

        DynamicObject jpy = save("bd_currency", "number", "JPY", "amtprecision", 0);
        // JPY has precision 0, so 10.25 is rounded to 10 in the confirm amounts.
        view.postValue("currency", jpy.getPkValue());
        assertNumber("10", model.getValue("e_confirmamt", 0));
        assertNumber("10", model.getValue("confirmamt"));
        // Clearing the currency is refused and JPY stays.
        view.postValue("currency", null);
        assertEquals(jpy.getPkValue(), pk("currency"));
    }

    @Test
    void businessTypeSwitchYesClearsRowsCancelRestores() {
        DynamicObject goods = save("bd_biztype", "number", "goods");
        DynamicObject service = save("bd_biztype", "number", "service");
        open();
        price(0, "2", "10");
        // Changing the business type asks one confirm carrying the row-clearing message.
        view.postValue("biztype", goods.getPkValue());
        assertEquals(1, view.getConfirms().size());
        assertEquals("业务类型切换，将清除当前单据明细行信息，是否确认切换？", view.getConfirms().get(0).getMessage());
        // Yes clears the rows down to one blank row.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, model.getEntryRowCount("entry"));
        assertNumber("0", model.getValue("e_unitprice", 0));
        assertNumber("0", model.getValue("amount"));

        price(0, "3", "10");
        view.postValue("biztype", service.getPkValue());
        // Cancel restores the previous type and the row data, and the OLDBIZTYPEID page cache
        // entry is removed afterwards.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(goods.getPkValue(), pk("biztype"));
        assertNumber("30", model.getValue("amount"));
        assertNull(view.getPageCache().get("OLDBIZTYPEID"));
    }

    @Test
    void cancelledFirstBusinessTypeLeavesItEmpty() {
        open();
        view.postValue("biztype", save("bd_biztype", "number", "goods").getPkValue());
        // With no earlier type to restore, Cancel leaves the field empty.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertNull(model.getValue("biztype"));
    }

    @Test
    void saveAuditAndWriteOff() {
        open();
        price(0, "1", "100");
        // Write-off on an unsaved bill gives the save-first error.
        view.clickItem("tblwriteoff");
        assertEquals("请先保存单据。", last(view.getErrorNotifications()));

        view.invokeOperation("save");
        Object pk = model.getDataEntity().getPkValue();
        assertNumber("100", BusinessDataServiceHelper.loadSingleFromCache(pk, "ar_revcfmbill").get("amount"));
        assertFalse(model.getDataChanged());
        view.clickItem("tblwriteoff");
        // A saved but unaudited bill gives the not-audited error.
        assertTrue(last(view.getErrorNotifications()).endsWith("未审核，不能冲销。"));

        // Audit removes this iscopy flag from the custom params.
        view.getFormShowParameter().getCustomParams().put("iscopy", true);
        view.invokeOperation("audit");
        assertEquals("C", BusinessDataServiceHelper.loadSingleFromCache(pk, "ar_revcfmbill").getString("billstatus"));
        assertFalse(view.getFormShowParameter().getCustomParams().containsKey("iscopy"));
        assertFalse(view.isEnable("bar_audit"));
        assertTrue(view.isEnable("bar_unaudit"));
        assertFalse(view.isVisible("bar_submit"));
        // an audited bill is not recalculated
        view.postValue("e_unitprice", new BigDecimal("50"), 0);
        assertNumber("100", model.getValue("amount"));

        // write-off of the audited bill passes its check and runs writeoff, which the operation
        // check stops and asks about; Yes runs it once without the check and logs it
        save("arap_opcheck", "checkcode", "SZJK-PRE-0057", "entity", "ar_revcfmbill", "operation", "writeoff");
        // The error count is taken here so the check below can see that none is added.
        int errors = view.getErrorNotifications().size();
        view.clickItem("tblwriteoff");
        assertEquals(errors, view.getErrorNotifications().size());
        // The check raises a confirm rather than an error, recognised by its opcheck callback id.
        assertEquals("opcheck", last(view.getConfirms()).getCallBackId());
        view.answerConfirm(MessageBoxResult.Yes);
        // The ignoreCheck page cache entry does not outlive that single run, and one oplog row
        // records the operation and the entity.
        assertNull(view.getPageCache().get("ignoreCheck"));
        DynamicObject log = QueryServiceHelper.queryOne("arap_oplog", "entity, opkey", new QFilter[0]);
        assertEquals("writeoff", log.getString("opkey"));
        assertEquals("ar_revcfmbill", log.getString("entity"));
    }

    @Test
    void submitUnauditAndViewver() {
        open();
        price(0, "1", "100");
        view.invokeOperation("save");
        Object pk = model.getDataEntity().getPkValue();
        // Submit disables its own button and shows unsubmit. Unsubmit sets the status back to A
        // and enables submit again.
        view.invokeOperation("submit");
        assertFalse(view.isEnable("bar_submit"));
        assertTrue(view.isVisible("bar_unsubmit"));
        view.invokeOperation("unsubmit");
        assertEquals("A", BusinessDataServiceHelper.loadSingleFromCache(pk, "ar_revcfmbill").getString("billstatus"));
        assertTrue(view.isEnable("bar_submit"));
        view.invokeOperation("audit");
        // Unaudit also returns the status to A, disables unaudit and shows submit.
        view.invokeOperation("unaudit");
        assertEquals("A", BusinessDataServiceHelper.loadSingleFromCache(pk, "ar_revcfmbill").getString("billstatus"));
        assertFalse(view.isEnable("bar_unaudit"));
        assertTrue(view.isVisible("bar_submit"));
        // an unaudited bill is recalculated again
        view.postValue("e_unitprice", new BigDecimal("50"), 0);
        assertNumber("50", model.getValue("amount"));

        view.clickItem("viewver");
        ListShowParameter records = (ListShowParameter) last(view.getShownForms());
        assertEquals("ar_verifyrecord", records.getFormId());
        // The record list's filter is tested with a reader that returns pk for billid and
        // ar_revcfmbill for every other path.
        assertTrue(records.getListFilterParameter().getFilter().test(path -> "billid".equals(path) ? pk : "ar_revcfmbill"));
    }

    @Test
    void inventoryCostAsksWithoutCostRecord() {
        // This config makes inventory cost ask for confirmation while the bill has no cost record.
        save("arap_stdconfig", "key", "inventoryCostWeakCheck", "value", "true");
        open();
        price(0, "1", "100");
        model.setValue("verifystatus", "verified");
        view.invokeOperation("save");
        Long pk = (Long) model.getDataEntity().getPkValue();

        view.invokeOperation("getinventorycost");
        // The empty key is absent from the updated views until the confirm form is closed with ok.
        assertFalse(view.getUpdatedViews().contains(""));
        FormShowParameter confirm = last(view.getShownForms());
        assertEquals("arap_operationconfirm", confirm.getFormId());
        // The confirm form receives three reasons.
        assertEquals(3, ((List<?>) confirm.getCustomParam("reasons")).size());
        view.closeShownForm(confirm, "ok");
        assertTrue(view.getUpdatedViews().contains(""));

        // Once a cost record names this bill, the operation runs without showing a confirm form.
        save("cal_costrecord", "bizbillid", pk);
        view.getUpdatedViews().clear();
        view.invokeOperation("getinventorycost");
        assertTrue(view.getShownForms().isEmpty());
        assertTrue(view.getUpdatedViews().contains(""));
    }

    @Test
    void coreBillF7WritesNumberAndEntrySeq() {
        // The sales order is built from metadata with two billentry rows, and its second entry is
        // picked.
        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType("sm_salorder"));
        order.getDynamicObjectCollection("billentry").addNew();
        order.getDynamicObjectCollection("billentry").addNew();
        SaveServiceHelper.save(new DynamicObject[] {order});
        open();
        view.postValue("e_corebilltype", "sm_salorder", 0);
        view.click("e_corebillno");
        ListShowParameter f7 = (ListShowParameter) last(view.getShownForms());
        assertEquals("sm_salorder", f7.getFormId());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(order.getPkValue(), "SO-1",
            order.getDynamicObjectCollection("billentry").get(1).getPkValue()));
        view.closeShownForm(f7, picked);
        assertEquals("SO-1", model.getValue("e_corebillno", 0));
        // The entry seq is the 1-based position of the picked entry, so the second entry gives 2.
        assertEquals(2, model.getValue("e_corebillentryseq", 0));
    }

    @Test
    void f7FiltersFollowBillTypeAndCounterparty() {
        open();
        view.postValue("billtype", standardType.getPkValue());
        // The standard type adds exactly one material filter, which accepts "1" and refuses "9"
        // whatever path it reads.
        List<QFilter> filters = ((BasedataEdit) view.getControl("e_material")).showF7("bd_material")
            .getListFilterParameter().getQFilters();
        assertEquals(1, filters.size());
        assertTrue(filters.get(0).test(path -> "1"));
        assertFalse(filters.get(0).test(path -> "9"));

        // The customer filter accepts "1,2" and refuses "3".
        QFilter customers = ((BasedataEdit) view.getControl("asstact")).showF7("bd_customer")
            .getListFilterParameter().getFilter();
        assertTrue(customers.test(path -> "1,2"));
        assertFalse(customers.test(path -> "3"));

        // with the org's line-type parameter on, a stored bill's material list is not filtered
        view.invokeOperation("save");
        // The parameter is saved after the bill, and only the newly opened view of that bill is
        // checked.
        save("ar_orgparameter", "org", org, "parameter", "ar_linetype", "value", "true");
        BillView stored = newView();
        stored.openStored(model.getDataEntity().getPkValue());
        assertTrue(((BasedataEdit) stored.getControl("e_material")).showF7("bd_material").getListFilterParameter().getQFilters().isEmpty());
    }

    @Test
    void projectAndWbs() {
        DynamicObject p1 = save("bd_project", "number", "P1");
        DynamicObject p2 = save("bd_project", "number", "P2");
        DynamicObject wbs = save("bd_wbs", "number", "W1", "project", p1);
        open();
        view.postValue("project", p2.getPkValue(), 0);
        // The WBS list is limited to the row's project p2.
        QFilter filter = ((BasedataEdit) view.getControl("wbs")).showF7("bd_wbs").getListFilterParameter().getQFilters().get(0);
        assertTrue(filter.test(path -> p2.getPkValue()));
        assertFalse(filter.test(path -> p1.getPkValue()));
        // a WBS brings its project; a new project clears the WBS
        view.postValue("wbs", wbs.getPkValue(), 0);
        assertEquals(p1.getPkValue(), ((DynamicObject) model.getValue("project", 0)).getPkValue());
        view.postValue("project", p2.getPkValue(), 0);
        assertNull(model.getValue("wbs", 0));
    }

    @Test
    void customerCounterpartyFillsRowCustomers() {
        DynamicObject invoice = save("bd_customer", "number", "INV");
        DynamicObject customer = save("bd_customer", "number", "C1", "invoicecustomerid", invoice.getPkValue(),
            "delivercustomerid", invoice.getPkValue());
        open();
        ItemClassEdit asstact = view.getControl("asstact");
        // A customer counterparty type shows the settlement-customer caption.
        assertEquals("结算客户", asstact.getCaption().getLocaleValue());
        // a customer with no linked customers leaves the rows' customers empty
        view.postValue("asstact", save("bd_customer", "number", "C0").getPkValue());
        assertNull(model.getValue("e_invoicecustomerid", 0));
        assertNull(model.getValue("e_delivercustomerid", 0));
        // C1 links both its invoice and deliver customer to INV. These fill row 0 and also the row
        // added after the counterparty is set.
        view.postValue("asstact", customer.getPkValue());
        view.invokeOperation("newentry");
        for (int row = 0; row < 2; row++) {
            assertEquals(invoice.getPkValue(), ((DynamicObject) model.getValue("e_invoicecustomerid", row)).getPkValue());
            assertEquals(invoice.getPkValue(), ((DynamicObject) model.getValue("e_delivercustomerid", row)).getPkValue());
        }
        // Switching to supplier changes the caption to the plain counterparty label and clears the
        // row customers.
        view.postValue("asstacttype", "bd_supplier");
        assertEquals("往来户", asstact.getCaption().getLocaleValue());
        assertNull(model.getValue("e_invoicecustomerid", 0));
    }

    @Test
    void importPreparesRowsAndRefusesBadRate() {
        open();
        Map<String, Object> bill = new HashMap<>();
        bill.put("confirmrate", new BigDecimal("25"));
        Map<String, Object> row = new HashMap<>();
        row.put("e_quantity", new BigDecimal("4"));
        bill.put("entry", Collections.singletonList(row));
        // Import sets the source type to MANUAL and spreads the header rate: quantity 4 × 25% = 1
        // for the confirm and unverified quantities.
        view.importData(bill);
        assertEquals("MANUAL", model.getValue("billsrctype"));
        assertNumber("25", model.getValue("e_confirmrate", 0));
        assertNumber("1", model.getValue("e_confirmqty", 0));
        assertNumber("1", model.getValue("e_unverifyqty", 0));

        bill.put("confirmrate", new BigDecimal("120"));
        // A rate of 120 is refused as on the form: the header keeps 25, and this is the only
        // error, so the first import raised none.
        view.importData(bill);
        assertNumber("25", model.getValue("confirmrate"));
        assertEquals(Collections.singletonList("表头的收入确认比例(%)必须大于等于-100并且小于等于100。"), view.getErrorNotifications());
    }

    /**
     * Sets the shared view and model fields. Each call replaces the previous view along with its
     * notifications.
     */
    private void open() {
        view = newView();
        view.openNew();
        model = view.getModel();
    }

    private static BillView newView() {
        return new BillView("ar_revcfmbill", new RevCfmBillEdit());
    }

    private void price(int row, String quantity, String unitPrice) {
        view.postValue("e_quantity", new BigDecimal(quantity), row);
        view.postValue("e_unitprice", new BigDecimal(unitPrice), row);
    }

    /**
     * Key of the header base-data field, or null when the field is empty.
     */
    private Object pk(String field) {
        DynamicObject value = (DynamicObject) model.getValue(field);
        return value == null ? null : value.getPkValue();
    }

    private List<String> comboValues() {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("confirmway")).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    /**
     * Returns the last element; an empty list throws.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static void assertNumber(String expected, Object actual) {
        // compareTo ignores scale, so "50.00" equals 50; a null or non-BigDecimal value throws
        // instead of failing cleanly.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    private static Date day(int offset) {
        // Midnight in the default zone, offset days from today, so the dates track the day the
        // tests run.
        return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
