/*
 * Stand-in for the platform's InitImportDataEventArgs: raised when an import starts, with the
 * bills about to be imported (each a map of field keys to values; an entry key holds a list of
 * row maps).
 */
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs {

    private final List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
