/*
 * Maps column type names to SQL Server column declarations: each constant has an optional target
 * type name and a format with slots for type, size and digits, which format fills, optionally
 * appending NOT NULL.
 */
package su.obvaza.db.comparator;

import org.apache.commons.lang3.StringUtils;

public enum DataType {
	DATETIME, DATE, TIME,
	BIT, INT, BIGINT, SMALLINT, TINYINT,
	MEDIUMINT("int"),
	DECIMAL("decimal", "%s(%s,%s)"),
	CHAR("nchar", "%s(%s)"),
	VARCHAR("varchar", "%s(%s)"),
	TEXT("nvarchar(MAX)"),
	MEDIUMTEXT("nvarchar(MAX)"),
	TIMESTAMP("smalldatetime");

	private String format;
	private String type;

	DataType() {
		this(null);
	}

	DataType(String type) {
		this(type, "%s");
	}

	DataType(String type, String format) {
		this.type = type;
		this.format = format;
	}

	public String format(int size, int digits, boolean notNull) {
		return format(toMsSqlType(), size, digits, notNull);
	}

	public String format(String type, int size, int digits, boolean notNull) {
		// Extra arguments are ignored, so size 50 gives varchar(50), size 10 with 2 digits gives
		// decimal(10,2), and INT gives just int.
		String result = String.format(format, type, size, digits);
		if (notNull) {
			result = result + " NOT NULL";
		}
		return result;
	}

	public String toMsSqlType() {
		// Constants without a type name use their lowercase name, so BIGINT becomes bigint.
		return StringUtils.isEmpty(type) ? name().toLowerCase() : type;
	}

}
