/*
 * Checks of a push of receivable/payable bills: which of the selected bills already have a
 * target bill of a given entity.
 */
package kd.fi.arapcommon.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.arapcommon.helper.BOTPHelper;

public class ArConvertVerifyHelper {

    /**
     * Returns the numbers of the given source bills (id to bill number) that were already pushed to
     * a stored bill of targetEntity, in the order of the map.
     */
    public List<String> getBillNosHasTarBill(String srcEntity, Map<Long, String> idAndBillNoMap, String targetEntity) {
        List<String> billNos = new ArrayList<>();
        if (idAndBillNoMap.isEmpty()) {
            return billNos;
        }
        Map<Long, Set<Long>> targetIdMap = BOTPHelper.findDirtTargetBillIds(srcEntity,
            idAndBillNoMap.keySet().toArray(new Long[0]), targetEntity, targetEntity);
        for (Map.Entry<Long, String> entry : idAndBillNoMap.entrySet()) {
            if (!targetIdMap.get(entry.getKey()).isEmpty()) {
                billNos.add(entry.getValue());
            }
        }
        return billNos;
    }
}
