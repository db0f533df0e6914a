/*
 * A list opened by a hyperlink gets exactly the common filter columns of its commonList,
 * each mandatory and limited to the passed value(s); a normal opening keeps its columns.
 */
package kd.fi.ar.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;

class ForwarderListTest {

    /**
     * The org entry carries the single value 100 and the billstatus entry carries the list B, C.
     * Each entry also has a display name and a caption.
     */
    private static final String COMMON_LIST = "[{\"key\":\"org\",\"value\":100,\"valueName\":\"North\",\"caption\":\"Org\"},"
            + "{\"key\":\"billstatus\",\"value\":[\"B\",\"C\"],\"valueName\":\"Status\",\"caption\":\"Bill status\"}]";

    @Test
    void hyperlinkGivesExactlyThePassedColumns() {
        // The field org.name is matched to the key org, so this same column object is kept and
        // filled rather than replaced.
        CommonFilterColumn org = column("org.name");
        // The customer column has no entry in commonList and is dropped, which leaves two columns.
        ListView view = open(Boolean.TRUE, org, column("customer"));
        List<FilterColumn> columns = view.getCommonFilterColumns();
        assertEquals(2, columns.size());
        assertSame(org, columns.get(0));
        // The number 100 arrives as the string "100" in both the combo value and the default, and
        // valueName becomes the item's caption.
        assertEquals(Arrays.asList("100"), values(org));
        assertEquals("100", org.getDefaultValue());
        assertEquals("North", org.getComboItems().get(0).getCaption().getLocaleValue());

        // No existing column matched billstatus, so a new one is built with the key as field name
        // and the entry's caption.
        CommonFilterColumn status = (CommonFilterColumn) columns.get(1);
        assertEquals("billstatus", status.getFieldName());
        assertEquals("billstatus", status.getKey());
        assertEquals("Bill status", status.getCaption().getLocaleValue());
        assertEquals(Arrays.asList("B", "C"), values(status));
        assertEquals(Arrays.asList("B", "C"), status.getDefaultValues());
        assertTrue(org.isMustInput() && status.isMustInput());
    }

    @Test
    void listValueOnAnExistingColumnGivesEachValue() {
        CommonFilterColumn status = column("billstatus");
        open(Boolean.TRUE, status);
        assertEquals(Arrays.asList("B", "C"), values(status));
        assertEquals(Arrays.asList("B", "C"), status.getDefaultValues());
    }

    @Test
    void normalOpeningKeepsTheColumns() {
        CommonFilterColumn org = column("org.name");
        // Without isOpenByHyperLink, commonList is ignored even though open always sets it: the
        // column stays and gets no values.
        assertEquals(Arrays.asList(org), open(null, org).getCommonFilterColumns());
        assertEquals(Arrays.asList(), values(org));
    }

    private static ListView open(Boolean byHyperLink, CommonFilterColumn... existing) {
        ListView view = new ListView("ar_finarbill", new ForwarderList());
        // A null flag leaves the parameter out entirely rather than setting it to false.
        if (byHyperLink != null) {
            view.getFormShowParameter().getCustomParams().put("isOpenByHyperLink", byHyperLink);
        }
        view.getFormShowParameter().getCustomParams().put("commonList", COMMON_LIST);
        view.getCommonFilterColumns().addAll(Arrays.asList(existing));
        view.open();
        return view;
    }

    private static CommonFilterColumn column(String fieldName) {
        CommonFilterColumn column = new CommonFilterColumn();
        column.setFieldName(fieldName);
        return column;
    }

    private static List<String> values(CommonFilterColumn column) {
        return column.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }
}
