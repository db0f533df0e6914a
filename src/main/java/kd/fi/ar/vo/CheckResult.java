/*
 * The outcome of a bill check: whether it passed and, when it did not, the message that says why.
 */
package kd.fi.ar.vo;

public class CheckResult {

    private boolean ispass;
    private String message;

    public CheckResult(boolean ispass, String message) {
        this.ispass = ispass;
        this.message = message;
    }

    public boolean isIspass() {
        return ispass;
    }

    public String getMessage() {
        return message;
    }
}
