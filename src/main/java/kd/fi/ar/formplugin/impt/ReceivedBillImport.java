/*
 * Validates imported receipt rows before save. Each "entry" row must carry an "e_amount" and pass
 * the WBS check. The first failure's message is returned as the error, and null means the bill
 * passed.
 */
package kd.fi.ar.formplugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.helper.ArApWBSHelper;
import kd.fi.arapcommon.impt.BillImportPlugin;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 收款单引入插件
 */
public class ReceivedBillImport extends BillImportPlugin {

    public ReceivedBillImport() {
        super(true);
    }

    @Override
    protected String bizCheck(JSONObject jsonObject) {
        String bizErrorMsg = null;
        try {
            // 校验收款金额非空
            JSONArray entry = jsonObject.getJSONArray("entry");
            // Checking stops at the first failing row, and the row number reported is one-based.
            // Failures are raised as KDBizException and caught below, where they become the
            // returned message.
            for (int i = 0; i < entry.size(); i++) {
                JSONObject obj = entry.getJSONObject(i);
                Object amount = obj.get("e_amount");
                checkEntryNull(amount, ResManager.loadKDString("收款金额", "ReceivedBillImport_0", "fi-ar-formplugin"), i + 1);
                String verifyImportWbsInfo = ArApWBSHelper.verifyImportWBS(obj);
                if (StringUtils.isNotEmpty(verifyImportWbsInfo)) {
                    throw new KDBizException(verifyImportWbsInfo);
                }
            }
        } catch (KDBizException e) {
            bizErrorMsg = e.getMessage();
        }
        return bizErrorMsg;
    }
}
