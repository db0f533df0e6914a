/*
 * Base of the bill import plug-ins: an import hands each bill's JSON to checkBill, which runs the
 * plug-in's business check when the plug-in asked for it and gives back the error message, or
 * null when the bill may be imported.
 */
package kd.fi.arapcommon.impt;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public abstract class BillImportPlugin {

    /** Whether the business check runs on each imported bill. */
    private final boolean bizCheckEnabled;

    public BillImportPlugin(boolean bizCheckEnabled) {
        this.bizCheckEnabled = bizCheckEnabled;
    }

    /**
     * Checks one imported bill; returns the error message, null when the bill passes.
     */
    public String checkBill(JSONObject bill) {
        if (!bizCheckEnabled) {
            return null;
        }
        return bizCheck(bill);
    }

    /**
     * The business check of one bill; returns the error message, null when the bill passes.
     */
    protected abstract String bizCheck(JSONObject bill);

    /**
     * Raises KDBizException naming the field and the row when the value is null or a blank string.
     */
    protected void checkEntryNull(Object value, String fieldCaption, int rowNo) {
        if (value == null || value.toString().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("第%s行：%s不能为空。", "BillImportPlugin_0", "fi-arapcommon", rowNo, fieldCaption));
        }
    }
}
