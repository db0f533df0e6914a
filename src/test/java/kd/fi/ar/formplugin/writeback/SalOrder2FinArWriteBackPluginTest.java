/*
 * A sales order's closer and close date after receivable write-back, with the plug-in
 * driven as the host drives it (read the source bills, save them, then afterSaveSourceBill) on
 * orders saved to the store.
 */
package kd.fi.ar.formplugin.writeback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SalOrder2FinArWriteBackPluginTest {

    private static final String SALORDER = "sm_salorder";

    @Test
    void closeInfoFollowsCloseStatusAndOnlyChangedOrdersAreSaved() {
        // start is taken before anything is saved. The close date given by the plug-in can then be
        // checked to be no earlier than the run, without needing an exact time.
        DataStore.clear();
        Date start = new Date();
        // Judged by the expected results, status "B" marks a closed order and "A" an open one.
        // Each order gets one entry row, and its row close status is never set here.
        DynamicObject closedWithoutCloser = order("B", null);
        DynamicObject openWithCloser = order("A", 7L);
        DynamicObject closedWithCloser = order("B", 5L);
        SaveServiceHelper.save(new DynamicObject[] { closedWithoutCloser, openWithCloser, closedWithCloser });

        SalOrder2FinArWriteBackPlugin plugin = new SalOrder2FinArWriteBackPlugin();
        MainEntityType type = EntityMetadataCache.getDataEntityType(SALORDER);
        BeforeReadSourceBillEventArgs read = new BeforeReadSourceBillEventArgs(type);
        plugin.beforeReadSourceBill(read);
        // The plug-in must ask for the header close fields and the entry's row status. Without
        // them the loaded sources would not carry what afterSaveSourceBill reads and writes.
        assertTrue(read.getFieldKeys().containsAll(Arrays.asList("closer", "closedate", "closestatus", "billentry.rowclosestatus")));
        // A null filter loads every stored order, so all three orders reach the plug-in as
        // sources.
        DynamicObject[] sources = BusinessDataServiceHelper.load(SALORDER, String.join(",", read.getFieldKeys()), null);
        SaveServiceHelper.save(sources);
        // Marked after the host's save: the mark reaches the store only through the plug-in's save.
        for (DynamicObject source : sources) {
            source.getDynamicObjectCollection("billentry").get(0).set("rowclosestatus", "X");
        }
        plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs((BillEntityType) type, sources));

        // The closed order with no closer gets closer 1 and a close date.
        DynamicObject closed = stored(closedWithoutCloser);
        assertEquals(1L, closed.getLong("closer"));
        assertFalse(closed.getDate("closedate").before(start));
        // The open order loses both its closer and its close date.
        DynamicObject reopened = stored(openWithCloser);
        assertNull(reopened.get("closer"));
        assertNull(reopened.get("closedate"));
        // The closed order that already had closer 5 is left as it was.
        DynamicObject unchanged = stored(closedWithCloser);
        assertEquals(5L, unchanged.getLong("closer"));
        // The in-memory X reaches the store only for the two orders whose close information
        // changed. The third keeps its stored "A", so the plug-in saved just those two.
        assertEquals("X", rowCloseStatus(closed));
        assertEquals("X", rowCloseStatus(reopened));
        assertEquals("A", rowCloseStatus(unchanged));
    }

    private static DynamicObject order(String closeStatus, Long closer) {
        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType(SALORDER));
        order.set("closestatus", closeStatus);
        order.set("closer", closer);
        order.getDynamicObjectCollection("billentry").addNew();
        return order;
    }

    private static DynamicObject stored(DynamicObject order) {
        return BusinessDataServiceHelper.loadSingleFromCache(order.getPkValue(), SALORDER);
    }

    private static String rowCloseStatus(DynamicObject order) {
        return order.getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus");
    }
}
