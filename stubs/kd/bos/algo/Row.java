// Stand-in for the platform's data set row: a detached copy of one result row, read by column label.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    private Object value(String col) {
        return values.get(col.substring(col.indexOf('.') + 1).toLowerCase());
    }

    public BigDecimal getBigDecimal(String col) {
        Object v = value(col);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Long getLong(String col) {
        Object v = value(col);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String col) {
        Object v = value(col);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public String getString(String col) {
        Object v = value(col);
        return v == null ? null : v.toString();
    }

    public Date getDate(String col) {
        Object v = value(col);
        return v == null ? null : new Date(((Date) v).getTime());
    }
}
