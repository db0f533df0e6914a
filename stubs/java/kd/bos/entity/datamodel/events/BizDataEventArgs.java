/*
 * Stand-in for the platform's BizDataEventArgs: raised when the new data of a form is about to be created.
 */
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
