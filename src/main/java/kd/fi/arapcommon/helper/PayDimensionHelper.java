/*
 * Receipt dimension of a receivable bill: a stored setting (ar_paydimension, one per org) names
 * the fields whose values must match between the bill's rows and the receipts it settles, and
 * these helpers turn the bill's row values into a filter on cas_recbill or ar_receivedbill.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PayDimensionHelper {

    /** Stored receipt dimension settings: org, enable, and one "entry" row a dimension field. */
    private static final String PAY_DIMENSION = "ar_paydimension";

    /** The ar_003 value under which bills are settled by their plan rows ("planentity"). */
    private static final int SETTLE_BY_PLAN = 1;

    /**
     * Returns the id of the enabled receipt dimension setting of the bill's org, or null when the
     * org has none.
     */
    public static Long getPayDimensionId(DynamicObject finBill) {
        DynamicObject org = finBill.getDynamicObject("org");
        if (org == null) {
            return null;
        }
        DynamicObject setting = QueryServiceHelper.queryOne(PAY_DIMENSION, "id", new QFilter[] {
            new QFilter("org", "=", org.getPkValue()), new QFilter("enable", "=", Boolean.TRUE)});
        return setting == null ? null : setting.getLong("id");
    }

    /**
     * True when the AR settle parameter (ar_003) settles by plan rows.
     */
    public static boolean isPlanSettle(int settleParam) {
        return settleParam == SETTLE_BY_PLAN;
    }

    /**
     * Reads the dimension values of each row of the bill's entries (the plan-row field keys when
     * the settle parameter settles by plan, else the detail-row ones). Each distinct combination
     * is kept once, in row order, keyed by its joined values; a combination maps each dimension
     * row id of the setting to the value. With skipIncomplete, rows lacking a value are left out.
     *
     * @param entity the bill entity the entries belong to
     */
    public static LinkedHashMap<String, Map<String, Object>> extractMainDimCombosFromEntries(String entity, Long dimId,
            int settleParam, boolean skipIncomplete, DynamicObjectCollection entries) {
        LinkedHashMap<String, Map<String, Object>> combos = new LinkedHashMap<>();
        String fieldColumn = isPlanSettle(settleParam) ? "planfield" : "entryfield";
        List<DynamicObject> dims = loadDimensions(dimId);
        for (DynamicObject row : entries) {
            Map<String, Object> combo = new LinkedHashMap<>();
            StringBuilder key = new StringBuilder();
            boolean complete = true;
            for (DynamicObject dim : dims) {
                Object value = row.get(dim.getString(fieldColumn));
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                if (value == null || "".equals(value) || Long.valueOf(0L).equals(value)) {
                    complete = false;
                }
                combo.put(String.valueOf(dim.get("dimrowid")), value);
                key.append(value).append('|');
            }
            if (!dims.isEmpty() && (complete || !skipIncomplete)) {
                combos.put(key.toString(), combo);
            }
        }
        return combos;
    }

    /**
     * Builds the filter on cas_recbill (the setting's recfield paths) or ar_receivedbill
     * (receivedfield paths) that matches any of the combinations; null when there are none.
     */
    public static QFilter buildPreEntryDimFilter(String billType, Long dimId, Collection<Map<String, Object>> combos) {
        String pathColumn = "cas_recbill".equals(billType) ? "recfield" : "receivedfield";
        List<DynamicObject> dims = loadDimensions(dimId);
        QFilter filter = null;
        for (Map<String, Object> combo : combos) {
            QFilter comboFilter = null;
            for (DynamicObject dim : dims) {
                QFilter condition = new QFilter(dim.getString(pathColumn), "=", combo.get(String.valueOf(dim.get("dimrowid"))));
                if (comboFilter == null) {
                    comboFilter = condition;
                } else {
                    comboFilter.and(condition);
                }
            }
            if (filter == null) {
                filter = comboFilter;
            } else if (comboFilter != null) {
                filter.or(comboFilter);
            }
        }
        return filter;
    }

    private static List<DynamicObject> loadDimensions(Long dimId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(PAY_DIMENSION,
            "entry.id dimrowid,entry.entryfield entryfield,entry.planfield planfield,entry.recfield recfield,entry.receivedfield receivedfield",
            new QFilter[] {new QFilter("id", "=", dimId)});
        return new ArrayList<>(rows);
    }
}
