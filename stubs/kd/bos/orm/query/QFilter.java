// Stand-in for the platform's query filter, evaluated on loaded objects (entry paths match when any row matches).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.host.Orm;

public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{Boolean.TRUE, other});
        return this;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{Boolean.FALSE, other});
        return this;
    }

    public QFilter or(String property, String op, Object value) {
        return or(new QFilter(property, op, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    // internal (Orm): whether the object passes every filter
    public static boolean test(QFilter[] filters, DynamicObject o) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(o));
    }

    // internal (Orm): the pks this filter selects when it is a lone "id =" / "id in" filter, else null
    public Collection<Object> pks() {
        return nests.isEmpty() && "id".equals(property) && ("=".equals(op) || "in".equals(op)) ? list(value) : null;
    }

    public boolean test(DynamicObject o) {
        boolean r = leaf(o);
        for (Object[] n : nests) {
            r = (Boolean) n[0] ? r && ((QFilter) n[1]).test(o) : r || ((QFilter) n[1]).test(o);
        }
        return r;
    }

    private boolean leaf(DynamicObject o) {
        List<Object> vs = Orm.values(o, property);
        switch (op) {
            case "in":
                return vs.stream().anyMatch(v -> list(value).stream().anyMatch(w -> compare(v, w) == 0));
            case "not in":
                return vs.stream().anyMatch(v -> list(value).stream().noneMatch(w -> compare(v, w) == 0));
            case "=":
                return vs.stream().anyMatch(v -> compare(v, value) == 0);
            case "!=":
                return vs.stream().anyMatch(v -> compare(v, value) != 0);
            case ">":
                return vs.stream().anyMatch(v -> compare(v, value) > 0);
            case ">=":
                return vs.stream().anyMatch(v -> compare(v, value) >= 0 && compare(v, value) != NONE);
            case "<=":
                return vs.stream().anyMatch(v -> compare(v, value) <= 0 && compare(v, value) != NONE);
            // Any operator other than in, not in, =, !=, >, >= and <= throws here, while the
            // platform's QFilter also accepts others such as < and like.
            default:
                throw new KDBizException("Unsupported filter operator: " + op);
        }
    }

    private static final int NONE = Integer.MIN_VALUE;

    private static List<Object> list(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        return v instanceof Object[] ? Arrays.asList((Object[]) v) : new ArrayList<>(Arrays.asList(v));
    }

    // order of two values of any kind (ids, numbers, text, booleans, dates); NONE when one is null
    private static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : NONE;
        }
        if (a instanceof BigDecimal && b instanceof String) {
            b = num((String) b);
        } else if (b instanceof BigDecimal && a instanceof String) {
            a = num((String) a);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString || v instanceof Character) {
            v = v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v instanceof String && ((String) v).isBlank() ? "" : v;
    }

    private static Object num(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return s;
        }
    }
}
