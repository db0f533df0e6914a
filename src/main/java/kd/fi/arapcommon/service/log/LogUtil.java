/*
 * The operation log of receivable and payable bills: each entry is stored as an arap_oplog row
 * (entity, bill number, operation, description, success, user, time).
 */
package kd.fi.arapcommon.service.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogUtil {

    private LogUtil() {
    }

    public static void addOpLog(String entity, Object billNo, String operateKey, String description, boolean success) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("arap_oplog"));
        log.set("entity", entity);
        log.set("billno", billNo == null ? null : billNo.toString());
        log.set("opkey", operateKey);
        log.set("description", description);
        log.set("success", success);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
