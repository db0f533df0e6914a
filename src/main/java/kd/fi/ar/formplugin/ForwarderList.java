/*
 * Replaces a list's common filter columns when the list is opened with the custom parameter
 * isOpenByHyperLink set to true. The custom parameter commonList holds JSON describing
 * FilterColumnInfo entries. Each entry either takes over the existing column whose field matches
 * its key, or yields a new column. In both cases the column is made mandatory and limited to the
 * supplied value(s). The resulting columns, in commonList order, become the list's whole set of
 * common filters.
 */
package kd.fi.ar.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.ar.formplugin.info.FilterColumnInfo;

import org.apache.commons.lang3.StringUtils;

public class ForwarderList extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(ForwarderList.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object target = customParams.get("isOpenByHyperLink");
        // A missing parameter means a normal opening and leaves the filters untouched; a present
        // value must be a Boolean for the cast to succeed.
        boolean isOpenByHyperLink = (target == null) ? false : (boolean) target;
        if (isOpenByHyperLink) {
            List<FilterColumn> custFilterColumns = new ArrayList<FilterColumn>(64);
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            List<FilterColumnInfo> commonList = null;
            try {
                // A parse failure is only logged, so commonList stays null, and the common filters
                // end up cleared below.
                commonList = (List<FilterColumnInfo>) JSONUtils.cast(customParams.get("commonList").toString(), ArrayList.class, new Class[]{FilterColumnInfo.class});
            } catch (IOException e) {
                logger.error("context", e);
            }

            if (commonList != null) {
                for (FilterColumnInfo filterInfo : commonList) {
                    CommonFilterColumn filterColumn = getOrCreateFilterColumn(filterInfo, commonFilterColumns);
                    custFilterColumns.add(filterColumn);
                }
            }

            // Columns not named in commonList are dropped, so the hyperlink view shows only the
            // columns built from the passed entries.
            args.getCommonFilterColumns().clear();
            args.getCommonFilterColumns().addAll(custFilterColumns);
        }
    }

    /**
     * Matches an existing column by its field name with everything after the first dot removed.
     * For example, "customer.name" becomes "customer" and matches key "customer". The first match
     * is reused; otherwise a new column is created.
     */
    private CommonFilterColumn getOrCreateFilterColumn(FilterColumnInfo filterInfo, List<FilterColumn> commonFilterColumns) {
        CommonFilterColumn column = null;
        // pk is the value's string form; a list value gives one choice per element instead.
        String pk = filterInfo.getValue().toString();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            if (StringUtils.indexOf(fieldName, ".") != -1) {
                fieldName = StringUtils.substringBefore(commonFilter.getFieldName(), ".");
            }
            if (!fieldName.equals(filterInfo.getKey())) {
                continue;
            }
            // The matched column keeps only the passed value(s) as choices, labelled with
            // valueName, and they are both its default(s) and required.
            commonFilter.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>();
            commonFilter.setMustInput(true);
            if (filterInfo.getValue() instanceof List) {
                List<Object> defaultValues = new ArrayList<>();
                for (Object o : (List<Object>) filterInfo.getValue()) {
                    defaultValues.add(o.toString());
                    comboItems.add(new ComboItem(new LocaleString(filterInfo.getValueName()), o.toString()));
                }
                commonFilter.setDefaultValues(defaultValues);
            } else {
                comboItems.add(new ComboItem(new LocaleString(filterInfo.getValueName()), pk));
                commonFilter.setDefaultValue(pk);
            }
            commonFilter.setComboItems(comboItems);
            column = commonFilter;
            break;
        }
        // No existing column matched, so a new one uses the key as both field name and key. A List
        // value gives one choice and one default per element, all sharing the same label. For
        // example, [1, 2] yields choices "1" and "2".
        if (column == null) {
            column = new CommonFilterColumn();
            column.setFieldName(filterInfo.getKey());
            column.setKey(filterInfo.getKey());
            column.setCaption(new LocaleString(filterInfo.getCaption()));
            List<ComboItem> comboItems = new ArrayList<>();
            column.setMustInput(true);
            List<Object> defaultValues = new ArrayList<>();
            if (filterInfo.getValue() instanceof List) {
                List<Object> value = (List<Object>) filterInfo.getValue();
                for (Object o : value) {
                    String s = o.toString();
                    defaultValues.add(s);
                    comboItems.add(new ComboItem(new LocaleString(filterInfo.getValueName()), s));
                }

            } else {
                defaultValues.add(pk);
                comboItems.add(new ComboItem(new LocaleString(filterInfo.getValueName()), pk));
            }
            column.setDefaultValues(defaultValues);
            column.setComboItems(comboItems);
        }
        return column;
    }
}
