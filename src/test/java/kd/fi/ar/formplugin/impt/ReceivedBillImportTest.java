/*
 * The received bill import check reports the first row without an amount, and a row whose
 * WBS belongs to another project (stored WBS rows); a good bill passes.
 */
package kd.fi.ar.formplugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReceivedBillImportTest {

    @Test
    void importReportsTheFirstFailingRow() {
        // The store is emptied first so that only the WBS and project saved below can be found
        // when the check looks up a WBS number.
        DataStore.clear();
        // W1 is saved before it has a project and is saved again after P1 is attached, so the
        // stored W1 row points at P1; the third bill depends on that link.
        DynamicObject wbs = save("bd_wbs", "W1");
        wbs.set("project", save("bd_project", "P1"));
        SaveServiceHelper.save(new DynamicObject[] { wbs });

        ReceivedBillImport plugin = new ReceivedBillImport();
        // This bill passes: row 1 has an amount, and its WBS W1 belongs to its project P1. Row 2
        // has an amount and names no project or WBS.
        assertNull(plugin.checkBill(JSON.parseObject("{\"entry\":[{\"e_amount\":10,"
                + "\"project\":{\"number\":\"P1\"},\"wbs\":{\"number\":\"W1\"}},{\"e_amount\":5}]}")));
        // Row 2's empty-string amount counts as missing, and row 3 has no amount key at all. Only
        // row 2 is reported, numbered from 1, so the check stops at the first failing row.
        assertEquals("第2行：收款金额不能为空。", plugin.checkBill(JSON.parseObject(
                "{\"entry\":[{\"e_amount\":10},{\"e_amount\":\"\"},{}]}")));
        // Row 2 names P2, but the stored W1 points at P1. That WBS failure is returned even though
        // row 3 lacks an amount, because the rows are checked in order.
        assertEquals("WBS“W1”不属于项目“P2”。", plugin.checkBill(JSON.parseObject("{\"entry\":[{\"e_amount\":10},"
                + "{\"e_amount\":3,\"project\":{\"number\":\"P2\"},\"wbs\":{\"number\":\"W1\"}},{}]}")));
    }

    /**
     * Builds an empty object of the named entity with only a number and saves it. It returns the
     * same instance so that the caller can link it to other objects or save it again.
     */
    private static DynamicObject save(String entity, String number) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] { object });
        return object;
    }
}
