/*
 * Tells whether a bill in a given status may still be changed on its form.
 */
package kd.fi.arapcommon.service;

import kd.fi.arapcommon.enums.BillStatusEnum;

public class BillStatusCtrlService {

    /**
     * An audited bill may not change; a new (status not yet set), saved or submitted bill may.
     */
    public boolean isCanChange(String billStatus) {
        return !BillStatusEnum.AUDIT.getValue().equals(billStatus);
    }
}
