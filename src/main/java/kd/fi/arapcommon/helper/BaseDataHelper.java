/*
 * Base-data lookups shared by the receivable and payable forms.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataHelper {

    /**
     * Returns the ids of all stored records of the base-data entity that share the master id,
     * the master record itself included.
     */
    public static List<Long> getBaseDataIds(String baseDataEntity, Long masterId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(baseDataEntity, "id",
                new QFilter[] {new QFilter("masterid", "=", masterId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * When the material version F7 opens, limits it to the versions of the current entry row's
     * material; a row without a material gets no filter.
     *
     * @param appKey the app whose bill rows ("entry", material "e_material") are filtered
     */
    public static void filterMaterialVersion(IDataModel model, BasedataEdit versionEdit, String appKey) {
        versionEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject material = (DynamicObject) model.getValue("e_material", model.getEntryCurrentRowIndex("entry"));
            if (material != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", material.getPkValue()));
            }
        });
    }

    /**
     * When the tax rate F7 opens, limits it to the rates in force on the business date: active on
     * or before it, and not expired before it. Without a date there is no filter.
     */
    public static void taxratefilter(Date bizdate, BasedataEdit taxRateEdit) {
        taxRateEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (bizdate == null) {
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("activedate", "<=", bizdate));
            showParameter.getListFilterParameter().getQFilters().add(
                QFilter.isNull("expdate").or(new QFilter("expdate", ">=", bizdate)));
        });
    }
}
