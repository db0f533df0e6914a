/*
 * Stand-in for the platform's MessageBoxClosedEvent: a confirm was answered; its callback id, the
 * answer and the custom value it was shown with.
 */
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {

    private final String callBackId;

    private final MessageBoxResult result;

    private final String customVaule;

    public MessageBoxClosedEvent(String callBackId, MessageBoxResult result, String customVaule) {
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
