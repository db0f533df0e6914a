/*
 * Keeps each row's "e_shipmentinvoice" value in step with the bill type. When the model's
 * "billtype" number equals the given project number, rows hold "B" or "C"; otherwise they are
 * cleared to "". processShipmentInvoice keeps valid existing choices, while
 * updateShipmentInvoiceByBillType resets every row.
 */
package kd.fi.ar.formplugin.formservice.fin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * @description: 装运时开票位抽取Helper类
 */
public class ShipmentInvoiceHelper {

    /**
     * Only these two values survive processShipmentInvoice on a project bill; anything else,
     * including null, becomes "C".
     */
    private static final Set<String> VALID_SHIPMENT_INVOICE_VALUES = new HashSet<>(Arrays.asList("B", "C"));

    private ShipmentInvoiceHelper() {
    }

    /**
     * Rows are counted from entryNumber, but the value is always written to "e_shipmentinvoice".
     * Example: a project bill with rows B, null and X ends as B, C, C.
     */
    public static void processShipmentInvoice(IDataModel dataModel, String entryNumber, String projectBillTypeNum) {
        boolean isProject = matchesProjectBillType(dataModel, projectBillTypeNum);
        int entryCount = dataModel.getEntryEntity(entryNumber).size();
        for (int i = 0; i < entryCount; i++) {
            if (isProject) {
                Object currentValue = dataModel.getValue("e_shipmentinvoice", i);
                if (currentValue == null || !VALID_SHIPMENT_INVOICE_VALUES.contains(currentValue.toString())) {
                    dataModel.setValue("e_shipmentinvoice", "C", i);
                }
            } else {
                dataModel.setValue("e_shipmentinvoice", "", i);
            }
        }
    }

    /**
     * Unlike processShipmentInvoice, an existing "B" is overwritten with "C" here, so a bill-type
     * change discards row choices.
     */
    public static void updateShipmentInvoiceByBillType(IDataModel dataModel, DynamicObject billType, String entryNumber, String projectBillTypeNum) {
        boolean isProject = billType != null && projectBillTypeNum.equals(billType.getString("number"));
        String defaultValue = isProject ? "C" : "";
        int entryCount = dataModel.getEntryEntity(entryNumber).size();
        for (int i = 0; i < entryCount; i++) {
            dataModel.setValue("e_shipmentinvoice", defaultValue, i);
        }
    }

    public static boolean matchesProjectBillType(IDataModel dataModel, String projectBillTypeNum) {
        DynamicObject billType = (DynamicObject) dataModel.getValue("billtype");
        return billType != null && projectBillTypeNum.equals(billType.getString("number"));
    }
}
