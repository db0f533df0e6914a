/*
 * Finance receivable bills pushed to invoice applications through ArBill2OriginalBillPlugin,
 * the conversion's part played here (selected rows, then target bills with their ConvertSource
 * rows); then the push limit, the upstream refusals and the batch sizes.
 */
package kd.fi.ar.formplugin.botp.cv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;

class ArBill2OriginalBillPluginTest {

    private final ArBill2OriginalBillPlugin plugin = new ArBill2OriginalBillPlugin();

    @BeforeEach
    void setUp() {
        DataStore.clear();
        plugin.setConvertEntities("ar_finarbill", "sim_original_bill");
    }

    @Test
    void pushGivesItemsDiscountAndGiftRowsAndTotals() {
        save(obj("sim_billnumber", "billentity", "sim_original_bill", "prefix", "KP", "numberlength", 4, "lastnumber", 7L));
        DynamicObject cny = save(obj("bd_currency", "number", "CNY", "amtprecision", 2));
        DynamicObject usd = save(obj("bd_currency", "number", "USD", "amtprecision", 2));
        DynamicObject f1 = finBill("AR-1", "r1", "900", "117", "200", "26");
        DynamicObject f2 = finBill("AR-2", "r2", "630", "81.9");
        plugin.beforeBuildRowCondition(select(f1, f2));

        DynamicObject t1 = target(cny, null, null);
        item(t1, "1000", "130", "1000", "130", "TOTAL", "113", "113");
        item(t1, "200", "26", "200", "26", "GIFT", "226", "226");
        DynamicObject t2 = target(usd, "0", "7");
        item(t2, "700", "91", "100", "13", "TOTAL", "79.10", "11.3");
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.add(converted(t1, f1, 0, 1));
        set.add(converted(t2, f2, 0));
        Map<String, DynamicProperty> fields = new HashMap<>();
        fields.put("id", new DynamicProperty("id"));
        fields.put("entry.id", new DynamicProperty("entry.id"));
        plugin.afterConvert(new AfterConvertEventArgs(set, fields));

        assertEquals("KP0008", t1.getString("billno"));
        assertEquals("r1", t1.getString("remark"));
        assertEquals("Buyer Co|Seller Co", t1.getString("buyername") + "|" + t1.getString("salername"));
        assertTrue(t2.getString("originbillseq").matches("100_\\w+_1"));
        List<DynamicObject> rows = t1.getDynamicObjectCollection("sim_original_bill_item");
        assertEquals(4, rows.size());
        // item 1, its discount row 2 (113.00 at 13 % -> 100.00 + 13.00), gift item 3 and its row 4
        assertRow(rows.get(0), 1, "1000", "130", "0.13");
        assertRow(rows.get(1), 2, "-100", "-13", "0.13");
        assertRow(rows.get(2), 3, "200", "26", "0.13");
        assertRow(rows.get(3), 4, "-200", "-26", "0.13");
        assertAmount("100", rows.get(0).getBigDecimal("price"));
        assertAmount("0", rows.get(0).getBigDecimal("discountamount"));
        assertTotals(t1, "900", "117", "1017", "900", "117", "1017");
        // foreign: 11.30 USD discount at 13 % -> -10.00 and -1.30 on the discount row
        DynamicObject discount = t2.getDynamicObjectCollection("sim_original_bill_item").get(1);
        assertAmount("-10", discount.getBigDecimal("fromamount"));
        assertAmount("-1.3", discount.getBigDecimal("fromtax"));
        assertTotals(t2, "630", "81.9", "711.9", "90", "11.7", "101.7");
    }

    @Test
    void pushLimitIsReadFromConfigurationWithDefault1000() {
        save(obj("invsm_param_configuration", "config_key", "ArBillPushLimit", "config_value", "2"));
        plugin.beforeBuildRowCondition(selectIds(2));
        KDBizException e = assertThrows(KDBizException.class, () -> plugin.beforeBuildRowCondition(selectIds(3)));
        assertTrue(e.getMessage().contains("“2”"), e.getMessage());
        DataStore.clear();
        plugin.beforeBuildRowCondition(selectIds(1000));
        e = assertThrows(KDBizException.class, () -> plugin.beforeBuildRowCondition(selectIds(1001)));
        assertTrue(e.getMessage().contains("“1000”"), e.getMessage());
    }

