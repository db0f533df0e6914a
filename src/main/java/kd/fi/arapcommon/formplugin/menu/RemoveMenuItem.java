/*
 * Removes menu entries from a batch of navigation tree nodes: every node whose id is the menu id
 * of one of the items goes, together with its children, wherever it stands in the batch.
 */
package kd.fi.arapcommon.formplugin.menu;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeMenuNode;

public class RemoveMenuItem {

    /**
     * Removes in place the nodes of the list, and of their child lists, whose id is among the
     * items' menu ids.
     */
    public static void remove(List<TreeMenuNode> nodes, List<? extends MenuItem> items) {
        Set<String> menuIds = new HashSet<>(items.size());
        for (MenuItem item : items) {
            menuIds.add(item.getMenuId());
        }
        remove(nodes, menuIds);
    }

    private static void remove(List<TreeMenuNode> nodes, Set<String> menuIds) {
        if (nodes == null) {
            return;
        }
        nodes.removeIf(node -> menuIds.contains(node.getId()));
        for (TreeMenuNode node : nodes) {
            remove(node.getChildren(), menuIds);
        }
    }
}
