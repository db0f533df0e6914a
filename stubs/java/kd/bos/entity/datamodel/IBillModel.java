/*
 * Stand-in for the platform's IBillModel: the data model of a bill.
 */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