    @Test
    void upstreamInvoicedBillsAreRefusedWithTheirNumbers() {
        DynamicObject f1 = finBill("AR-1", "", "1", "1");
        DynamicObject f2 = finBill("AR-2", "", "1", "1");
        DynamicObject f3 = finBill("AR-3", "", "1", "1");
        DynamicObject invoice = save(obj("sim_original_bill", "billno", "KP1"));
        link("sim_original_bill", invoice, null, 0, "ar_finarbill", f1);
        link("sim_original_bill", invoice, null, 0, "ar_finarbill", f3);
        assertRefused("上游已存在开票申请", select(f1, f2, f3), "AR-1", "AR-3");
        // a bill already pushed to an AR invoice is refused first
        link("ar_finarbill", f2, null, 0, "ar_invoice", save(obj("ar_invoice")));
        assertRefused("已存在下游单据", select(f1, f2, f3), "AR-2");

        DataStore.clear();
        // an estimated bill upstream of AR-5 already has an invoice application
        f1 = finBill("AR-5", "", "1", "1");
        invoice = save(obj("sim_original_bill", "billno", "KP2"));
        DynamicObject busBill = save(busBill("SO-9", f1));
        link("ar_busbill", busBill, null, 0, "ar_finarbill", f1);
        link("ar_busbill", busBill, null, 0, "sim_original_bill", invoice);
        assertRefused("上游暂估应收单已开票", select(f1), "AR-5");

        DataStore.clear();
        // an estimated bill of the same source (org, type, number) as AR-6 has been invoiced
        f1 = finBill("AR-6", "", "1", "1");
        f1.set("sourcebilltype", "sm_salorder");
        f1.set("sourcebillno", "SO-1");
        save(f1);
        busBill = save(busBill("SO-1", f1));
        link("ar_busbill", busBill, "entry", busBill.getDynamicObjectCollection("entry").get(0).getLong("id"),
            "sim_original_bill", save(obj("sim_original_bill", "billno", "KP3")));
        assertRefused("存在同源且已开票", select(f1), "AR-6");
        // with the pre-original workflow config on, estimated bills are not checked
        save(obj("invsm_param_configuration", "config_key", "ArPreOriginalWfConfig", "config_value", "true"));
        plugin.beforeBuildRowCondition(select(f1));
    }

