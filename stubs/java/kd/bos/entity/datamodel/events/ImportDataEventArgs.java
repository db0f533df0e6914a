/*
 * Stand-in for the platform's ImportDataEventArgs: raised when a bill of an import was written
 * into the form, with the values it came from.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {

    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
