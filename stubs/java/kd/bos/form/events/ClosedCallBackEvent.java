/*
 * Stand-in for the platform's ClosedCallBackEvent: a form this plug-in opened has closed, under an
 * action id, with its return data.
 */
package kd.bos.form.events;

public class ClosedCallBackEvent {

    private final String actionId;

    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