    @Test
    void billsGoToTheServiceInBatchesOfTheConfiguredSize() {
        List<DynamicObject> bills = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            bills.add(obj("sim_original_bill"));
        }
        final List<Integer> sizes = new ArrayList<>();
        ArBill2OriginalBillCommonUtil handler = new ArBill2OriginalBillCommonUtil() {
            @Override
            public void setOriginalBillValueByInvoke(List<DynamicObject> part) {
                sizes.add(part.size());
            }
        };
        plugin.setOriginalBillValueByInvoke(bills, handler);
        assertEquals(Arrays.asList(25), sizes);
        save(obj("invsm_param_configuration", "config_key", "ArBillPushInvokeLimit", "config_value", "10"));
        sizes.clear();
        plugin.setOriginalBillValueByInvoke(bills, handler);
        assertEquals(Arrays.asList(10, 10, 5), sizes);
    }

    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            object.set((String)values[i], values[i + 1]);
        }
        return object;
    }

    private static DynamicObject save(DynamicObject object) {
        DataStore.save(object);
        return object;
    }

    /** A saved finance bill with one entry per (local amount, local tax) pair. */
    private static DynamicObject finBill(String billNo, String remark, String... amounts) {
        DynamicObject bill = obj("ar_finarbill", "billno", billNo, "remark", remark, "recamount", "1",
            "org", save(obj("bos_org", "name", "Seller Co", "taxno", "S1")),
            "asstact", save(obj("bd_customer", "name", "Buyer Co", "taxno", "B1")));
        for (int i = 0; i < amounts.length; i += 2) {
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            entry.set("e_localamt", amounts[i]);
            entry.set("e_taxlocalamt", amounts[i + 1]);
        }
        return save(bill);
    }

    /** An estimated bill of the finance bill's org with one entry. */
    private static DynamicObject busBill(String sourceBillNo, DynamicObject finBill) {
        DynamicObject bill = obj("ar_busbill", "org", finBill.get("org"), "sourcebilltype", "sm_salorder", "sourcebillno", sourceBillNo);
        bill.getDynamicObjectCollection("entry").addNew();
        return bill;
    }

    private static void link(String srcEntity, DynamicObject src, String entryKey, long entryId, String tgtEntity, DynamicObject tgt) {
        save(obj("botp_billlink", "sbillentity", srcEntity, "sbillid", src.getPkValue(), "sentryentity", entryKey,
            "sentryid", entryId, "tbillentity", tgtEntity, "tbillid", tgt.getPkValue()));
    }

    private static BeforeBuildRowConditionEventArgs select(DynamicObject... bills) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            rows.add(new ListSelectedRow(bill.getPkValue(), bill.getString("billno")));
        }
        return new BeforeBuildRowConditionEventArgs(rows);
    }

    /** Distinct ids 1..count, with id 1 selected twice. */
    private static BeforeBuildRowConditionEventArgs selectIds(int count) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (long i = 1; i <= count; i++) {
            rows.add(new ListSelectedRow(i, "B" + i));
        }
        rows.add(new ListSelectedRow(1L, "B1"));
        return new BeforeBuildRowConditionEventArgs(rows);
    }

    private void assertRefused(String reason, BeforeBuildRowConditionEventArgs args, String... billNos) {
        KDBizException e = assertThrows(KDBizException.class, () -> plugin.beforeBuildRowCondition(args));
        assertTrue(e.getMessage().contains(reason), e.getMessage());
        for (String billNo : billNos) {
            assertTrue(e.getMessage().contains(billNo), e.getMessage());
        }
        assertEquals(billNos.length - 1, e.getMessage().split("、").length - 1, e.getMessage());
    }

    /** A converted target bill: header mapped by the conversion, items added by item(). */
    private static DynamicObject target(DynamicObject currency, String quotation, String exrate) {
        return obj("sim_original_bill", "fromcurr", currency, "hsbz", "0", "quotation", quotation, "exrate", exrate);
    }

    private static void item(DynamicObject bill, String amount, String tax, String fromAmount, String fromTax,
        String discountMode, String discount, String fromDiscount) {
        DynamicObject row = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        Object[] values = {"goodsname", "goods", "taxrate", "13", "num", "10", "amount", amount, "tax", tax,
            "taxamount", new BigDecimal(amount).add(new BigDecimal(tax)), "fromamount", fromAmount, "fromtax", fromTax,
            "fromtaxamount", new BigDecimal(fromAmount).add(new BigDecimal(fromTax)), "discountmode", discountMode,
            "discountamount", discount, "fromdiscountamount", fromDiscount};
        for (int i = 0; i < values.length; i += 2) {
            row.set((String)values[i], values[i + 1]);
        }
    }

    /** The target with its ConvertSource rows: the source bill's id and its entries at the given indexes. */
    private static ExtendedDataEntity converted(DynamicObject target, DynamicObject source, int... entryIndexes) {
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (int index : entryIndexes) {
            sourceRows.add(obj("convertsource", "id", source.getPkValue(),
                "entry.id", source.getDynamicObjectCollection("entry").get(index).getPkValue()));
        }
        ExtendedDataEntity entity = new ExtendedDataEntity(target);
        entity.setVariable("ConvertSource", sourceRows);
        return entity;
    }

    private static void assertRow(DynamicObject row, int seq, String amount, String tax, String taxRate) {
        assertEquals(seq, row.getInt("seq"));
        assertAmount(amount, row.getBigDecimal("amount"));
        assertAmount(tax, row.getBigDecimal("tax"));
        assertEquals(taxRate, row.getString("taxrate"));
    }

    private static void assertTotals(DynamicObject bill, String... expected) {
        String[] fields = {"invoiceamount", "totaltax", "totalamount", "foreigninvoiceamount", "foreigntax", "foreigntotalamount"};
        for (int i = 0; i < fields.length; i++) {
            assertAmount(expected[i], bill.getBigDecimal(fields[i]));
        }
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "was " + actual);
    }
}
