/*
 * WBS checks of the receivables and payables bills: a row's WBS must belong to the row's project.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApWBSHelper {

    /** The WBS entity; each WBS row names its project. */
    private static final String WBS_ENTITY = "bd_wbs";

    /**
     * Checks the WBS of an imported entry row against the row's project, both given by number
     * ({"number": ...}) under "wbs" and "project". Returns the message when no stored WBS of that
     * number belongs to the project, null when it does or when the row names no WBS.
     */
    public static String verifyImportWBS(JSONObject row) {
        String wbsNumber = getNumber(row, "wbs");
        if (wbsNumber == null) {
            return null;
        }
        String projectNumber = getNumber(row, "project");
        QFilter[] filters = { new QFilter("number", "=", wbsNumber),
                new QFilter("project.number", "=", projectNumber == null ? "" : projectNumber) };
        if (QueryServiceHelper.exists(WBS_ENTITY, filters)) {
            return null;
        }
        return ResManager.loadKDString("WBS“%s”不属于项目“%s”。", "ArApWBSHelper_0", "fi-arapcommon", wbsNumber,
                projectNumber == null ? "" : projectNumber);
    }

    private static String getNumber(JSONObject row, String key) {
        JSONObject value = row.getJSONObject(key);
        String number = value == null ? null : value.getString("number");
        return number == null || number.isEmpty() ? null : number;
    }

    /**
     * When the WBS F7 opens, limits it to the WBS of the current row's project; a row without a
     * project gets no filter.
     */
    public static void filterF7WBS(BasedataEdit wbsEdit, IDataModel model, String entryKey, String projectField) {
        wbsEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject project = (DynamicObject) model.getValue(projectField, model.getEntryCurrentRowIndex(entryKey));
            if (project != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("project.id", "=", project.getPkValue()));
            }
        });
    }

    public static void clearWBS(int row, IDataModel model, String wbsField) {
        model.setValue(wbsField, null, row);
    }

    /**
     * The row takes the project of its new WBS. It is written in init mode, so the project change
     * does not clear the WBS again; an empty WBS leaves the project alone.
     */
    public static void changeProjectByWBS(Object newWbs, int row, IDataModel model, String projectField) {
        DynamicObject project = newWbs == null ? null : ((DynamicObject) newWbs).getDynamicObject("project");
        if (project == null) {
            return;
        }
        model.beginInit();
        model.setValue(projectField, project.getPkValue(), row);
        model.endInit();
    }

    /**
     * After a copy, a row WBS that is no longer stored under the row's project is cleared.
     */
    public static void handleWBSCanUse(IDataModel model, String entryKey) {
        int rowCount = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject wbs = (DynamicObject) model.getValue("wbs", i);
            if (wbs == null) {
                continue;
            }
            DynamicObject project = (DynamicObject) model.getValue("project", i);
            QFilter[] filters = {new QFilter("id", "=", wbs.getPkValue()),
                new QFilter("project.id", "=", project == null ? 0L : project.getPkValue())};
            if (!QueryServiceHelper.exists(WBS_ENTITY, filters)) {
                model.setValue("wbs", null, i);
            }
        }
    }
}
