/*
 * Stand-in for the platform's MessageBoxResult: the button a user answered a confirm with
 * (the OK button of an OKCancel box is Yes).
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    Cancel
}
