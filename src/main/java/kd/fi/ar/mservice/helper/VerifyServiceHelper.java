/*
 * Verification services of the receivables program, over stored settings and bills.
 */
package kd.fi.ar.mservice.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class VerifyServiceHelper {

    /**
     * True when the pre-original-bill workflow config of receivables (isAr) or payables is
     * enabled: the stored invsm_param_configuration row ArPreOriginalWfConfig (or
     * ApPreOriginalWfConfig) holds "true". No stored row means not enabled.
     */
    public static boolean enablePreOriginalWfConfig(boolean isAr) {
        return isInvoiceConfigOn(isAr ? "ArPreOriginalWfConfig" : "ApPreOriginalWfConfig");
    }

    /**
     * True when the stored invsm_param_configuration row (config_key, config_value) of the key
     * holds "true"; no stored row means off.
     */
    public static boolean isInvoiceConfigOn(String key) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("invsm_param_configuration", "config_key,config_value",
            new QFilter[] {new QFilter("config_key", "=", key)});
        return rows.length > 0 && "true".equalsIgnoreCase(rows[0].getString("config_value"));
    }

    /**
     * For each revenue confirmation bill id, whether a stored inventory cost record
     * (cal_costrecord, field bizbillid) exists for that bill.
     */
    public static Map<Long, Boolean> revInventoryCostResult(List<Long> billIds) {
        Map<Long, Boolean> result = new HashMap<>(billIds.size());
        for (Long billId : billIds) {
            result.put(billId, Boolean.FALSE);
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "bizbillid",
            new QFilter[] {new QFilter("bizbillid", "in", billIds)})) {
            result.put(row.getLong("bizbillid"), Boolean.TRUE);
        }
        return result;
    }
}
