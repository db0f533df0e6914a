/*
 * Converts financial receivable bills (ar_finarbill) into invoice application bills
 * (sim_original_bill) during a push conversion. Before rows are built, beforeBuildRowCondition
 * caps the number of bills against a configured limit. It then rejects bills whose upstream chain
 * already reached an invoice application, through checkSrcIsOriginalBill and, unless the
 * pre-original workflow config is enabled, pushCheck. After conversion, afterConvert walks each
 * target bill's item rows, fills names, codes and tax rates, inserts discount or gift rows, and
 * sums local and foreign amounts and taxes onto the header. One ArBill2OriginalBillCommonUtil
 * instance serves all of afterConvert; it is cleared and then receives the finished bills in
 * batches sized by a second configured limit.
 */
package kd.fi.ar.formplugin.botp.cv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.util.UUID;
import kd.fi.arapcommon.convert.ArConvertVerifyHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;

public class ArBill2OriginalBillPlugin extends AbstractConvertPlugIn {

    /**
     * Used for entry logging and for timing lines that report each phase's duration in whole
     * seconds.
     */
    private static final Log LOGGER = LogFactory.getLog(ArBill2OriginalBillPlugin.class);

    /**
     * Compared case-insensitively with the number of the target bill's fromcurr; any other number
     * marks the bill as foreign currency, which routes discounts through calToAmount and
     * dealItemFromInfo.
     */
    private static final String RMB = "cny";

    /**
     * 发票金额小数位
     */
    private static final int IMC_AMT_PRECISION = 2;

    /**
     * 发票数量小数位
     */
    private static final int IMC_NUM_PRECISION = 8;

    public static final String	NULL	= "NULL";
    public static final String	PERCENT	= "PERCENT";
    public static final String	TOTAL	= "TOTAL";
    /**
     * Discount mode value marking an item as a gift; such items, like fully discounted ones, get a
     * row from dealPresentItem instead of a split discount row.
     */
    public static final String	GIFT	= "GIFT";

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        LOGGER.info("ArBill2OriginalBillPlugin beforeBuildRowCondition enter");
        super.beforeBuildRowCondition(e);
        Date start = new Date();

        // Selected keys go into a set for the count check and into a key-to-bill-number map that
        // is used only to name offending bills in error messages; duplicate keys collapse, so the
        // count is of distinct bills.
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        HashMap<Long, String> idAndBillNoMap = new HashMap<>(selectedRows.size());
        Set<Long> pks = new HashSet<>(selectedRows.size());

