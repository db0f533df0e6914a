/*
 * The home page prunes the nodes added to its navigation tree by the StdConfig switches
 * (stored rows); with all switches off the tree shows the nodes as they came.
 */
package kd.fi.ar.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.TreeMenu;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stores switch rows in the arap_stdconfig entity, opens ar_apphome with FinArAppHomePlugin, adds
 * a fixed node tree to its navigationbar and compares the ids the tree shows with every id minus
 * those the switched-on keys name. DataStore is cleared before each test and around each switch
 * case, so one case's stored row cannot change what the next case sees.
 */
class FinArAppHomePluginTest {

    /**
     * A top-level id is listed together with its child (here bd1, and inv1 in AR_INVOICE), because
     * removing a parent also drops its children from the ids the tree shows.
     */
    private static final String[] BAD_DEBT = { "/TW1GP3PW=7E", "bd1", "/T94UJR44/Q9", "/SWWHWL5N7=E" };

    private static final String[] MANUAL_SETTLE = { "/PEW77G9B=C2", "/FT0K3AIL4MV" };

    private static final String[] AR_INVOICE = { "/CLG+N5J618Q", "inv1", "/K1W7JWJY6N7", "/H0QW70+2RHL", "1+/44JK8BC=B", "14OFA7P4STMT" };

    /**
     * The last id is a top-level leaf added in the second batch, so this switch must also prune
     * nodes added after the first call.
     */
    private static final String[] OLD_REPORTS = { "/WN=3Z2OH4C7", "/WN3F2BHPWZ0", "03TZP46329FO", "2015919426334903296" };

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void switchesHideExactlyTheirNodes() {
        // With no row stored, every switch counts as off and nothing is removed.
        assertEquals(allIds(), shownIds());
        check("isHiddenOldBadDebt", BAD_DEBT);
        check("isHiddenManualSettle", MANUAL_SETTLE);
        check("isHiddenArInvoice", AR_INVOICE);
        check("isHideOldReportMenus", OLD_REPORTS);
        // check cleared the store on its way out, so only this row exists; its upper-case value
        // must leave every node shown, so the value has to be exactly "true".
        saveSwitch("isHiddenManualSettle", "TRUE");
        assertEquals(allIds(), shownIds());
    }

    @Test
    void allSwitchesOnTogether() {
        for (String key : new String[] { "isHiddenOldBadDebt", "isHiddenManualSettle", "isHiddenArInvoice", "isHideOldReportMenus" }) {
            saveSwitch(key, "true");
        }
        Set<String> expected = allIds();
        for (String[] ids : new String[][] { BAD_DEBT, MANUAL_SETTLE, AR_INVOICE, OLD_REPORTS }) {
            expected.removeAll(Arrays.asList(ids));
        }
        // The four id sets do not overlap, so removing them one after another gives the same set
        // in any order.
        assertEquals(expected, shownIds());
    }

    private void check(String key, String[] hidden) {
        DataStore.clear();
        saveSwitch(key, "true");
        Set<String> expected = allIds();
        expected.removeAll(Arrays.asList(hidden));
        assertEquals(expected, shownIds(), key);
        DataStore.clear();
    }

    private static void saveSwitch(String key, String value) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("arap_stdconfig"));
        row.set("key", key);
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    /** The nodes the host adds: a top-level node of each switch, parents with children, a leaf. */
    private static List<TreeMenuNode> tree() {
        // The keep ids and "leaf" appear in no switch list, so they stay in every expected set;
        // parents whose ids are in no list stay visible while some of their children go.
        return Arrays.asList(node("/TW1GP3PW=7E", "bd1"), node("/CLG+N5J618Q", "inv1"),
                node("/H0QSEKNBR+Y", "/T94UJR44/Q9", "/SWWHWL5N7=E", "/H0QW70+2RHL", "keep1"),
                node("/DS+UWMTMD/E", "/PEW77G9B=C2", "/FT0K3AIL4MV", "keep2"), new TreeMenuNode("leaf"),
                node("/K1V=ICZ0IIQ", "/K1W7JWJY6N7", "1+/44JK8BC=B", "14OFA7P4STMT", "keep3"),
                node("reports", "/WN=3Z2OH4C7", "/WN3F2BHPWZ0", "keep4", "03TZP46329FO"), new TreeMenuNode("2015919426334903296"));
    }

    /** Opens the home page, adds the tree in two batches and returns the ids the tree shows. */
    private static Set<String> shownIds() {
        FormView view = new FormView("ar_apphome", new FinArAppHomePlugin());
        view.openNew();
        TreeMenu tree = view.getControl("navigationbar");
        List<TreeMenuNode> nodes = tree();
        // Of the seven top-level nodes, five go in the first call and two in the second, so
        // pruning has to happen on each addNodes call.
        tree.addNodes(nodes.subList(0, 5));
        tree.addNodes(nodes.subList(5, nodes.size()));
        Set<String> ids = new HashSet<>();
        collect(tree.getNodes(), ids);
        return ids;
    }

    private static Set<String> allIds() {
        Set<String> ids = new HashSet<>();
        collect(tree(), ids);
        return ids;
    }

    private static void collect(List<TreeMenuNode> nodes, Set<String> ids) {
        for (TreeMenuNode node : nodes) {
            ids.add(node.getId());
            // Nodes built with the plain constructor, such as "leaf", never get a children list
            // set, hence the null check.
            if (node.getChildren() != null) {
                collect(node.getChildren(), ids);
            }
        }
    }

    private static TreeMenuNode node(String id, String... children) {
        TreeMenuNode node = new TreeMenuNode(id);
        List<TreeMenuNode> list = new ArrayList<>();
        for (String child : children) {
            list.add(new TreeMenuNode(child));
        }
        node.setChildren(list);
        return node;
    }
}
