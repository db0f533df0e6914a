/*
 * Stand-in for the platform's BeforeImportDataEventArgs: raised when a bill of an import is about
 * to be imported; cancelling it (with a message) skips that bill.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {

    private final Map<String, Object> sourceData;

    private boolean cancel;

    private String cancelMessage;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