        for (ListSelectedRow row : selectedRows) {
            Long pk = (Long)row.getPrimaryKeyValue();
            pks.add(pk);
            idAndBillNoMap.put(pk, row.getBillNo());
        }
        // The count may equal the limit and only exceeding it aborts the push; with the default of
        // 1000, 1001 distinct bills throw before any upstream query runs.
        int limit = queryBatchBillLimit();
        if (pks.size() > limit) {
            throw new KDBizException(
                ResManager.loadKDString("应收每次下推单据数量需小于“%s”。", "BusArBill2OriginalBillPlugin_3",
                    "fi-ar-formplugin", new Object[] {limit}));
        }
        // The checks run in this order, and the two shown below each throw a KDBizException that
        // ends the push before any later check queries the database.
        BizExtendHelper.verifyHasSameTarBill(new ArConvertVerifyHelper(), e, this.getSrcMainType().getExtendName(),
            "ar_invoice");
        checkSrcIsOriginalBill(idAndBillNoMap);
        // 未启用原单流程配置时，才校验上游暂估应收单的开票情况
        if(!VerifyServiceHelper.enablePreOriginalWfConfig(true)){
            pushCheck(idAndBillNoMap);
        }
        Date end = new Date();
        // Durations are truncated to whole seconds, so a phase shorter than one second logs 0.
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "beforeBuildRowCondition", timeDifferenceSecond(start, end)));
    }

    /**
     * 财务应收单的上游已存在开票申请，不允许重复下推
     * 
     * @param idAndBillNoMap
     *            待下推的单据ID和编号
     */
    private void checkSrcIsOriginalBill(Map<Long, String> idAndBillNoMap) {
        Set<Long> pks = idAndBillNoMap.keySet();
        StringBuilder errMsg = new StringBuilder();
        // Any bill key present in the returned map is treated as having an invoice application
        // upstream, whatever ids its list holds.
        Map<Long, List<Long>> srcIdMap = BOTPHelper.loadNearUpBillIds("ar_finarbill", "sim_original_bill", pks.toArray(new Long[0]));
        if(!srcIdMap.isEmpty()) {
            for (Map.Entry<Long, List<Long>> entry : srcIdMap.entrySet()) {
                Long key = entry.getKey();

                // Offending bill numbers are joined with '、' so a single exception lists every
                // conflict; keys with no bill number in the map are skipped.
                String billNo = idAndBillNoMap.get(key);
                if (!StringUtils.isEmpty(billNo)) {
                    if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
                        errMsg.append('、');
                    }
                    errMsg.append(billNo);
                }
            }
        }
        // Throwing only after the loop reports all conflicting bills together rather than one per
        // attempt.
        if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("财务应收单据：%s，上游已存在开票申请，不允许重复下推。", "ArBill2OriginalBillPlugin_2",
                    "fi-ar-formplugin", new Object[] {errMsg.toString()}));
        }

    }
    /**
     * 校验上游暂估应收单或同源暂估应收单是否已下推开票申请，若已下推则不允许财务应收单再下推开票。
     * 
     * @param idAndBillNoMap
     *            待下推的财务应收单ID和编号
     */
	private void pushCheck(HashMap<Long, String> idAndBillNoMap) {
		// First phase: gathers every estimated receivable (ar_busbill) directly upstream of the
		// pushed bills and flattens all id lists into one array, so that a single downstream
		// lookup covers them all.
		Set<Long> finArBillIds = idAndBillNoMap.keySet();
		StringBuilder errMsg = new StringBuilder();
		// 查询财务应收单的上游暂估应收单
		Map<Long, List<Long>> srcIdMap = BOTPHelper.loadNearUpBillIds("ar_finarbill", "ar_busbill", finArBillIds.toArray(new Long[0]));
		if (!srcIdMap.isEmpty()) {
			List<Long> srcBusArIds = new ArrayList<>(8);
			for (Map.Entry<Long, List<Long>> entry : srcIdMap.entrySet()) {
				List<Long> vList = entry.getValue();
				srcBusArIds.addAll(vList);
			}
			// 暂估应收单是否已下推开票申请
			Map<Long, Set<Long>> dirtTargetBillIdMap = BOTPHelper.findDirtTargetBillIds("ar_busbill", srcBusArIds.toArray(new Long[0]), "sim_original_bill", "sim_original_bill");
			// Each key with a non-empty set of downstream sim_original_bill ids counts as an
			// estimated bill that has already been invoiced.
			if (!dirtTargetBillIdMap.isEmpty()) {
				// 取所对应的财务应收单编号
				for (Map.Entry<Long, List<Long>> map : srcIdMap.entrySet()) {
					Long key = map.getKey();
					List<Long> value = map.getValue();
					for (Map.Entry<Long, Set<Long>> entryMap : dirtTargetBillIdMap.entrySet()) {
						Long entryKey = entryMap.getKey();
						Set<Long> entryMapValue = entryMap.getValue();
						if (!entryMapValue.isEmpty() && value.contains(entryKey)) {
							String finArBillNo = idAndBillNoMap.get(key);
							if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
								errMsg.append('、');
							}
							errMsg.append(finArBillNo);
						}
					}
				}
			}
		}
		// First-phase conflicts throw here, so the same-source query below runs only when no
		// direct upstream estimated bill was invoiced.
		if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
			throw new KDBizException(ResManager.loadKDString("财务应收单据：%s，上游暂估应收单已开票，财务应收单不允许再下推开票。", "ArBill2OriginalBillPlugin_0",
			    "fi-ar-formplugin", new Object[] {errMsg.toString()}));
		}
		
		// Second phase starts with an empty message and rereads org, bill number and source type
		// and number of the pushed bills from the database.
		errMsg = new StringBuilder();
		DynamicObjectCollection finArCol = QueryServiceHelper.query("ar_finarbill", "id,org,billno,sourcebilltype,sourcebillno",
		    new QFilter[] {new QFilter("id", "in", idAndBillNoMap.keySet())});

		Set<Long> orgIds = new HashSet<>(8);
		Set<String> sourceBillTypes = new HashSet<>(8);
		Set<String> sourceBillNos = new HashSet<>(8);
		// Keyed by source bill number so that a matched estimated bill can be traced back to the
		// pushed bill's number; when two pushed bills share a source number, the later one read
		// stays in the map.
		Map<String, String> srcBillNoNoMap = new HashMap<>(8);
		for (DynamicObject finArInfo : finArCol) {
			orgIds.add(finArInfo.getLong("org"));
			String sourceBillType = finArInfo.getString("sourcebilltype");
			if (!StringUtils.isEmpty(sourceBillType)) {
				sourceBillTypes.add(sourceBillType);
			}
			String sourceBillNo = finArInfo.getString("sourcebillno");
			if (!StringUtils.isEmpty(sourceBillNo)) {
				sourceBillNos.add(sourceBillNo);
			}

			String billNo = finArInfo.getString("billno");
			srcBillNoNoMap.put(sourceBillNo, billNo);
		}
		// 查询同源的暂估应收单
		QFilter filter = new QFilter("org", "in", orgIds);
		filter.and(new QFilter("sourcebilltype", "in", sourceBillTypes));
		filter.and(new QFilter("sourcebillno", "in", sourceBillNos));
		// Selecting entry.id yields one row per entry, so a bill with three entries returns three
		// rows with the same id; the sets below collapse the repeats.
		DynamicObjectCollection busArBillCol = QueryServiceHelper.query("ar_busbill", "id,sourcebillno,entry.id",
		    new QFilter[] {filter});
		if (!busArBillCol.isEmpty()) {
			Set<Long> busArBillIdSet = new HashSet<>(busArBillCol.size());
			Set<Long> busArBillEntryIdSet = new HashSet<>(busArBillCol.size());
			for (DynamicObject busArBill : busArBillCol) {
				busArBillIdSet.add(busArBill.getLong("id"));
				busArBillEntryIdSet.add(busArBill.getLong("entry.id"));
			}
			// Downstream sim_original_bill records are looked up at entry level; any estimated
			// bill id that appears as a key counts as invoiced.
			Map<Long, List<Long>> targetBillIdMap = BOTPHelper.loadNearTarBillIds("ar_busbill", "entry", busArBillIdSet.toArray(new Long[0]),
			    busArBillEntryIdSet.toArray(new Long[0]), "sim_original_bill");
			if (!targetBillIdMap.isEmpty()) {
				// The scan runs over the per-entry rows, so an invoiced estimated bill with
				// several entries appends its mapped financial bill number once per row.
				for (DynamicObject busArBillInfo : busArBillCol) {
					Long busArBillId = busArBillInfo.getLong("id");
					if (targetBillIdMap.containsKey(busArBillId)) {
						String sourceBillNo = busArBillInfo.getString("sourcebillno");
						String finArBillNo = srcBillNoNoMap.get(sourceBillNo);
						if (!StringUtils.isEmpty(finArBillNo)) {
							if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
								errMsg.append('、');
							}
							errMsg.append(finArBillNo);
						}
					}
				}
			}
		}
		if (errMsg.length() > 0 && !"".equals(errMsg.toString())) {
			throw new KDBizException(
			    ResManager.loadKDString("财务应收单据：%s，存在同源且已开票的暂估应收单，财务应收单不允许再下推开票。", "ArBill2OriginalBillPlugin_1",
			        "fi-ar-formplugin", new Object[] {errMsg.toString()}));
		}
	}

    /**
     * Does nothing and does not call the base implementation, so the query parameters are left as
     * built.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // date0 to date3 bracket three phases, source map fill, item processing and batched
        // interface calls, and each duration is logged.
        Date date0 = new Date();
        ArBill2OriginalBillCommonUtil handler = getArBill2OriginalBillUtil();

        // Only entities of the target main type are processed; each carries its converted
        // DynamicObject and its source rows under "ConvertSource".
        ExtendedDataEntity[] billExtendDataEntityArr = e.getTargetExtDataEntitySet().FindByEntityKey(this.getTgtMainType().getName());

        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        // fillSourceMap fills sourceMap with source bills keyed by id; the later lookups by the
        // first source row, by billsourceid and in getSourceItem all depend on it.
        HashMap<Object, DynamicObject> sourceMap = new HashMap<>(srcfldPro.size());
        handler.fillSourceMap(billExtendDataEntityArr, srcfldPro, sourceMap, getSrcMainType().getName());
        // All target bills of one conversion share a batch prefix and get a running serial, giving
        // values such as "100_<batch>_0" and then "100_<batch>_1" in originbillseq.
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        int serialNo = 0;
        ArrayList<DynamicObject> entitys = new ArrayList<>(billExtendDataEntityArr.length);
        Date date1 = new Date();
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "fillSourceMap", timeDifferenceSecond(date0, date1)));

        for (ExtendedDataEntity entity : billExtendDataEntityArr) {
            DynamicObject dataEntity = entity.getDataEntity();
            //带出的分录行
            @SuppressWarnings("unchecked")
            List<DynamicObject> sourceBillRows = (List<DynamicObject>)entity.getValue("ConvertSource");

            // The header's source bill comes from the first source row only; its recamount is the
            // default for every item row until a row's billsourceid resolves another bill.
            DynamicObject sourceObj = sourceMap.get(srcfldPro.get("id").getValue(sourceBillRows.get(0)));

            handler.setRemark(dataEntity);
            handler.setBillNoByDB(dataEntity);
            // 是否外币
            boolean isFrom = !RMB.equalsIgnoreCase(dataEntity.getDynamicObject("fromcurr").getString("number"));
            // 设置买卖双方信息等字段
            handler.setBuyerAndSallerInfo(entity, sourceObj);
            handler.setConstantData(dataEntity, null);
            // 设置执行的序列
            dataEntity.set("originbillseq", batchNumber + serialNo);// 下推号
            serialNo++;
            // 源单应收金额
            BigDecimal recAmount = sourceObj.getBigDecimal("recamount");
            // 初始化发票金额和税额
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;

            BigDecimal totalFromAmount = BigDecimal.ZERO;
            BigDecimal totalFromTax = BigDecimal.ZERO;

            // A bill that already exists in the database starts its totals from its stored invoice
            // amount, tax and foreign amounts, so the converted items add to them instead of
            // replacing them.
            if (dataEntity.getDataEntityState().getFromDatabase()) {
                DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill",
                    String.join(",", "invoiceamount", "totaltax", "totalamount", "foreigninvoiceamount", "foreigntax"),
                    new QFilter("id", "=", dataEntity.getPkValue()).toArray());
                if (bill != null) {
                    invoiceAmount = bill.getBigDecimal("invoiceamount");
                    totalTax = bill.getBigDecimal("totaltax");

                    totalFromAmount = bill.getBigDecimal("foreigninvoiceamount");
                    totalFromTax = bill.getBigDecimal("foreigntax");
                }
            }
            // sourceItemSeq indexes the ConvertSource rows and advances once per original item;
            // inserted rows are skipped through i++, so the n-th original item stays paired with
            // the n-th source row.
            int sourceItemSeq = 0;
            //明细
            DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("sim_original_bill_item");
            if (items.size() > 0) {
                // Rows are renumbered in display order and inserted rows are counted too: an item
                // followed by its discount row gets 1 and 2, and the next item gets 3.
                int seqIncrement = 0;
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject tgtEntryRow = items.get(i);
                    String finarBillId = tgtEntryRow.getString("billsourceid");
                    if (StringUtils.isNotBlank(finarBillId)) {
                        // Per-row override: when the item names a source bill found in sourceMap,
                        // that bill's recamount decides whether discount handling applies to this
                        // row.
                        DynamicObject finarBill = sourceMap.get(Long.parseLong(finarBillId));
                        if (finarBill != null) {
                            recAmount = finarBill.getBigDecimal("recamount");
                        }
                    }

                    // These ids locate the source entry whose local amounts, when found, replace
                    // the rate-based discount split further down.
                    long sourceItemPk = (long)srcfldPro.get("entry.id").getValue(sourceBillRows.get(sourceItemSeq));
                    long sourcePk = (long)srcfldPro.get("id").getValue(sourceBillRows.get(sourceItemSeq));

                    seqIncrement++;
                    tgtEntryRow.set("seq", seqIncrement);
                    setNameAndSpbm(handler, dataEntity, tgtEntryRow);
                    // 获取税率的值
                    BigDecimal rateValue = handler.execTaxRate(new BigDecimal(tgtEntryRow.getString("taxrate"))
                        .divide(new BigDecimal("100"), 5, RoundingMode.HALF_UP).toPlainString());
                    // 税率设置
                    tgtEntryRow.set("taxrate", rateValue.toPlainString());
                    // 折扣额
                    String discountMode = tgtEntryRow.getString("discountmode");
                    // Currency, quotation and exrate matter only in the foreign branch, where
                    // calToAmount turns the foreign discount into a local tax-inclusive amount;
                    // local bills read discountamount directly.
                    DynamicObject fromCurrency = (DynamicObject)dataEntity.get("fromcurr");
                    String quotation = (String)entity.getValue("quotation");
                    BigDecimal discountAmtWithTax;
                    if (isFrom) {
                        BigDecimal exrate = (BigDecimal)entity.getValue("exrate");
                        discountAmtWithTax = handler.calToAmount(quotation, exrate, tgtEntryRow.getBigDecimal("fromdiscountamount"), fromCurrency);// 折扣金额本币_含税
                    } else {
                        discountAmtWithTax = tgtEntryRow.getBigDecimal("discountamount");// 折扣金额本币_含税
                    }
                    DynamicObject discountItemNew;
                    // An hsbz value of "1" marks tax-inclusive pricing; it selects taxamount over
                    // amount for remainvalidamount and is passed to both row builders.
                    boolean hsbzFlag = "1".equals(dataEntity.getString("hsbz"));

                    // No extra row is built when the source receivable is negative, no discount
                    // mode is set, or the local discount is zero; the item's own local and foreign
                    // amounts then go straight into the totals.
                    if (recAmount.compareTo(BigDecimal.ZERO) < 0 || StringUtils.isBlank(discountMode)
                        || BigDecimal.ZERO.compareTo(discountAmtWithTax) == 0) {
                        invoiceAmount = invoiceAmount.add((tgtEntryRow.getBigDecimal("amount")));
                        totalTax = totalTax.add(tgtEntryRow.getBigDecimal("tax"));
                        // 外币
                        totalFromAmount = totalFromAmount.add(tgtEntryRow.getBigDecimal("fromamount"));
                        totalFromTax = totalFromTax.add(tgtEntryRow.getBigDecimal("fromtax"));
                    } else {
                        boolean isPresent = GIFT.equals(discountMode);
                        BigDecimal itemRmbDiscountAmount = tgtEntryRow.getBigDecimal("discountamount");
                        BigDecimal itemTaxAmount = tgtEntryRow.getBigDecimal("taxamount");
                        // A full discount means the discount equals the tax-inclusive amount:
                        // taxamount 100 and discountamount 100 give 0, and the item is then
                        // handled like a gift.
                        boolean isAllDiscount = BigDecimal.ZERO.compareTo(itemTaxAmount.subtract(itemRmbDiscountAmount)) == 0;

                        if (isPresent || isAllDiscount) {// 赠送明细或全额折扣产生赠送明细
                            seqIncrement++;
                            // Gift and fully discounted items get a present row from
                            // dealPresentItem at the next seq; this branch does not add to the
                            // running totals.
                            discountItemNew = handler.dealPresentItem(handler, isFrom, seqIncrement, tgtEntryRow, hsbzFlag);// 赠送明细
                        } else {
                            // The discount is cleared from the item before the split because it
                            // moves to a separate row.
                            tgtEntryRow.set("discountamount", null);
                            tgtEntryRow.set("discountrate", null);

                            BigDecimal amount = tgtEntryRow.getBigDecimal("amount");
                            BigDecimal tax = tgtEntryRow.getBigDecimal("tax");

                            // The tax-inclusive discount is split at the row's tax rate and
                            // rounded half-up to 2 places: 113.00 at rate 0.13 gives amount 100.00
                            // and tax 13.00.
                            BigDecimal discountAmount = discountAmtWithTax.divide(BigDecimal.ONE.add(rateValue), IMC_AMT_PRECISION, RoundingMode.HALF_UP);
                            BigDecimal discountTax = discountAmtWithTax.subtract(discountAmount);

                            // When the source entry is found, the split becomes the absolute
                            // difference between the source and target amounts; for example,
                            // e_localamt 500 and item amount 450 give a discount amount of 50.
                            DynamicObject sourceItem = getSourceItem(sourceMap, sourcePk, sourceItemPk);
                            if (null != sourceItem) {
                                BigDecimal e_localamt = sourceItem.getBigDecimal("e_localamt");
                                BigDecimal e_taxlocalamt = sourceItem.getBigDecimal("e_taxlocalamt");
                                discountAmount = (e_localamt.subtract(amount)).abs();
                                discountTax = (e_taxlocalamt.subtract(tax)).abs();
                            }

                            // 生成折扣明细行
                            seqIncrement++;
                            // The discount row takes the next seq so that it directly follows its
                            // item; both rows then add to the local totals.
                            discountItemNew = handler.createNewRow(seqIncrement, tgtEntryRow, discountAmtWithTax, discountAmount, discountTax, null, hsbzFlag);

                            // 累计折扣行和原明细行的税额、金额
                            totalTax = totalTax.add(discountItemNew.getBigDecimal("tax"));
                            totalTax = totalTax.add(tgtEntryRow.getBigDecimal("tax"));
                            invoiceAmount = invoiceAmount.add(discountItemNew.getBigDecimal("amount"));
                            invoiceAmount = invoiceAmount.add(tgtEntryRow.getBigDecimal("amount"));

                            // For foreign bills dealItemFromInfo fills the discount row's foreign
                            // fields before they are summed below.
                            if (isFrom) {
                                // 外币时处理折扣行的原币信息
                                handler.dealItemFromInfo(discountItemNew, rateValue, tgtEntryRow, fromCurrency);
                            }

                            totalFromAmount = totalFromAmount.add(discountItemNew.getBigDecimal("fromamount"));// 外币发票金额
                            totalFromTax = totalFromTax.add(discountItemNew.getBigDecimal("fromtax"));// 外币税额
                            totalFromAmount = totalFromAmount.add(tgtEntryRow.getBigDecimal("fromamount"));
                            totalFromTax = totalFromTax.add(tgtEntryRow.getBigDecimal("fromtax"));
                        }
                        // Advancing i before inserting places the new row right after the current
                        // item, and the next iteration starts at the following original item, so
                        // inserted rows are never processed as items.
                        i++;

                        items.add(i, discountItemNew);
                    }

                    // The remaining editable amount, number and tax copy the item's final values,
                    // after any discount split, as the base for later edits.
                    if (hsbzFlag) {
                        tgtEntryRow.set("remainvalidamount", tgtEntryRow.get("taxamount"));// 含税时用含税金额
                    } else {
                        tgtEntryRow.set("remainvalidamount", tgtEntryRow.get("amount"));// 不含税时用不含税金额
                    }

                    // The tax-inclusive amounts in local and foreign currency are kept as
                    // originals before the discount fields are zeroed.
                    tgtEntryRow.set("orifromtaxamount", tgtEntryRow.getBigDecimal("fromtaxamount"));
                    tgtEntryRow.set("oritaxamount", tgtEntryRow.getBigDecimal("taxamount"));
                    tgtEntryRow.set("remainvalidnum", tgtEntryRow.get("num"));// 剩余可改数量
                    tgtEntryRow.set("remainvalidtax", tgtEntryRow.get("tax"));// 剩余可改税额
                    // Every item ends with zero discount fields, whichever branch ran.
                    tgtEntryRow.set("discountamount", 0);
                    tgtEntryRow.set("fromdiscountamount", 0);
                    sourceItemSeq++;
                }
            }
            // Local totals go through setCurrencyAndAmount; foreign totals are written directly,
            // with the total as amount plus tax, e.g. 100 + 13 = 113.
            handler.setCurrencyAndAmount(entity, invoiceAmount, totalTax);

            entity.setValue("foreigninvoiceamount", totalFromAmount);
            entity.setValue("foreigntax", totalFromTax);
            entity.setValue("foreigntotalamount", totalFromAmount.add(totalFromTax));

            entitys.add(dataEntity);
        }

        // clear runs after every bill has been processed and before the batched calls, which reuse
        // the same handler.
        handler.clear();
        Date date2 = new Date();
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "dealItem", timeDifferenceSecond(date1, date2)));


        setOriginalBillValueByInvoke(entitys, handler);
        Date date3 = new Date();
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "matchInterface", timeDifferenceSecond(date2, date3)));


    }

    /**
     * 查询源单分录行
     *
     * @param sourceMap
     * @param sourcePk
     * @param sourceItemPk
     * @return
     */
    private DynamicObject getSourceItem(HashMap<Object, DynamicObject> sourceMap, long sourcePk, long sourceItemPk) {
        // sourcePk must be a key of sourceMap; the entry whose id equals sourceItemPk is returned,
        // or null when none matches, and the caller then keeps the rate-based split.
        DynamicObject sourceBill = sourceMap.get(sourcePk);
        DynamicObjectCollection items = sourceBill.getDynamicObjectCollection("entry");
        for (DynamicObject item : items) {
            if (sourceItemPk == item.getLong("id")) {
                return item;
            }
        }
        return null;
    }

    /**
     * 设置商品名称和商品编码
     *
     * @param handler
     * @param dataEntity
     * @param tgtEntryRow
     */
    private void setNameAndSpbm(ArBill2OriginalBillCommonUtil handler, DynamicObject dataEntity, DynamicObject tgtEntryRow) {
        String expenseItemName = null;
        String materialName = null;
        String materialNumber = null;
        String expenseNumber = null;

        DynamicObject itemMaterial = tgtEntryRow.getDynamicObject("materielfield"); // 物料
        if (null != itemMaterial) {
            materialName = itemMaterial.getString("name");
            materialNumber = itemMaterial.getString("number");
        }

        DynamicObject itemExpense = tgtEntryRow.getDynamicObject("expenseitem"); // 费用
        if (null != itemExpense) {
            expenseItemName = itemExpense.getString("name");
            expenseNumber = itemExpense.getString("number");
        }

        String name;
        // When both a material and an expense item have names, the handler chooses per bill; the
        // reference not chosen is cleared and spbm takes the chosen number.
        if (StringUtils.isNotBlank(materialName) && StringUtils.isNotBlank(expenseItemName)) {
            // 物料和费用字段都存在时，需要判断，选择哪个字段
            boolean isChooseMaterial = handler.bothItemExistChooseMaterial(dataEntity);
            name = isChooseMaterial ? materialName : expenseItemName;
            if (isChooseMaterial) {
                tgtEntryRow.set("expenseitem", null);
                tgtEntryRow.set("spbm", materialNumber);
            } else {
                tgtEntryRow.set("materielfield", null);
                tgtEntryRow.set("spbm", expenseNumber);
            }
        } else {
            // Otherwise the name comes from whichever side has a non-blank name, and spbm is set
            // from each present object in turn, so a present expense item's number overwrites the
            // material's.
            name = StringUtils.isBlank(materialName) ? expenseItemName : materialName;
            if (null != itemMaterial) {
                tgtEntryRow.set("spbm", itemMaterial.getString("number"));
            }
            if (null != itemExpense) {
                tgtEntryRow.set("spbm", itemExpense.getString("number"));
            }
        }

        // origoodsname always receives the derived name, while goodsname keeps any value already
        // mapped and is filled only when blank.
        tgtEntryRow.set("origoodsname", name);
        if (StringUtils.isBlank(tgtEntryRow.getString("goodsname"))) {
            tgtEntryRow.set("goodsname", name);
        }
    }

    /**
     * 按配置的数量分批调用接口处理开票申请单
     * 
     * @param entitys
     */
    public void setOriginalBillValueByInvoke(List<DynamicObject> entitys, ArBill2OriginalBillCommonUtil handler) {
        // Bills are sent in chunks of the configured size: 25 bills with a limit of 10 give calls
        // with 10, 10 and 5 bills. A limit of zero or below never equals a chunk size, so every
        // bill goes in the final call.
        int limit = queryInvokeLimit();

        ArrayList<DynamicObject> partList = new ArrayList<>(entitys.size());
        for (DynamicObject bill : entitys) {

            partList.add(bill);

            if (partList.size() == limit) {
                handler.setOriginalBillValueByInvoke(partList);
                partList.clear();
            }
        }
        if (partList.size() > 0) {
            handler.setOriginalBillValueByInvoke(partList);
        }
    }

    /**
     * Returns a new util on each call; afterConvert fetches one and uses it for all of its steps.
     */
    public ArBill2OriginalBillCommonUtil getArBill2OriginalBillUtil() {
        return new ArBill2OriginalBillCommonUtil();
    }

    /**
     * 查询每批调用接口的单据数量
     */
    private int queryInvokeLimit() {
        // Reads the per-call batch size from invsm_param_configuration under
        // ArBillPushInvokeLimit; only the first matching row is used, and a missing row or
        // unparsable value falls back to 10000.
        QFilter filter = new QFilter("config_key", "=", "ArBillPushInvokeLimit");
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration", "config_type,config_key,config_value", new QFilter[] {filter});
        if (collection.length == 0) {
            return 10000;
        }
        try {
            String limit = collection[0].getString("config_value");
            return Integer.parseInt(limit);
        } catch (Exception e) {
            return 10000;
        }
    }

    /**
     * 查询单次下推单据数量
     */
    private int queryBatchBillLimit() {
        // Same lookup under ArBillPushLimit with a default of 1000; it caps how many distinct
        // bills one push may include.
        QFilter filter = new QFilter("config_key", "=", "ArBillPushLimit");
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration", "config_type,config_key,config_value", new QFilter[] {filter});
        if (collection.length == 0) {
            return 1000;
        }
        try {
            String limit = collection[0].getString("config_value");
            return Integer.parseInt(limit);
        } catch (Exception e) {
            return 1000;
        }
    }

    public static int timeDifferenceSecond(Date date1, Date date2) {
        // Integer division truncates: a span of 1999 ms gives 1, and a negative span rounds toward
        // zero.
        return (int)((date2.getTime() - date1.getTime()) / 1000);
    }

}
