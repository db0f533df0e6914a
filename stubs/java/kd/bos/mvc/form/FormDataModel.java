/*
 * Stand-in for the platform's data model of an open form: the bill (a DynamicObject of the form's
 * entity), its entry rows and current rows, the changed flag and init mode. setValue raises
 * propertyChanged on the form's plug-ins unless in init mode; row changes raise afterAddRow and
 * beforeDeleteRow. A new entry row has its id as soon as it is created, as the platform gives it.
 * createNewData, load and copy are the host's part.
 */
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

public class FormDataModel implements IBillModel {

    private final MainEntityType type;

    private final List<AbstractFormPlugin> plugins;

    private DynamicObject dataEntity;

    private int initLevel;

    private boolean dataChanged;

    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(String entityName, List<AbstractFormPlugin> plugins) {
        this.type = EntityMetadataCache.getDataEntityType(entityName);
        this.plugins = plugins;
        this.dataEntity = new DynamicObject(type);
    }

    /** Host part: a new bill with its defaults and one row in each entry. */
    public void createNewData() {
        DynamicObject bill = new DynamicObject(type);
        for (String entryKey : type.getEntryKeys()) {
            withId(bill.getDynamicObjectCollection(entryKey).addNew());
        }
        reset(bill);
    }

    /** Host part: the stored bill of that pk. */
    public void load(Object pk) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(pk, type.getName());
        if (stored == null) {
            throw new IllegalArgumentException("No " + type.getName() + " stored with pk " + pk);
        }
        reset(stored.copy());
    }

    /** Host part: a new bill holding the values of the stored bill of that pk, its rows with new ids. */
    public void copy(Object pk) {
        load(pk);
        DynamicObject bill = dataEntity;
        bill.set("id", null);
        for (String entryKey : type.getEntryKeys()) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                withId(row);
            }
        }
        bill.getDataEntityState().setFromDatabase(false);
    }

    private static DynamicObject withId(DynamicObject row) {
        row.set("id", DataStore.newId());
        return row;
    }

    private void reset(DynamicObject bill) {
        dataEntity = bill;
        dataChanged = false;
        currentRows.clear();
    }

    private String entryKeyOf(String key) {
        int dot = key.indexOf('.');
        String head = dot > 0 ? key.substring(0, dot) : key;
        if (dot > 0 && type.getEntryKeys().contains(head)) {
            return head;
        }
        // a header field (the bill's "id" among them) is read from the header, not from a row
        if (type.getProperty(head) != null) {
            return null;
        }
        return type.getEntryKeyOf(head);
    }

    private static String fieldOf(String key, String entryKey) {
        return key.startsWith(entryKey + ".") ? key.substring(entryKey.length() + 1) : key;
    }

    @Override
    public Object getValue(String key) {
        String entryKey = entryKeyOf(key);
        return entryKey == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entryKey = entryKeyOf(key);
        if (entryKey == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        return rows.get(rowIndex).get(fieldOf(key, entryKey));
    }

    @Override
    public void setValue(String key, Object value) {
        String entryKey = entryKeyOf(key);
        setValue(key, value, entryKey == null ? 0 : getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entryKey = entryKeyOf(key);
        DynamicObject target = entryKey == null ? dataEntity : getEntryEntity(entryKey).get(rowIndex);
        String field = entryKey == null ? key : fieldOf(key, entryKey);
        int changedRow = entryKey == null ? 0 : rowIndex;
        Object oldValue = target.get(field);
        target.set(field, value);
        Object newValue = target.get(field);
        if (same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        if (initLevel > 0) {
            return;
        }
        ChangeData change = new ChangeData(changedRow, oldValue, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(new FieldProp(field), new ChangeData[]{change});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return oldValue == newValue || Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }
        return Objects.equals(oldValue, newValue);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer current = currentRows.get(entryKey);
        if (current == null) {
            return size > 0 ? 0 : -1;
        }
        return Math.min(current, size - 1);
    }

    /** Host part: the row the user is on. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        int[] rows = new int[getEntryRowCount(entryKey)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        deleteEntryRows(entryKey, rows);
    }

    /** Host part: deletes rows of an entry; beforeDeleteRow is raised while they are still there. */
    public void deleteEntryRows(String entryKey, int... rowIndexs) {
        if (rowIndexs.length == 0) {
            return;
        }
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(new EntryProp(entryKey), rowIndexs);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDeleteRow(args);
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /** Adds rowCount new rows at insertRow (at the end when insertRow is past the last row). */
    @Override
    public void appendEntryRow(String entryKey, int insertRow, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.min(Math.max(insertRow, 0), rows.size());
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.add(at + i, withId(new DynamicObject(rows.getDynamicObjectType())));
            added[i] = new RowDataEntity(at + i);
        }
        afterAddRow(entryKey, added);
    }

    /** Adds one new row at the end and makes it the current row; returns its index. */
    @Override
    public int createNewEntryRow(String entryKey) {
        withId(getEntryEntity(entryKey).addNew());
        int index = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, index);
        afterAddRow(entryKey, new RowDataEntity[]{new RowDataEntity(index)});
        return index;
    }

    /** Host part: appends a copy of a row (with an id of its own) at the end; afterAddRow follows. */
    public void copyEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(withId(rows.get(rowIndex).copy()));
        afterAddRow(entryKey, new RowDataEntity[]{new RowDataEntity(rows.size() - 1)});
    }

    private void afterAddRow(String entryKey, RowDataEntity[] added) {
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new EntryProp(entryKey), added);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterAddRow(args);
        }
    }
}
