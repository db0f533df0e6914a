/*
 * Import hooks of the revenue confirmation bill form: imported bills are marked as entered by hand,
 * a header confirm rate outside -100..100 is refused as the form refuses it, and imported rows get
 * the confirm defaults a new bill's row gets (the header rate, and confirm, unverified and
 * unrecognised quantities from it).
 */
package kd.fi.ar.formplugin.formservice.revcfm;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.PageCache;
import kd.fi.ar.formplugin.formservice.fin.ShipmentInvoiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.UnitConvertHelper;

public class RevCfmBillImportHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final IDataModel model;

    public RevCfmBillImportHelper(IDataModel model, PageCache pageCache) {
        this.model = model;
    }

    /**
     * Imported bills without a source type are manual bills, as a bill created on the form is.
     */
    public void initImportData(InitImportDataEventArgs e) {
        for (Map<String, Object> bill : e.getSourceDataList()) {
            bill.putIfAbsent("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
        }
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
        Object rate = e.getSourceData().get("confirmrate");
        if (rate != null && new BigDecimal(rate.toString()).abs().compareTo(HUNDRED) > 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("表头的收入确认比例(%)必须大于等于-100并且小于等于100。",
                "RevCfmBillImportHelper_0", "fi-ar-formplugin"));
        }
    }

    /**
     * Each imported row takes the header confirm rate (100 when the bill gives none); its confirm,
     * unverified and unrecognised quantities are its quantity at that rate, rounded by the row's
     * unit as the form rounds them, and their base quantities follow through the unit coefficient. Rows then get their shipment-invoice setting.
     */
    public void afterImportData(ImportDataEventArgs e) {
        BigDecimal rate = (BigDecimal) model.getValue("confirmrate");
        if (rate.signum() == 0) {
            rate = HUNDRED;
            model.setValue("confirmrate", rate);
        }
        int rowCount = model.getEntryRowCount("entry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", i);
            BigDecimal qty = ((BigDecimal) model.getValue("e_quantity", i)).multiply(rate).divide(HUNDRED)
                .setScale(UnitConvertHelper.getPrecision(measureUnit), UnitConvertHelper.getPrecisionType(measureUnit));
            BigDecimal baseQty = UnitConvertHelper.getBaseunitqty(qty, (BigDecimal) model.getValue("e_unitcoefficient", i),
                (DynamicObject) model.getValue("e_baseunitid", i));
            model.beginInit();
            model.setValue("e_confirmrate", rate, i);
            model.setValue("e_confirmqty", qty, i);
            model.setValue("e_unverifyqty", qty, i);
            model.setValue("e_unrecqty", qty, i);
            model.setValue("e_confirmbaseqty", baseQty, i);
            model.setValue("e_unverifybaseqty", baseQty, i);
            model.setValue("e_unrecbaseqty", baseQty, i);
            model.endInit();
        }
        ShipmentInvoiceHelper.processShipmentInvoice(model, "entry", "ar_revcfmbill_project_BT_S");
    }
}
