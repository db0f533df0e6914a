/*
 * Reads the AR org parameters (ar_003 and the like). They are stored rows of the entity
 * ar_orgparameter: the org, the parameter key and its value.
 */
package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParameterHelper {

    /** Entity whose rows hold the AR org parameters. */
    private static final String ENTITY = "ar_orgparameter";

    private SystemParameterHelper() {
    }

    /**
     * The stored value of the org's parameter, null when the org has no row for it.
     */
    public static String getParameter(long orgId, String key) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("parameter", "=", key));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "org, parameter, value", new QFilter[] { filter });
        return row == null ? null : row.getString("value");
    }

    /**
     * The org's parameter as an int. A parameter the org has not set is an error, as the
     * value decides how the org's bills are handled.
     */
    public static int getParameterInteger(long orgId, String key) {
        String value = getParameter(orgId, key);
        if (value == null || value.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("组织参数%s未设置。", "SystemParameterHelper_0", "fi-ar-business", key));
        }
        return Integer.parseInt(value.trim());
    }
}
