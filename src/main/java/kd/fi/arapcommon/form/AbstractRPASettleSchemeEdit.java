/*
 * Base of the RPA settle scheme edit plug-ins of receivables and payables. A subclass names its
 * scheme entity and its scheme rule entity. The base gives an org's settle model (its ar_003
 * parameter) and, when an org is chosen, takes the scheme's default filter from the rule stored
 * for that org.
 */
package kd.fi.arapcommon.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;

public abstract class AbstractRPASettleSchemeEdit extends AbstractBillPlugIn {

    /** Scheme field holding the default filter of the bills the scheme settles. */
    private static final String DEFAULT_FILTER = "defaultfilter";

    /** The entity of the scheme this plug-in edits. */
    protected abstract String settleSchemeEntity();

    /** The entity whose rows hold each org's settle rule (org, filter). */
    protected abstract String settleSchemeRuleEntity();

    /**
     * The org's settle model: its ar_003 parameter.
     */
    protected int getArSettleModel(Long orgId) {
        return SystemParameterHelper.getParameterInteger(orgId, "ar_003");
    }

    /**
     * Sets the scheme's default filter to the filter of the rule stored for the changed org;
     * an org with no rule leaves the scheme with no default filter.
     */
    protected void orgChangeUpdateDefalutFilter(DynamicObject org) {
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(settleSchemeRuleEntity(), "org, filter", new QFilter[] { orgFilter });
        getModel().setValue(DEFAULT_FILTER, rule == null ? "" : rule.getString("filter"));
    }
}
