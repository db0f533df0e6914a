/*
 * Stand-in for the platform's TreeMenu: a navigation tree control. The host adds nodes in
 * batches; each batch goes through the add-nodes listeners before the tree shows it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuAddNodesEvent;
import kd.bos.form.control.events.TreeMenuAddNodesListener;

public class TreeMenu extends Control {

    private final List<TreeMenuAddNodesListener> addNodesListeners = new ArrayList<>();

    private final List<TreeMenuNode> nodes = new ArrayList<>();

    public TreeMenu(String key) {
        super(key);
    }

    public void addTreeMenuAddNodesListener(TreeMenuAddNodesListener listener) {
        addNodesListeners.add(listener);
    }

    /**
     * Host part: adds a batch of nodes; the listeners may prune the batch first.
     */
    public void addNodes(List<TreeMenuNode> batch) {
        List<TreeMenuNode> added = new ArrayList<>(batch);
        for (TreeMenuAddNodesListener listener : addNodesListeners) {
            listener.addNodes(new TreeMenuAddNodesEvent(this, added));
        }
        nodes.addAll(added);
    }

    /**
     * The top-level nodes the tree shows.
     */
    public List<TreeMenuNode> getNodes() {
        return nodes;
    }
}
