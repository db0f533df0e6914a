/*
 * Hides selected entries of the receivables home navigation tree according to switches read from
 * StdConfig. When the page's data is created, it reads three string flags and one boolean flag for
 * old reports, and registers a listener only if at least one of them is on. That listener prunes
 * the nodes of each batch added to the tree. It removes whole top-level nodes, then removes
 * specific children of certain parents, and finally removes the old report menus through
 * RemoveMenuItem. The flag values are captured once and reused by every later call of the
 * listener.
 */
package kd.fi.ar.formplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.formplugin.menu.MenuItem;
import kd.fi.arapcommon.formplugin.menu.RemoveMenuItem;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 根据关键参数控制坏账和手工结算，是预留给用户隐藏坏账/手工结算的解决方案
 */
public class FinArAppHomePlugin extends AbstractFormPlugin {

    // 首页导航菜单控件标识
    private static final String NAV_KEY = "navigationbar";

    @Override
    public void createNewData(BizDataEventArgs e) {
        TreeMenu navigationBar = getView().getControl(NAV_KEY);
        // Only the exact string "true" turns a switch on; a missing key gives null, which never
        // equals "true", so that switch counts as off.
        Map<String, String> configMap = StdConfig.getBatch(new String[]{"isHiddenOldBadDebt", "isHiddenManualSettle", "isHiddenArInvoice"});
        String hiddenOldBadDebt = configMap.get("isHiddenOldBadDebt");
        String hiddenManualSettle = configMap.get("isHiddenManualSettle");
        String hiddenArInvoice = configMap.get("isHiddenArInvoice");
        boolean hideOldReportMenus = StdConfig.isHideOldReportMenus();
        if ("true".equals(hiddenOldBadDebt) || "true".equals(hiddenManualSettle)
                || "true".equals(hiddenArInvoice) || hideOldReportMenus) {
            // Registering the listener only when some switch is on means the tree loads without
            // any filtering when all switches are off.
            navigationBar.addTreeMenuAddNodesListener(treeMenuAddNodesEvent -> {
                List<TreeMenuNode> nodes = treeMenuAddNodesEvent.getNodes();
                // An explicit iterator is used because top-level nodes are removed while walking
                // the list; removing through the list itself inside a for-each would throw
                // ConcurrentModificationException.
                for (Iterator<TreeMenuNode> iterator = nodes.iterator(); iterator.hasNext(); ) {
                    TreeMenuNode treeMenuNode = iterator.next();
                    String treeMenuNodeId = treeMenuNode.getId();
                    if ("true".equals(hiddenOldBadDebt) && "/TW1GP3PW=7E".equals(treeMenuNodeId)) {
                        iterator.remove();
                        // A removed node's children need no further pruning, so the remaining
                        // checks are skipped for it.
                        continue;
                    }
                    if ("true".equals(hiddenArInvoice) && "/CLG+N5J618Q".equals(treeMenuNodeId)) {
                        iterator.remove();
                        continue;
                    }
                    List<TreeMenuNode> children = treeMenuNode.getChildren();
                    // Nodes without a child list cannot hold any of the sub-entries targeted
                    // below.
                    if (children == null) {
                        continue;
                    }
                    // This parent id also appears in the invoice rule further down, so with both
                    // switches on, both child removals run on the same list one after the other.
                    if ("true".equals(hiddenOldBadDebt) && "/H0QSEKNBR+Y".equals(treeMenuNodeId)) {
                        children.removeIf(node -> StringUtils.equals(node.getId(), "/T94UJR44/Q9") || StringUtils.equals(node.getId(), "/SWWHWL5N7=E"));
                    }

                    if ("true".equals(hiddenManualSettle) && "/DS+UWMTMD/E".equals(treeMenuNodeId)) {
                        children.removeIf(node -> StringUtils.equals(node.getId(), "/PEW77G9B=C2") || StringUtils.equals(node.getId(), "/FT0K3AIL4MV"));
                    }

                    if ("true".equals(hiddenArInvoice) && ("/K1V=ICZ0IIQ".equals(treeMenuNodeId) || "/H0QSEKNBR+Y".equals(treeMenuNodeId) )) {
                        Set<String> removeMenuIds = new HashSet<>(8);
                        removeMenuIds.add("/K1W7JWJY6N7");
                        removeMenuIds.add("/H0QW70+2RHL");
                        removeMenuIds.add("1+/44JK8BC=B");
                        removeMenuIds.add("14OFA7P4STMT");
                        children.removeIf(node -> removeMenuIds.contains(node.getId()));
                    }

                }
                // 旧报表菜单控制
                checkOldMenuSetting(nodes, hideOldReportMenus);
            });

        }
    }

    // 旧报表菜单控制
    private void checkOldMenuSetting(List<TreeMenuNode> nodes, boolean hideOldReportMenus){
        // Every ReportMenus constant is passed as a MenuItem to RemoveMenuItem.remove; nothing is
        // passed when the switch is off.
        if (hideOldReportMenus) {
            RemoveMenuItem.remove(nodes, Arrays.stream(ReportMenus.values()).collect(Collectors.toList()));
        }
    }

    /**
     * Each constant carries one tree node id and exposes it through getMenuId for RemoveMenuItem.
     */
    private static enum ReportMenus implements MenuItem {
        AR_SUMRPT_NEW("/WN=3Z2OH4C7"),
        AR_DETAILRPT_NEW("/WN3F2BHPWZ0"),
        AR_ACCTAGERPT("03TZP46329FO"),
        MORE("2015919426334903296");
        private final String menuId;

        private ReportMenus(String menuId) {
            this.menuId = menuId;
        }

        @Override
        public String getMenuId() {
            return this.menuId;
        }
    }
}
