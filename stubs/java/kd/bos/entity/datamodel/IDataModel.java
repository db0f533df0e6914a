/*
 * Stand-in for the platform's IDataModel: the data of an open form as its plug-ins read and write it.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    /** A header field; an entry field without a row reads the entry's current row. */
    Object getValue(String key);

    /** An entry row's field ("entry.id" gives the row's pk); a header field ignores the row. */
    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    /** Until endInit, setValue raises no propertyChanged. */
    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void deleteEntryData(String entryKey);

    void appendEntryRow(String entryKey, int insertRow, int rowCount);

    int createNewEntryRow(String entryKey);
}
