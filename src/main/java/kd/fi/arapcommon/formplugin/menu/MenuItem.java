/*
 * A menu entry of a navigation tree, known by the id of its tree node.
 */
package kd.fi.arapcommon.formplugin.menu;

public interface MenuItem {

    /**
     * The id of the tree node that shows this entry.
     */
    String getMenuId();
}
