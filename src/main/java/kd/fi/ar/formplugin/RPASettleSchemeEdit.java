/*
 * Edit plugin for a receivables RPA settle scheme, naming ar_rpa_settlescheme and
 * ar_rpa_settleschemerule as its entities. After data is loaded, created or copied, it fills each
 * org entry row's settlemodel from that org's ar_003 parameter. When an org changes, it refreshes
 * that row's value and calls orgChangeUpdateDefalutFilter, and after a successful save it
 * reinvokes "refresh".
 */
package kd.fi.ar.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.form.AbstractRPASettleSchemeEdit;
import kd.fi.arapcommon.util.EmptyUtils;

public class RPASettleSchemeEdit extends AbstractRPASettleSchemeEdit {

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        initOrgEntrySettleModel();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initOrgEntrySettleModel();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initOrgEntrySettleModel();
    }

    /**
     * settlemodel is derived from each org's parameter rather than from the stored scheme.
     * Resetting the changed flag afterwards keeps these fills alone from marking the form as
     * modified.
     */
    private void initOrgEntrySettleModel() {
        int size = this.getModel().getEntryEntity("orgentry").size();
        for (int i = 0; i < size; i++) {
            DynamicObject org = (DynamicObject) getModel().getValue("org", i);
            // a row whose org is still empty has no parameter to read
            if (EmptyUtils.isNotEmpty(org)) {
                int ar003 = SystemParameterHelper.getParameterInteger((Long) org.getPkValue(), "ar_003");
                this.getModel().setValue("settlemodel", ar003, i);
            }
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the row index of the first change entry is used for the org update.
        int currentIndex = changeData[0].getRowIndex();

        // 切换组织
        if ("org".equals(propertyName)) {

            DynamicObject org = (DynamicObject) this.getModel().getValue("org", currentIndex);
            if (EmptyUtils.isNotEmpty(org)) {
                // The value comes from getArSettleModel, and orgChangeUpdateDefalutFilter runs
                // before settlemodel is written for the row.
                int ar003 = getArSettleModel((Long) org.getPkValue());
                orgChangeUpdateDefalutFilter(org);
                this.getModel().setValue("settlemodel", ar003, currentIndex);
            } else {
                // Clearing the org also clears that row's settlemodel.
                this.getModel().setValue("settlemodel", null, currentIndex);
            }
        }
    }

    @Override
    protected String settleSchemeEntity() {
        return "ar_rpa_settlescheme";
    }

    @Override
    protected String settleSchemeRuleEntity() {
        return "ar_rpa_settleschemerule";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 保存成功后刷新界面
        String key = e.getOperateKey();

        // A refresh is requested only when the operation is "save" and its result reports success;
        // failed saves keep the current view.
        if ("save".equals(key) && e.getOperationResult().isSuccess()) {
            getView().invokeOperation("refresh");
        }
    }
}
