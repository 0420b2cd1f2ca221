// Stand-in for the platform's raw SQL access, on the current connection of kd.bos.host.Db.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDException;
import kd.bos.host.Db;

/**
 * Routes are ignored throughout this stub, unlike the platform, where a route selects the database
 * to use.
 */
public class DB {
    public static int[] executeBatch(String route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        try (PreparedStatement ps = Db.connection().prepareStatement(sql)) {
            for (int i = 0; i < counts.length; i++) {
                Db.bind(ps, params.get(i));
                counts[i] = ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, String route, String sql) {
        return new DataSet(Db.query(sql).stream().map(Row::new).collect(Collectors.toList()));
    }

    public static boolean exitsTable(String route, String tableName) {
        return !Db.query("select table_name from information_schema.tables where upper(table_name)=upper(?)", tableName).isEmpty();
    }
}
