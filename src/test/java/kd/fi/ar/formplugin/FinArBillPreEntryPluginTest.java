/*
 * Pre-entry receipts on the finance AR bill - picking receipts through the F7 and the
 * rules behind it (filters, exclusion, bill/entry mode, receipt dimension, settle amounts,
 * hyperlink, row clearing, copy, missing prerequisites).
 */
package kd.fi.ar.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.servicehelper.DataStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FinArBillPreEntryPluginTest {

    private DynamicObject org;

    private DynamicObject cny;

    private DynamicObject payer;

    private DynamicObject otherPayer;

    private DynamicObject recType;

    /**
     * r0 has one entry of 300 and r1 two entries of 200 and 300. r2 has one entry of 400 under a
     * second customer version that shares the payer's master id. All three are status D receipts
     * of the payer, which makes them the picker's candidates.
     */
    private DynamicObject r0;

    private DynamicObject r1;

    private DynamicObject r2;

    /**
     * Of the payer's receipts, only this one has a negative amount, so it is what a negative
     * finance bill may pick.
     */
    private DynamicObject negative;

    @BeforeEach
    void saveReceipts() {
        // Clearing the store first keeps records from an earlier test out of every picker list.
        DataStore.clear();
        org = save("bos_org", "name", "North");
        cny = save("bd_currency", "number", "cny");
        payer = save("bd_customer", "name", "Payer");
        // The payer becomes its own master, so the version saved next with the same masterid
        // counts as the same counterparty, and r2 still shows in the payer's picker.
        payer.set("masterid", payer.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {payer});
        DynamicObject payerVersion = save("bd_customer", "name", "Payer v2", "masterid", payer.getPkValue());
        // With masterid 0 this customer shares no master with the payer, so SK-3 never appears in
        // the payer's lists.
        otherPayer = save("bd_customer", "name", "Other", "masterid", 0L);
        recType = save("cas_receivingtype", "ispartreceivable", true, "biztype", "101");
        r0 = receipt("SK-0", payer, "D", 300);
        r1 = receipt("SK-1", payer, "D", 200, 300);
        r2 = receipt("SK-2", payerVersion, "D", 400);
        // SK-3 (other payer), SK-4 (status A) and SK-5 (negative) are the receipts a positive bill
        // of the payer must not be offered.
        receipt("SK-3", otherPayer, "D", 100);
        receipt("SK-4", payer, "A", 100);
        negative = receipt("SK-5", payer, "D", -100);
        // SS-1 is positive with status C, SS-2 negative with status C, and SS-3 has status A. The
        // filter test expects SS-1 for a positive bill, SS-2 for a negative one, and SS-3 never.
        received("SS-1", 700, "C");
        received("SS-2", -700, "C");
        received("SS-3", 700, "A");
    }

    @Test
    void pickReceiptsFillsRowsAndSpreadsTheAmount() {
        // Row 0 already points at r0 with settle 300, so the picker must leave r0 out. Opening
        // fills the row's bill number without marking the model changed.
        BillView view = open(finBill(1000, r0, 300));
        FormDataModel model = view.getModel();
        assertEquals("SK-0", model.getValue("y_billno", 0));
        assertFalse(model.getDataChanged());

        ListShowParameter f7 = pickList(view, "cas_recbill");
        assertEquals("cas_recbill", f7.getBillFormId());
        assertTrue(f7.isLookUp());
        assertFalse(f7.isEntryLevel());
        // Of the payer's receipts only r1 and r2 remain: r0 is already used, SK-3 has another
        // master, SK-4 has status A and SK-5 is negative.
        assertEquals(ids(r1, r2), pks(f7.listRows()));
        // Closing with the list's own rows returns every offered receipt as chosen.
        view.closeShownForm(f7, f7.listRows());

        // The two picks fill the blank row that pickList added plus one more row, giving three
        // rows.
        assertEquals(3, model.getEntryRowCount("preentry"));
        assertEquals(Arrays.asList("SK-0", "SK-1", "SK-2"), column(model, "y_billno"));
        // A whole-receipt row shows the receipt's total unsettled amount, so r1 gives 200 + 300 =
        // 500.
        assertEquals(amounts(300, 500, 400), column(model, "y_unsettleamt"));
        // The bill's 1000 is spread in row order: 300 already sits on r0 and r1 takes its full
        // 500. That leaves 1000 − 300 − 500 = 200 for r2, although r2 has 400 unsettled.
        assertEquals(amounts(300, 500, 200), column(model, "y_settleamt"));
    }

    @Test
    void filterFollowsBillTypeAndAmountDirection() {
        // This stored filter for the finance bill and the receipt type adds billno <> SK-2 to the
        // receipt list only; the received-bill lists below are unaffected.
        save("ar_recpayf7filter", "formid", "ar_finarbill", "billtype", "cas_recbill", "fieldkey", "billno",
            "operator", "<>", "filtervalue", "SK-2");
        // finBill without a receipt leaves row 0 blank, so nothing is excluded as already used and
        // only the stored filter removes r2.
        assertEquals(ids(r0, r1), pks(pick(open(finBill(1000, null, 0)), "cas_recbill")));
        // A negative bill is offered only the negative receipt.
        assertEquals(ids(negative), pks(pick(open(finBill(-1000, null, 0)), "cas_recbill")));
        // Received bills also follow the bill's sign, and SS-3 with status A is never offered.
        assertEquals(Arrays.asList("SS-1"), billNos(pick(open(finBill(1000, null, 0)), "ar_receivedbill")));
        assertEquals(Arrays.asList("SS-2"), billNos(pick(open(finBill(-1000, null, 0)), "ar_receivedbill")));
    }

    @Test
    void entryModeKeysRowsByEntryAndFollowsTheReceiptDimension() {
        // Setting y_billentryid ties row 0 to r1's first entry, and that puts the bill into entry
        // mode when it is opened.
        DynamicObject bill = finBill(1000, r1, 0);
        bill.getDynamicObjectCollection("preentry").get(0).set("y_billentryid", entryId(r1, 0));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        BillView view = open(bill);
        assertEquals(Boolean.TRUE, view.getModel().getValue("ispreentry"));
        assertFalse(view.getModel().getDataChanged());
        // In entry mode the unsettled amount is that single entry's 200, not r1's total of 500.
        assertEquals(new BigDecimal(200), view.getModel().getValue("y_unsettleamt", 0));
        // a settle amount of the wrong sign is reset to the row's own entry, not the whole receipt
        view.postValue("y_settleamt", new BigDecimal(-50), 0);
        assertEquals(new BigDecimal(200), view.getModel().getValue("y_settleamt", 0));
        ListShowParameter entryF7 = pickList(view, "cas_recbill");
        assertTrue(entryF7.isEntryLevel());
        // The entry-level list leaves out only the entry already used (r1 entry 0) and still
        // offers r1's second entry.
        assertEquals(Arrays.asList(entryId(r0, 0), entryId(r1, 1), entryId(r2, 0)), entryPks(entryF7.listRows()));

        // a receipt dimension forces entry mode, locks it, and narrows the picker to the rows' values
        save("ar_orgparameter", "org", org, "parameter", "ar_003", "value", "0");
        DynamicObject dimension = DataStore.create("ar_paydimension", "org", org, "enable", true);
        DynamicObject field = dimension.getDynamicObjectCollection("entry").addNew();
        // The dimension maps the bill entry's e_corebillno to the receipt entry's e_corebillno.
        field.set("entryfield", "e_corebillno");
        field.set("recfield", "entry.e_corebillno");
        SaveServiceHelper.save(new DynamicObject[] {dimension});
        // Only r1's second entry gets the core bill number SO-1.
        r1.getDynamicObjectCollection("entry").get(1).set("e_corebillno", "SO-1");
        SaveServiceHelper.save(new DynamicObject[] {r1});
        DynamicObject dimBill = finBill(1000, null, 0);
        // The bill's own entry carries SO-1, the value the offered receipt entries must match.
        dimBill.getDynamicObjectCollection("entry").addNew().set("e_corebillno", "SO-1");
        SaveServiceHelper.save(new DynamicObject[] {dimBill});
        view = open(dimBill);
        assertEquals(Boolean.TRUE, view.getModel().getValue("ispreentry"));
        assertFalse(view.isEnable("ispreentry"));
        assertFalse(view.getModel().getDataChanged());
        // The blank row 0 made by finBill is used directly, because pickList would add another
        // row.
        view.postValue("y_billtype", "cas_recbill", 0);
        view.click("y_billno");
        ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(0);
        assertEquals(Arrays.asList(entryId(r1, 1)), entryPks(f7.listRows()));
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(r1.getPkValue(), "SK-1", entryId(r1, 0)));
        chosen.add(new ListSelectedRow(r1.getPkValue(), "SK-1", entryId(r1, 1)));
        // Both of r1's entries come back as chosen. Entry 0 does not match SO-1 and is dropped, so
        // one row remains.
        view.closeShownForm(f7, chosen);
        assertEquals(1, view.getModel().getEntryRowCount("preentry"));
        assertEquals(entryId(r1, 1), view.getModel().getValue("y_billentryid", 0));
        // That row settles its entry's full 300, which fits within the bill's 1000.
        assertEquals(new BigDecimal(300), view.getModel().getValue("y_settleamt", 0));
    }

    @Test
    void settleAmountOfTheWrongSignIsResetToTheUnsettledAmount() {
        // Row 0 points at r1 as a whole, so its unsettled amount is 500.
        BillView view = open(finBill(1000, r1, 100));
        // −50 has the opposite sign to the positive bill, so it is refused with one message and
        // replaced by the unsettled 500. The cell is then reported as updated under the key
        // y_settleamt#0.
        view.postValue("y_settleamt", new BigDecimal(-50), 0);
        assertEquals(1, view.getMessages().size());
        assertEquals(new BigDecimal(500), view.getModel().getValue("y_settleamt", 0));
        assertTrue(view.getUpdatedViews().contains("y_settleamt#0"));
        // 80 has the bill's sign and is kept, and the message count stays at 1.
        view.postValue("y_settleamt", new BigDecimal(80), 0);
        assertEquals(1, view.getMessages().size());
        assertEquals(new BigDecimal(80), view.getModel().getValue("y_settleamt", 0));
    }

    @Test
    void hyperlinkOpensTheReceiptReadOnlyOrTellsItIsGone() {
        BillView view = open(finBill(1000, r0, 300));
        EntryGrid grid = view.getControl("preentry");
        // The hyperlink on row 0 opens r0's receipt as a modal bill in view status.
        grid.clickHyperLink(0);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("cas_recbill", shown.getFormId());
        assertEquals(r0.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // Once the receipt is deleted, the same click gives a tip and opens no second form.
        DataStore.delete("cas_recbill", r0.getPkValue());
        grid.clickHyperLink(0);
        assertEquals(1, view.getTipNotifications().size());
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    void rowsAreClearedOnCurrencyAccountOrTypeChangeAndNotCopied() {
        DynamicObject bill = finBill(1000, r0, 300);
        BillView view = open(bill);
        // Changing row 0's type drops the link to r0 (id 0, no number) but keeps the settle amount
        // of 300.
        view.postValue("y_billtype", "ar_receivedbill", 0);
        assertEquals(0L, view.getModel().getValue("y_billid", 0));
        assertNull(view.getModel().getValue("y_billno", 0));
        assertEquals(new BigDecimal(300), view.getModel().getValue("y_settleamt", 0));
        // Changing the counterparty clears every pre-entry row.
        view.postValue("asstact", otherPayer.getPkValue());
        assertEquals(0, view.getModel().getEntryRowCount("preentry"));
        // Reopening from the store brings row 0 back, because the edits above were never saved.
        view = open(bill);
        view.postValue("currency", save("bd_currency", "number", "usd").getPkValue());
        assertEquals(0, view.getModel().getEntryRowCount("preentry"));

        // The copy keeps one pre-entry row, but its y_billid is 0, so the link to r0 is not
        // copied.
        BillView copy = new BillView("ar_finarbill", new FinArBillPreEntryPlugin());
        copy.openCopy(bill.getPkValue());
        assertEquals(1, copy.getModel().getEntryRowCount("preentry"));
        assertEquals(0L, copy.getModel().getValue("y_billid", 0));
    }

    @Test
    void billWithoutPrerequisitesShowsItsMessageAndOpensNothing() {
        BillView view = open(finBill(1000, null, 0));
        // This bill's row 0 has no y_billtype, so the click only gives a tip.
        view.click("y_billno");
        assertEquals(1, view.getTipNotifications().size());
        // Each receipt type is checked against both missing prerequisites: the counterparty and a
        // nonzero amount.
        for (String type : new String[] {"cas_recbill", "ar_receivedbill"}) {
            DynamicObject noAccount = finBill(1000, null, 0);
            noAccount.set("asstact", null);
            SaveServiceHelper.save(new DynamicObject[] {noAccount});
            view = open(noAccount);
            view.postValue("y_billtype", type, 0);
            view.click("y_billno");
            // The first message asks for the counterparty, and no picker opens.
            assertEquals("请先录入往来户。", view.getMessages().get(0));
            assertTrue(view.getShownForms().isEmpty());
            // A bill amount of 0 also gives exactly one message and opens no picker.
            view = open(finBill(0, null, 0));
            view.postValue("y_billtype", type, 0);
            view.click("y_billno");
            assertEquals(1, view.getMessages().size());
            assertTrue(view.getShownForms().isEmpty());
        }
    }

    /**
     * Returns the rows offered by a picker opened on a newly added blank row.
     */
    private static ListSelectedRowCollection pick(BillView view, String billType) {
        return pickList(view, billType).listRows();
    }

    private static ListShowParameter pickList(BillView view, String billType) {
        int row = view.getModel().createNewEntryRow("preentry");
        view.postValue("y_billtype", billType, row);
        view.click("y_billno");
        // get(0) takes the first form the view has shown, so this must be the first picker opened
        // in that view.
        return (ListShowParameter) view.getShownForms().get(0);
    }

    /**
     * Each call opens the stored bill in a fresh view, so edits made in an earlier view do not
     * carry over.
     */
    private static BillView open(DynamicObject bill) {
        BillView view = new BillView("ar_finarbill", new FinArBillPreEntryPlugin());
        view.openStored(bill.getPkValue());
        return view;
    }

    /** A stored finance bill of the payer; with a receipt its pre-entry row 0 points at it. */
    private DynamicObject finBill(int amount, DynamicObject receipt, int settle) {
        // The amount sets both unsettleamount and recamount. Every bill gets exactly one pre-entry
        // row, which stays blank when no receipt is given.
        DynamicObject bill = DataStore.create("ar_finarbill", "org", org, "asstacttype", "bd_customer",
            "asstact", payer.getPkValue(), "currency", cny, "unsettleamount", amount, "recamount", amount);
        DynamicObject row = bill.getDynamicObjectCollection("preentry").addNew();
        if (receipt != null) {
            row.set("y_billtype", "cas_recbill");
            row.set("y_billid", receipt.getPkValue());
            row.set("y_settleamt", settle);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * Each varargs amount becomes one receipt entry whose actual and unsettled amounts are equal,
     * so the receipt's total is their sum.
     */
    private DynamicObject receipt(String billNo, DynamicObject payerOf, String status, int... unsettled) {
        // payername is copied from the given customer's name.
        DynamicObject bill = DataStore.create("cas_recbill", "billno", billNo, "org", org, "currency", cny,
            "payertype", "bd_customer", "payer", payerOf.getPkValue(), "payername", payerOf.getString("name"),
            "billstatus", status);
        for (int amount : unsettled) {
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            entry.set("e_settleorg", org);
            entry.set("e_receivingtype", recType);
            entry.set("e_actamt", amount);
            entry.set("e_unsettledamt", amount);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * Received bills always belong to the payer and have one entry whose amount and unsettled
     * amount equal the header's recamount.
     */
    private void received(String billNo, int amount, String status) {
        DynamicObject bill = DataStore.create("ar_receivedbill", "billno", billNo, "org", org, "currency", cny,
            "asstacttype", "bd_customer", "asstact", payer.getPkValue(), "rectype", recType, "recamount", amount,
            "billstatus", status);
        DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
        entry.set("e_amount", amount);
        entry.set("e_unsettledamt", amount);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * Key of the bill's entry row at the given 0-based index.
     */
    private static Object entryId(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("entry").get(row).getPkValue();
    }

    private static List<Object> ids(DynamicObject... bills) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        return ids;
    }

    /**
     * pks reads bill keys and entryPks reads entry keys, so tests can tell a bill-level list from
     * an entry-level one.
     */
    private static List<Object> pks(ListSelectedRowCollection rows) {
        List<Object> pks = new ArrayList<>();
        rows.forEach(row -> pks.add(row.getPrimaryKeyValue()));
        return pks;
    }

    private static List<Object> entryPks(ListSelectedRowCollection rows) {
        List<Object> pks = new ArrayList<>();
        rows.forEach(row -> pks.add(row.getEntryPrimaryKeyValue()));
        return pks;
    }

    private static List<String> billNos(ListSelectedRowCollection rows) {
        List<String> billNos = new ArrayList<>();
        rows.forEach(row -> billNos.add(row.getBillNo()));
        return billNos;
    }

    /**
     * Reads the given field from every pre-entry row, in row order.
     */
    private static List<Object> column(FormDataModel model, String field) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("preentry"); i++) {
            values.add(model.getValue(field, i));
        }
        return values;
    }

    /**
     * assertEquals on BigDecimal also compares scale, and these values have scale 0, so they match
     * only amounts held with scale 0.
     */
    private static List<Object> amounts(int... amounts) {
        List<Object> values = new ArrayList<>();
        for (int amount : amounts) {
            values.add(new BigDecimal(amount));
        }
        return values;
    }
}
