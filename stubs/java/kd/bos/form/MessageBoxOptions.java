/*
 * Stand-in for the platform's MessageBoxOptions: the buttons of a confirm.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
