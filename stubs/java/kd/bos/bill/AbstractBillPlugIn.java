/*
 * Stand-in for the platform's AbstractBillPlugIn: the base of bill plug-ins; its hooks are those of
 * AbstractFormPlugin.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
