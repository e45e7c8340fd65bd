/*
 * Stand-in of the platform's table of entry rows to create in one batch.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        Object[] row = new Object[fields.size()];
        System.arraycopy(values, 0, row, 0, Math.min(values.length, row.length));
        rows.add(row);
    }

    public void set(String field, Object value, int rowIndex) {
        rows.get(rowIndex)[fields.indexOf(field)] = value;
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Object get(int rowIndex, int fieldIndex) {
        return rows.get(rowIndex)[fieldIndex];
    }
}
