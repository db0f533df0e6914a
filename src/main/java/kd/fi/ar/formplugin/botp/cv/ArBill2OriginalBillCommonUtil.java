/*
 * Helper of the push from financial receivable bills to invoice application bills
 * (ArBill2OriginalBillPlugin); one instance serves one conversion. It keeps the source bills and
 * which of them each target bill was made from, fills the target's header (remark, bill number,
 * buyer and seller, constants, totals), builds the discount and gift rows that offset their item,
 * and hands the finished bills to the invoice program's service.
 */
package kd.fi.ar.formplugin.botp.cv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.imc.sim.service.OriginalBillValueService;

public class ArBill2OriginalBillCommonUtil {

    /** Stored numbering of bills: per bill entity a prefix, a number length and the last number. */
    private static final String BILL_NUMBER = "sim_billnumber";

    /** Setting that makes an item with both a material and an expense item take the expense item. */
    private static final String CHOOSE_EXPENSE_ITEM = "ArBillPushChooseExpenseItem";

    /** The system a pushed invoice application comes from. */
    private static final String SYSTEM_SOURCE_AR = "AR";

    /** Status of a new, saved invoice application. */
    private static final String BILL_STATUS_SAVE = "A";

    /** Row nature of an item offset by a discount or gift row, and of that row. */
    private static final String ROW_DISCOUNTED = "2";
    private static final String ROW_DISCOUNT = "1";

    /** Decimal places of a local invoice amount. */
    private static final int AMT_PRECISION = 2;

    /** Source bills of the conversion by id. */
    private final Map<Object, DynamicObject> sourceBills = new HashMap<>();

    /** Ids of the source bills each target bill was made from. */
    private final Map<DynamicObject, Set<Object>> targetSourceIds = new IdentityHashMap<>();

    /** Whether an item with both a material and an expense item takes the material; read once. */
    private Boolean chooseMaterial;

