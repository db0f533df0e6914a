/*
 * The RPA settle scheme fills each org row's settle model from that org's ar_003 parameter
 * (stored rows) on create, org change, save-and-refresh, load and copy; the org's rule gives the
 * scheme's default filter.
 */
package kd.fi.ar.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static kd.bos.servicehelper.DataStore.save;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;

class RPASettleSchemeEditTest {

    private DynamicObject north;

    private DynamicObject south;

    @BeforeEach
    void saveOrgs() {
        DataStore.clear();
        north = save("bos_org", "name", "North");
        south = save("bos_org", "name", "South");
        // These ar_003 values, 1 and 2, are what the rows' settle model shows. Only south has a
        // rule, and its filter becomes the scheme's default filter.
        save("ar_orgparameter", "org", north, "parameter", "ar_003", "value", "1");
        save("ar_orgparameter", "org", south, "parameter", "ar_003", "value", "2");
        save("ar_rpa_settleschemerule", "org", south, "filter", "billstatus = 'C'");
        // The current org is north, so a new scheme's first row starts on north.
        RequestContext.get().setOrgId((Long) north.getPkValue());
    }

    @Test
    void settleModelFollowsEachOrgsParameter() {
        BillView view = open();
        view.openNew();
        FormDataModel model = view.getModel();
        // The settle model reads back as the Integer 1 from the string parameter, and filling it
        // on create does not mark the model changed.
        assertEquals(1, model.getValue("settlemodel", 0));
        assertFalse(model.getDataChanged());

        view.postValue("org", south.getPkValue(), 0);
        assertEquals(2, model.getValue("settlemodel", 0));
        // South's rule supplies the default filter.
        assertEquals("billstatus = 'C'", model.getValue("defaultfilter"));
        model.createNewEntryRow("orgentry");
        // Row 1 is set to south and then to north. North has no rule, so the default filter
        // follows the last org set and becomes an empty string.
        view.postValue("org", south.getPkValue(), 1);
        view.postValue("org", north.getPkValue(), 1);
        assertEquals(1, model.getValue("settlemodel", 1));
        assertEquals("", model.getValue("defaultfilter"));

        // a good save refreshes: the stored scheme is read again with the parameters as they are now
        DynamicObject parameter = BusinessDataServiceHelper.loadSingle("ar_orgparameter", "org, parameter, value",
                new QFilter[] { new QFilter("org", "=", south.getPkValue()) });
        // Row 0's org is south, so the new value 3 reaches the open view only through the reread
        // after save.
        parameter.set("value", "3");
        SaveServiceHelper.save(new DynamicObject[] { parameter });
        view.invokeOperation("save");
        assertEquals(3, model.getValue("settlemodel", 0));
        assertFalse(model.getDataChanged());

        Object pk = model.getDataEntity().getPkValue();
        // Opening the stored scheme and opening a copy both refill each row from the current
        // parameters without marking the model changed.
        for (boolean copy : new boolean[] { false, true }) {
            BillView other = open();
            if (copy) {
                other.openCopy(pk);
            } else {
                other.openStored(pk);
            }
            assertEquals(3, other.getModel().getValue("settlemodel", 0));
            assertEquals(1, other.getModel().getValue("settlemodel", 1));
            assertFalse(other.getModel().getDataChanged());
        }

        view.postValue("org", null, 1);
        // A row without an org gets settle model 0.
        assertEquals(0, model.getValue("settlemodel", 1));
        // the scheme read again after its save keeps the row whose org is empty
        view.invokeOperation("save");
        assertEquals(3, model.getValue("settlemodel", 0));
        assertEquals(0, model.getValue("settlemodel", 1));
    }

    @Test
    void unsetParameterIsAnError() {
        long orgWithout = (Long) save("bos_org", "name", "West").getPkValue();
        // An org with no ar_003 row makes the helper throw rather than return a default.
        assertThrows(KDBizException.class, () -> SystemParameterHelper.getParameterInteger(orgWithout, "ar_003"));
    }

    private static BillView open() {
        return new BillView("ar_rpa_settlescheme", new RPASettleSchemeEdit());
    }
}
