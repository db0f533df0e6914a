/*
 * Stand-in for the platform's TreeMenuNode: a node of a tree menu with its id and its child
 * nodes (null when it has none).
 */
package kd.bos.entity.tree;

import java.util.List;

public class TreeMenuNode {

    private final String id;

    private List<TreeMenuNode> children;

    public TreeMenuNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<TreeMenuNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeMenuNode> children) {
        this.children = children;
    }
}
