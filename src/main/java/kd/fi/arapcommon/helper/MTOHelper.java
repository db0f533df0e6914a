/*
 * Make-to-order tracking of materials: the trace ways set for each material in an org, from the
 * stored bd_materialtraceway rows (masterid, org, traceway number).
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MTOHelper {

    private MTOHelper() {
    }

    /**
     * Maps each material master id to the numbers of its trace ways in the org; a material with
     * none, or no org, has no entry.
     */
    public static Map<Long, List<String>> getMaterialToTraceWayMap(Set<Long> materialMasterIds, DynamicObject org) {
        Map<Long, List<String>> traceWays = new HashMap<>(materialMasterIds.size());
        if (org == null) {
            return traceWays;
        }
        QFilter[] filters = {new QFilter("masterid", "in", materialMasterIds), new QFilter("org", "=", org.getLong("id"))};
        for (DynamicObject row : QueryServiceHelper.query("bd_materialtraceway", "masterid, traceway", filters)) {
            traceWays.computeIfAbsent(row.getLong("masterid"), k -> new ArrayList<>()).add(row.getString("traceway"));
        }
        return traceWays;
    }
}
