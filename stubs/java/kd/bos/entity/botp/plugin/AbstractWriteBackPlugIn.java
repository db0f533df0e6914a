/*
 * Stand-in for the platform's AbstractWriteBackPlugIn: the base of write-back plug-ins; the host
 * calls beforeReadSourceBill before it reads the source bills and afterSaveSourceBill after it
 * saved them.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