    /**
     * Loads the source bills of all targets (their ConvertSource rows' ids) and puts them into
     * sourceMap by id; remembers which of them each target was made from.
     */
    @SuppressWarnings("unchecked")
    public void fillSourceMap(ExtendedDataEntity[] targets, Map<String, DynamicProperty> srcFldProps,
        HashMap<Object, DynamicObject> sourceMap, String srcEntityName) {
        DynamicProperty idProperty = srcFldProps.get("id");
        Set<Object> allIds = new LinkedHashSet<>();
        for (ExtendedDataEntity target : targets) {
            Set<Object> ids = new LinkedHashSet<>();
            for (DynamicObject sourceRow : (List<DynamicObject>)target.getValue("ConvertSource")) {
                ids.add(idProperty.getValue(sourceRow));
            }
            targetSourceIds.put(target.getDataEntity(), ids);
            allIds.addAll(ids);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(srcEntityName,
            "id,remark,recamount,org,asstact,entry.id,entry.e_localamt,entry.e_taxlocalamt",
            new QFilter[] {new QFilter("id", "in", allIds)});
        for (DynamicObject bill : bills) {
            sourceBills.put(bill.getPkValue(), bill);
        }
        sourceMap.putAll(sourceBills);
    }

    /**
     * The remark of the target is the distinct remarks of the source bills it was made from,
     * joined with ";".
     */
    public void setRemark(DynamicObject targetBill) {
        Set<String> remarks = new LinkedHashSet<>();
        for (Object sourceId : targetSourceIds.get(targetBill)) {
            String remark = sourceBills.get(sourceId).getString("remark");
            if (StringUtils.isNotBlank(remark)) {
                remarks.add(remark.trim());
            }
        }
        targetBill.set("remark", String.join(";", remarks));
    }

    /**
     * Gives a target without a bill number the next number of the stored numbering of its entity
     * (prefix and the number padded with zeros to the number length) and stores the numbering. A
     * bill entity with no stored numbering keeps the number it has.
     */
    public void setBillNoByDB(DynamicObject targetBill) {
        if (StringUtils.isNotBlank(targetBill.getString("billno"))) {
            return;
        }
        DynamicObject numbering = BusinessDataServiceHelper.loadSingle(BILL_NUMBER, "billentity,prefix,numberlength,lastnumber",
            new QFilter[] {new QFilter("billentity", "=", targetBill.getDataEntityType().getName())});
        if (numbering == null) {
            return;
        }
        long number = numbering.getLong("lastnumber") + 1;
        numbering.set("lastnumber", number);
        SaveServiceHelper.save(new DynamicObject[] {numbering});
        StringBuilder billNo = new StringBuilder(String.valueOf(number));
        while (billNo.length() < numbering.getInt("numberlength")) {
            billNo.insert(0, '0');
        }
        targetBill.set("billno", numbering.getString("prefix") + billNo);
    }

    /**
     * The buyer is the source bill's customer (asstact), the seller its org: name and tax number.
     */
    public void setBuyerAndSallerInfo(ExtendedDataEntity target, DynamicObject sourceBill) {
        DynamicObject customer = sourceBill.getDynamicObject("asstact");
        target.setValue("buyername", customer.getString("name"));
        target.setValue("buyertaxno", customer.getString("taxno"));
        DynamicObject org = sourceBill.getDynamicObject("org");
        target.setValue("salername", org.getString("name"));
        target.setValue("salertaxno", org.getString("taxno"));
    }

    /**
     * Sets the fields every pushed invoice application has: the source system (AR unless another
     * is given) and the saved status.
     */
    public void setConstantData(DynamicObject targetBill, String systemSource) {
        targetBill.set("systemsource", systemSource == null ? SYSTEM_SOURCE_AR : systemSource);
        targetBill.set("billstatus", BILL_STATUS_SAVE);
    }

    /**
     * The tax rate (a fraction such as "0.13000") without trailing zeros.
     */
    public BigDecimal execTaxRate(String rate) {
        return new BigDecimal(rate).stripTrailingZeros();
    }

    /**
     * Turns a foreign discount into the local amount: divided by the rate under quotation "1",
     * otherwise multiplied, at 2 decimals. No discount or no rate gives zero.
     */
    public BigDecimal calToAmount(String quotation, BigDecimal exrate, BigDecimal foreignDiscount, DynamicObject fromCurrency) {
        if (foreignDiscount == null || foreignDiscount.signum() == 0 || exrate == null || exrate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        if ("1".equals(quotation)) {
            return foreignDiscount.divide(exrate, AMT_PRECISION, RoundingMode.HALF_UP);
        }
        return foreignDiscount.multiply(exrate).setScale(AMT_PRECISION, RoundingMode.HALF_UP);
    }

    /**
     * The gift row of a gift or fully discounted item: it offsets the item in full, so that item and
     * row together are worth nothing on the invoice.
     */
    public DynamicObject dealPresentItem(ArBill2OriginalBillCommonUtil handler, boolean isFrom, int seq, DynamicObject itemRow, boolean hsbz) {
        DynamicObject row = handler.newOffsetRow(seq, itemRow, null);
        row.set("amount", itemRow.getBigDecimal("amount").negate());
        row.set("tax", itemRow.getBigDecimal("tax").negate());
        row.set("taxamount", itemRow.getBigDecimal("taxamount").negate());
        if (isFrom) {
            row.set("fromamount", itemRow.getBigDecimal("fromamount").negate());
            row.set("fromtax", itemRow.getBigDecimal("fromtax").negate());
            row.set("fromtaxamount", itemRow.getBigDecimal("fromtaxamount").negate());
        } else {
            setFromAsLocal(row);
        }
        row.set("remainvalidamount", row.get(hsbz ? "taxamount" : "amount"));
        return row;
    }

    /**
     * The discount row of an item: the discount's amount, tax and tax-inclusive amount as negative
     * values, so that item and row together give the net invoice value. Its foreign values are its
     * local ones until dealItemFromInfo fills them on a foreign bill. The row takes goodsName, or the
     * item's goods name when null.
     */
    public DynamicObject createNewRow(int seq, DynamicObject itemRow, BigDecimal discountWithTax, BigDecimal discountAmount,
        BigDecimal discountTax, String goodsName, boolean hsbz) {
        DynamicObject row = newOffsetRow(seq, itemRow, goodsName);
        row.set("amount", discountAmount.negate());
        row.set("tax", discountTax.negate());
        row.set("taxamount", discountWithTax.negate());
        setFromAsLocal(row);
        row.set("remainvalidamount", row.get(hsbz ? "taxamount" : "amount"));
        return row;
    }

    /**
     * The foreign values of a discount row: the item's foreign discount split at the tax rate in
     * the currency's precision, as negative values.
     */
    public void dealItemFromInfo(DynamicObject discountRow, BigDecimal rate, DynamicObject itemRow, DynamicObject fromCurrency) {
        BigDecimal fromDiscount = itemRow.getBigDecimal("fromdiscountamount");
        BigDecimal fromAmount = fromDiscount.divide(BigDecimal.ONE.add(rate), fromCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
        discountRow.set("fromamount", fromAmount.negate());
        discountRow.set("fromtax", fromDiscount.subtract(fromAmount).negate());
        discountRow.set("fromtaxamount", fromDiscount.negate());
    }

    /**
     * The local totals of the header: invoice amount, tax, and their sum.
     */
    public void setCurrencyAndAmount(ExtendedDataEntity target, BigDecimal invoiceAmount, BigDecimal totalTax) {
        target.setValue("invoiceamount", invoiceAmount);
        target.setValue("totaltax", totalTax);
        target.setValue("totalamount", invoiceAmount.add(totalTax));
    }

    /**
     * Whether an item with both a material and an expense item takes the material: yes unless the
     * stored invoice setting ArBillPushChooseExpenseItem is "true".
     */
    public boolean bothItemExistChooseMaterial(DynamicObject targetBill) {
        if (chooseMaterial == null) {
            chooseMaterial = !VerifyServiceHelper.isInvoiceConfigOn(CHOOSE_EXPENSE_ITEM);
        }
        return chooseMaterial;
    }

    /**
     * Drops what this conversion kept (source bills, targets, settings).
     */
    public void clear() {
        sourceBills.clear();
        targetSourceIds.clear();
        chooseMaterial = null;
    }

    /**
     * Hands a batch of finished bills to the invoice program's service, which sets its values on
     * them; the caller reuses its list, so a copy goes.
     */
    public void setOriginalBillValueByInvoke(List<DynamicObject> bills) {
        OriginalBillValueService.setOriginalBillValue(new ArrayList<>(bills));
    }

    /**
     * A new row of the item's entry after the item: its seq, the item's source, goods and tax rate,
     * marked as an offsetting row; the item is marked as offset.
     */
    private DynamicObject newOffsetRow(int seq, DynamicObject itemRow, String goodsName) {
        DynamicObject row = new DynamicObject(itemRow.getDataEntityType());
        row.set("seq", seq);
        row.set("billsourceid", itemRow.get("billsourceid"));
        row.set("materielfield", itemRow.get("materielfield"));
        row.set("expenseitem", itemRow.get("expenseitem"));
        row.set("spbm", itemRow.get("spbm"));
        row.set("goodsname", goodsName == null ? itemRow.get("goodsname") : goodsName);
        row.set("origoodsname", itemRow.get("origoodsname"));
        row.set("taxrate", itemRow.get("taxrate"));
        row.set("rowtype", ROW_DISCOUNT);
        itemRow.set("rowtype", ROW_DISCOUNTED);
        return row;
    }

    private void setFromAsLocal(DynamicObject row) {
        row.set("fromamount", row.get("amount"));
        row.set("fromtax", row.get("tax"));
        row.set("fromtaxamount", row.get("taxamount"));
    }
}
