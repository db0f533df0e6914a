/*
 * Example run of the stand-in platform: saves two orgs with different AR parameter ar_003, opens a
 * new RPA settle scheme with RPASettleSchemeEdit, sets the org on two rows and prints each row's
 * settle model.
 */
package kd.bos.example;

import static kd.bos.servicehelper.DataStore.save;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.fi.ar.formplugin.RPASettleSchemeEdit;

public class RpaSettleSchemeExample {

    public static void main(String[] args) {
        DynamicObject north = save("bos_org", "name", "North");
        DynamicObject south = save("bos_org", "name", "South");
        save("ar_orgparameter", "org", north, "parameter", "ar_003", "value", "1");
        save("ar_orgparameter", "org", south, "parameter", "ar_003", "value", "2");
        RequestContext.get().setOrgId((Long) north.getPkValue());

        BillView view = new BillView("ar_rpa_settlescheme", new RPASettleSchemeEdit());
        view.openNew();
        view.postValue("org", north.getPkValue(), 0);
        view.getModel().createNewEntryRow("orgentry");
        view.postValue("org", south.getPkValue(), 1);

        IDataModel model = view.getModel();
        for (int i = 0; i < model.getEntryRowCount("orgentry"); i++) {
            DynamicObject org = (DynamicObject) model.getValue("org", i);
            System.out.println("row " + i + ": org " + org.getString("name") + ", settlemodel " + model.getValue("settlemodel", i));
        }
    }
}
