/*
 * The initialisation settings of one org in a receivable or payable init entity (ar_init): the
 * init id, start and current dates, standard currency and exchange-rate table. An org without an
 * init row gives a null init id and nulls for the rest.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitHelper {

    private final DynamicObject init;

    public InitHelper(long orgId, String initEntity) {
        init = BusinessDataServiceHelper.loadSingle(initEntity, "id, org, startdate, currentdate, standardcurrency, exratetable",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    public Object getInitId() {
        return init == null ? null : init.getPkValue();
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}
