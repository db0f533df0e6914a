/*
 * Reads the links between source and target bills that a push records (entity botp_billlink:
 * which bill and entry a target bill was made from), in both directions.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOTPHelper {

    /** Entity whose rows are the recorded links between bills. */
    private static final String BILL_LINK = "botp_billlink";

    /**
     * Returns, for each target bill that has any, the ids of the bills of upEntity it was made
     * from directly.
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String targetEntity, String upEntity, Long[] targetIds) {
        QFilter filter = new QFilter("tbillentity", "=", targetEntity);
        filter.and(new QFilter("tbillid", "in", Arrays.asList(targetIds)));
        filter.and(new QFilter("sbillentity", "=", upEntity));
        return groupIds(QueryServiceHelper.query(BILL_LINK, "tbillid,sbillid", new QFilter[] {filter}), "tbillid", "sbillid");
    }

    /**
     * Returns, for every given source bill, the ids of the bills of targetEntity made from it
     * directly that are still stored as targetBillEntity bills (an empty set when there is none).
     */
    public static Map<Long, Set<Long>> findDirtTargetBillIds(String srcEntity, Long[] srcIds, String targetEntity, String targetBillEntity) {
        Map<Long, Set<Long>> targetIds = new HashMap<>(srcIds.length);
        for (Long srcId : srcIds) {
            targetIds.put(srcId, new HashSet<Long>());
        }
        QFilter filter = new QFilter("sbillentity", "=", srcEntity);
        filter.and(new QFilter("sbillid", "in", Arrays.asList(srcIds)));
        filter.and(new QFilter("tbillentity", "=", targetEntity));
        Map<Long, List<Long>> linked = groupIds(QueryServiceHelper.query(BILL_LINK, "sbillid,tbillid", new QFilter[] {filter}), "sbillid", "tbillid");
        Set<Long> linkedTargetIds = new HashSet<>();
        for (List<Long> ids : linked.values()) {
            linkedTargetIds.addAll(ids);
        }
        Set<Long> storedIds = new HashSet<>(linkedTargetIds.size());
        for (DynamicObject bill : QueryServiceHelper.query(targetBillEntity, "id", new QFilter[] {new QFilter("id", "in", linkedTargetIds)})) {
            storedIds.add(bill.getLong("id"));
        }
        for (Map.Entry<Long, List<Long>> entry : linked.entrySet()) {
            for (Long targetId : entry.getValue()) {
                if (storedIds.contains(targetId)) {
                    targetIds.get(entry.getKey()).add(targetId);
                }
            }
        }
        return targetIds;
    }

    /**
     * Returns, for each source bill with any, the ids of the bills of targetEntity made directly
     * from the given entries (entryKey rows) of the given source bills.
     */
    public static Map<Long, List<Long>> loadNearTarBillIds(String srcEntity, String entryKey, Long[] billIds, Long[] entryIds, String targetEntity) {
        QFilter filter = new QFilter("sbillentity", "=", srcEntity);
        filter.and(new QFilter("sbillid", "in", Arrays.asList(billIds)));
        filter.and(new QFilter("sentryentity", "=", entryKey));
        filter.and(new QFilter("sentryid", "in", Arrays.asList(entryIds)));
        filter.and(new QFilter("tbillentity", "=", targetEntity));
        return groupIds(QueryServiceHelper.query(BILL_LINK, "sbillid,tbillid", new QFilter[] {filter}), "sbillid", "tbillid");
    }

    private static Map<Long, List<Long>> groupIds(List<DynamicObject> links, String keyField, String valueField) {
        Map<Long, Set<Long>> grouped = new HashMap<>(links.size());
        for (DynamicObject link : links) {
            Long key = link.getLong(keyField);
            Set<Long> values = grouped.get(key);
            if (values == null) {
                values = new LinkedHashSet<>();
                grouped.put(key, values);
            }
            values.add(link.getLong(valueField));
        }
        Map<Long, List<Long>> result = new HashMap<>(grouped.size());
        for (Map.Entry<Long, Set<Long>> entry : grouped.entrySet()) {
            result.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return result;
    }
}
