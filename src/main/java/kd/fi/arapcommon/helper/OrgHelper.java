/*
 * Orgs the current user may work in, from the stored org permissions (perm_userorg rows: user,
 * org, app, entity, permission item).
 */
package kd.fi.arapcommon.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {

    private OrgHelper() {
    }

    /**
     * The first org (lowest id) on which the current user holds the permission item for the entity
     * of the app, or null when there is none.
     */
    public static DynamicObject getAuthorizedBankOrg(String appId, String entity, String permItemId) {
        QFilter[] filters = {new QFilter("user", "=", RequestContext.get().getCurrUserId()),
            new QFilter("appid", "=", appId), new QFilter("entity", "=", entity),
            new QFilter("permitem", "=", permItemId)};
        DynamicObjectCollection permissions = QueryServiceHelper.query("perm_userorg", "org", filters, "org");
        if (permissions.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(permissions.get(0).getLong("org"), "bos_org");
    }
}
