/*
 * Stand-in for the platform's AbstractListPlugin: the base of list plug-ins, with the list's
 * filter-container hook besides the form hooks.
 */
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void filterContainerInit(FilterContainerInitArgs e) {
    }
}
