// Stand-in for the platform's database access: H2 over JDBC, per-thread transaction stack, tables made from the metadata.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;

public final class Db {
    private static final class Frame {
        final Connection c;
        boolean inTx;
        final Deque<Savepoint> savepoints = new ArrayDeque<>();

        Frame(Connection c, boolean inTx) {
            this.c = c;
            this.inTx = inTx;
        }
    }

    private static String url = "jdbc:h2:mem:lc;DB_CLOSE_DELAY=-1";
    private static boolean created;
    private static final Set<String> ensured = new HashSet<>();
    private static final ThreadLocal<Deque<Frame>> frames = ThreadLocal.withInitial(ArrayDeque::new);

    private Db() {
    }

    public static synchronized void configure(String jdbcUrl) {
        url = jdbcUrl;
        created = false;
        ensured.clear();
        Deque<Frame> st = frames.get();
        st.forEach(f -> close(f.c));
        st.clear();
    }

    public static Connection connection() {
        Deque<Frame> st = frames.get();
        if (st.isEmpty()) {
            st.push(new Frame(open(), false));
        }
        return st.peek().c;
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Date && !(p instanceof Timestamp)) {
                p = new Timestamp(((Date) p).getTime());
            } else if (p instanceof Boolean) {
                p = (Boolean) p ? "1" : "0";
            }
            ps.setObject(i + 1, p);
        }
    }

    public static synchronized void ensure(String createTableIfNotExistsSql) {
        if (ensured.add(createTableIfNotExistsSql)) {
            ddl(List.of(createTableIfNotExistsSql));
        }
    }

    public static void begin() {
        Frame f = top();
        try {
            if (f.inTx) {
                f.savepoints.push(f.c.setSavepoint());
            } else {
                f.c.setAutoCommit(false);
                f.inTx = true;
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static void commit() {
        end(false);
    }

    public static void rollback() {
        end(true);
    }

    private static void end(boolean rollback) {
        Frame f = top();
        try {
            if (!f.savepoints.isEmpty()) {
                Savepoint sp = f.savepoints.pop();
                if (rollback) {
                    f.c.rollback(sp);
                }
            } else if (f.inTx) {
                if (rollback) {
                    f.c.rollback();
                } else {
                    f.c.commit();
                }
                f.c.setAutoCommit(true);
                f.inTx = false;
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    // internal (TX): a new connection with its own transaction, on top of this thread's stack until released
    public static Connection pushNew() {
        Connection c = open();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
        connection();
        frames.get().push(new Frame(c, true));
        return c;
    }

    public static void release(Connection c, boolean rollback) {
        Deque<Frame> st = frames.get();
        while (!st.isEmpty() && st.peek().c != c) {
            close(st.pop().c);
        }
        st.poll();
        try {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        } finally {
            close(c);
        }
    }

    private static Frame top() {
        connection();
        return frames.get().peek();
    }

    private static void close(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            // already gone
        }
    }

    private static Connection open() {
        String u;
        synchronized (Db.class) {
            u = url;
            // On the first connection this stub creates every table and column from the entity
            // metadata, whereas the platform gets its tables when metadata is published, not when
            // a connection is opened.
            if (!created) {
                created = true;
                ddl(schema());
            }
        }
        try {
            return DriverManager.getConnection(u, "sa", "");
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    private static void ddl(List<String> sqls) {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    private static List<String> schema() {
        List<String> sqls = new ArrayList<>();
        for (DynamicObjectType t : Metadata.all()) {
            tables(t, "fid bigint primary key", sqls);
        }
        return sqls;
    }

    private static void tables(DynamicObjectType t, String mainKey, List<String> sqls) {
        for (Object o : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (p instanceof EntryProp) {
                tables(((EntryProp) p).getDynamicCollectionItemPropertyType(), "fentryid bigint primary key, fid bigint, fseq int default 0", sqls);
            } else if (p.getColumn() != null && !"id".equals(p.getKind()) && !"seq".equals(p.getKind())) {
                String table = p.getTable();
                sqls.add("create table if not exists " + table + " (" + (table.equals(t.getAlias()) ? mainKey : "fid bigint primary key") + ")");
                sqls.add("alter table " + table + " add column if not exists " + p.getColumn() + " " + columnType(p.getKind()));
            }
        }
        sqls.add("create table if not exists " + t.getAlias() + " (" + mainKey + ")");
    }

    private static String columnType(String kind) {
        switch (kind) {
            case "amount":
            case "decimal":
                return "decimal(23,10) default 0";
            case "int":
                return "int default 0";
            case "long":
            case "ref":
                return "bigint default 0";
            case "boolean":
                return "char(1) default '0' not null";
            case "date":
                return "timestamp";
            default:
                return "varchar default ' ' not null";
        }
    }
}
