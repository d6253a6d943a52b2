/*
 * Static helpers that read table, column, primary-key and unique-index details for the
 * connection's current catalog through JDBC DatabaseMetaData. Each method takes an open
 * connection, which it does not close, and returns plain lists, a map or column specifications
 * built from the metadata rows. Table names passed in are used as metadata patterns, not exact
 * names.
 */
package su.obvaza.db.comparator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

public final class MetaDataUtils {

	private static final String COLUMN_NAME = "COLUMN_NAME";
	private static final String TYPE_NAME = "TYPE_NAME";
	private static final String COLUMN_SIZE = "COLUMN_SIZE";
	private static final String REMARKS = "REMARKS";

	/**
	 * Equality and hash code use only the name, so two specifications for the same column name
	 * with different types are equal.
	 */
	@Data
	@EqualsAndHashCode(of = "name")
	public static class ColumnSpecification {
		private String name;
		private String type;
		private int size;
		private int digits;
		private boolean notNull;

		public ColumnSpecification(String name, String type, int size, int digits, boolean notNull) {
			this.name = name;
			this.type = type;
			this.size = size;
			this.digits = digits;
			this.notNull = notNull;
		}
	}

	private MetaDataUtils() {
	}

	public static List<String> getTableNames(Connection conn) throws SQLException {
		List<String> names = new ArrayList<>();
		DatabaseMetaData dbmd = conn.getMetaData();
		// A null schema pattern means the schema does not narrow the search; % matches every table
		// name, and only rows of type TABLE are kept, so views are left out.
		ResultSet rsc = dbmd.getTables(conn.getCatalog(), null, "%", new String[]{"TABLE"});
		while (rsc.next()) {
			names.add(rsc.getString("TABLE_NAME"));
		}
		rsc.close();
		return names;
	}

	private static String prepareColumnName(ResultSet rsc, boolean onlyName) throws SQLException {
		String cn;
		if (onlyName) {
			cn = rsc.getString(COLUMN_NAME);
		} else {
			// A column id of type int, size 10, with no remarks gives "id (int:10) - null".
			cn = String.format("%s (%s:%s) - %s", rsc.getString(COLUMN_NAME), rsc.getString(TYPE_NAME),
					rsc.getInt(COLUMN_SIZE), rsc.getString(REMARKS));
		}
		return cn;
	}

	public static List<String> getColumnNames(Connection conn, String tableName, boolean onlyName) throws SQLException {
		List<String> names = new ArrayList<>();
		DatabaseMetaData dbmd = conn.getMetaData();

		try (ResultSet rsc = dbmd.getColumns(conn.getCatalog(), null, tableName, "%")) {
			while (rsc.next()) {
				names.add(prepareColumnName(rsc, onlyName));
			}
		}
		return names;
	}

	public static List<ColumnSpecification> getColumnSpec(Connection conn, String tableName) throws SQLException {
		List<ColumnSpecification> names = new ArrayList<>();
		DatabaseMetaData dbmd = conn.getMetaData();

		try (ResultSet rsc = dbmd.getColumns(conn.getCatalog(), null, tableName, "%")) {
			while (rsc.next()) {
				// Any IS_NULLABLE value other than YES counts as not null, including an unknown
				// one; a null DECIMAL_DIGITS reads as 0 through getInt.
				names.add(new ColumnSpecification(
						rsc.getString(COLUMN_NAME), rsc.getString(TYPE_NAME), rsc.getInt(COLUMN_SIZE),
						rsc.getInt("DECIMAL_DIGITS"), !"YES".equals(rsc.getString("IS_NULLABLE"))));
			}
		}
		return names;
	}

	public static String getColumnName(Connection conn, String tableName, String columnName, boolean onlyName) throws SQLException {
		// The column name is also a pattern. Only the first matching row is used; null if none.
		try (ResultSet rsc = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName, columnName)){
			return rsc.next() ? prepareColumnName(rsc, onlyName) : null;
		}
	}

	public static List<String> getPrimaryKeysNames(Connection conn, String tableName) throws SQLException {
		List<String> names = new ArrayList<>();
		DatabaseMetaData dbmd = conn.getMetaData();

		// JDBC returns these rows ordered by column name, not by position in the key.
		ResultSet rsc = dbmd.getPrimaryKeys(conn.getCatalog(), null, tableName);
		while (rsc.next()) {
			names.add(rsc.getString(COLUMN_NAME));
		}
		rsc.close();
		return names;
	}

	public static Map<String, Set<String>> getUniqueIndexes(Connection conn, String tableName) throws SQLException {
		Map<String, Set<String>> result = new HashMap<>();

		DatabaseMetaData dbmd = conn.getMetaData();
		boolean listUniqueIndex = true; // only unique indexes are returned
		// The last argument allows approximate or out-of-date index statistics from the driver.
		ResultSet rs = dbmd.getIndexInfo(conn.getCatalog(), null, tableName, listUniqueIndex, true);
		while (rs.next()) {
			String indexName = rs.getString("INDEX_NAME");
			String columnName = rs.getString(COLUMN_NAME);

			// Rows with a null index name, which are table statistics rows, are skipped, as are
			// primary-key indexes recognised by the name PRIMARY or a PK_ or pk_ prefix.
			if (indexName!=null && !"PRIMARY".equals(indexName) && !indexName.startsWith("PK_") && !indexName.startsWith("pk_")) {
				if (!result.containsKey(indexName)) {
					result.put(indexName, new LinkedHashSet<>());
				}
				// A LinkedHashSet keeps the donor's column order of a composite index.
				result.get(indexName).add(columnName);
			}
		}
		rs.close();
		return result;
	}

}
