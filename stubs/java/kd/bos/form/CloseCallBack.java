/*
 * Stand-in for the platform's CloseCallBack: which plug-in (by plug-in name) hears that a shown
 * form closed, and under which action id.
 */
package kd.bos.form;

public class CloseCallBack {

    private final String pluginName;

    private final String actionId;

    public CloseCallBack(String pluginName, String actionId) {
        this.pluginName = pluginName;
        this.actionId = actionId;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getActionId() {
        return actionId;
    }
}
