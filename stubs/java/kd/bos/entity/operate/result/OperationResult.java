/*
 * Stand-in for the platform's OperationResult: whether an operation succeeded, and its message.
 */
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success;

    private String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
