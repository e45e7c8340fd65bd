/*
 * Stand-in of the platform's event fired after a bill is imported.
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
