/*
 * Integration tests that run Comparator.main end to end against a local MariaDB server and check
 * what it writes. Before every test, createDatabases empties the four databases. Each test then
 * creates tables with execute and calls run, which writes config.properties pointing the donors at
 * MariaDB and the recipients through SqlServerStandInDriver. run then calls main, which captures
 * System.err while Comparator.main runs. The tests compare the dic.sql and doc.sql files left in
 * the working directory, and the captured log, against expected text.
 */
package su.obvaza.db.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs Comparator.main in the build directory on databases made in the local MariaDB
 * (127.0.0.1:3306, root, empty password). Recipients are seen through the stand-in driver.
 */
class ComparatorTest {

	/**
	 * url joins this between "jdbc:" (plus the recipient prefix) and the database name, then
	 * appends "?user=root".
	 */
	private static final String SERVER = "mariadb://127.0.0.1:3306/";
	/**
	 * These names must match the ones run writes into config.properties, and they are all dropped
	 * before each test and after the last one.
	 */
	private static final String[] DATABASES = {"cmp_dic_donor", "cmp_doc_donor", "cmp_dic_recipient", "cmp_doc_recipient"};
	/**
	 * These ten spaces are the indent the expected SQL puts before each column line, so the
	 * assertions depend on this exact width.
	 */
	private static final String TAB = "          ";

	@BeforeEach
	void createDatabases() throws SQLException {
		for (String database : DATABASES) {
			// Dropping before creating means each test starts with empty databases, even if an
			// earlier run stopped partway. The null database connects to the server root.
			execute(null, "DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database);
		}
	}

	@AfterAll
	static void dropDatabases() throws SQLException {
		for (String database : DATABASES) {
			execute(null, "DROP DATABASE IF EXISTS " + database);
		}
	}

	@Test
	void oneWayCreatesDonorTables() throws Exception {
		// goods, ignoredTemp and migrate_version are expected to be absent from dic.sql. Only
		// ignoredTemp is named in the ignore list that run writes.
		execute("cmp_dic_donor",
				"CREATE TABLE goodsTemp (id INT NOT NULL, name VARCHAR(100), price DECIMAL(10,2), qty MEDIUMINT,"
						+ " changed TIMESTAMP NULL, update_time DATETIME, PRIMARY KEY (id), UNIQUE KEY uq_name_price (name, price))",
				"CREATE TABLE goods (id INT)", "CREATE TABLE ignoredTemp (id INT)", "CREATE TABLE migrate_version (id INT)");
		// The expected output keeps only [id] in PK_DOCUMENT, although this donor key has three
		// columns, and securityweight is expected to produce nothing.
		execute("cmp_doc_donor",
				"CREATE TABLE document (id INT NOT NULL, cashcode VARCHAR(20) NOT NULL, storeId VARCHAR(10) NOT NULL,"
						+ " total DECIMAL(12,3), PRIMARY KEY (id, cashcode, storeId), UNIQUE KEY uq_number (cashcode, id))",
				"CREATE TABLE securityweight (id INT)");

		// The recipients hold no tables, so with oneWay set the expected files hold only CREATE
		// statements for donor tables.
		run(true, true, true);

		// MEDIUMINT is expected as int and TIMESTAMP as smalldatetime. The nullable update_time
		// gains a default and NOT NULL, and storeId is added to both the primary key and the
		// unique index.
		assertEquals("CREATE TABLE goodsTemp (\n"
				+ TAB + "[id] int NOT NULL,\n"
				+ TAB + "[name] varchar(100),\n"
				+ TAB + "[price] decimal(10,2),\n"
				+ TAB + "[qty] int,\n"
				+ TAB + "[changed] smalldatetime,\n"
				+ TAB + "[update_time] datetime DEFAULT (getdate()) NOT NULL,\n"
				+ TAB + "[storeId] varchar(10) NOT NULL,\n"
				+ TAB + "[transferAction] varchar(10) DEFAULT ('ADD') NOT NULL,\n"
				+ TAB + "CONSTRAINT goodsTempPRIMARY PRIMARY KEY([id],[storeId])\n"
				+ ");\nGO\n"
				+ "CREATE UNIQUE INDEX uq_name_price ON goodsTemp ([name],[price],[storeId]);\nGO\n"
				+ "CREATE INDEX goodsTempTransferIdx ON goodsTemp ([transferAction],[update_time],[storeId]);\nGO\n", read("dic.sql"));
		assertEquals("CREATE TABLE document (\n"
				+ TAB + "[id] int NOT NULL,\n"
				+ TAB + "[cashcode] varchar(20) NOT NULL,\n"
				+ TAB + "[storeId] varchar(10) NOT NULL,\n"
				+ TAB + "[total] decimal(12,3),\n"
				+ TAB + "[update_time] datetime DEFAULT (getdate()) NOT NULL,\n"
				+ TAB + "CONSTRAINT PK_DOCUMENT PRIMARY KEY([id])\n"
				+ ");\nGO\n"
				+ "CREATE UNIQUE INDEX uq_number ON document ([cashcode],[id]);\nGO\n", read("doc.sql"));
	}

	@Test
	void missingConfigWritesNothing() throws Exception {
		// Deleting config.properties, which earlier tests leave behind, makes main run without
		// configuration. Deleting the SQL files makes the existence checks meaningful.
		for (String name : new String[]{"config.properties", "dic.sql", "doc.sql"}) {
			Files.deleteIfExists(Path.of(name));
		}

		String log = main();

		assertTrue(log.contains("Error"), log);
		assertFalse(new File("dic.sql").exists());
		assertFalse(new File("doc.sql").exists());
	}

	@Test
	void twoWayAddsMissingTablesAndColumns() throws Exception {
		// The recipient goodsTemp lacks name and transferAction and keys only on id, while its
		// donor keys on (id, code). unitsTemp exists only in the donor.
		execute("cmp_dic_donor",
				"CREATE TABLE goodsTemp (id INT NOT NULL, code INT NOT NULL, name VARCHAR(100), PRIMARY KEY (id, code), UNIQUE KEY uq_name (name))",
				"CREATE TABLE unitsTemp (id INT NOT NULL)",
				"CREATE TABLE sameTemp (id INT NOT NULL, PRIMARY KEY (id))");
		execute("cmp_dic_recipient",
				"CREATE TABLE goodsTemp (id INT NOT NULL, code INT NOT NULL, PRIMARY KEY (id))",
				"CREATE TABLE sameTemp (id INT NOT NULL, transferAction VARCHAR(10), PRIMARY KEY (id))");
		execute("cmp_doc_donor", "CREATE TABLE document (id INT NOT NULL, total DECIMAL(12,3))");
		execute("cmp_doc_recipient", "CREATE TABLE document (id INT NOT NULL)");

		String log = run(false, true, true);

		// The key and index differences on goodsTemp are expected only in the log, not as SQL. The
		// missing columns arrive in one ALTER TABLE ... ADD.
		assertEquals("CREATE TABLE unitsTemp (\n"
				+ TAB + "[id] int NOT NULL,\n"
				+ TAB + "[update_time] datetime DEFAULT (getdate()) NOT NULL,\n"
				+ TAB + "[storeId] varchar(10) NOT NULL,\n"
				+ TAB + "[transferAction] varchar(10) DEFAULT ('ADD') NOT NULL\n"
				+ ");\nGO\n"
				+ "CREATE INDEX unitsTempTransferIdx ON unitsTemp ([transferAction],[update_time],[storeId]);\nGO\n"
				+ "ALTER TABLE goodsTemp ADD\n"
				+ TAB + "[name] varchar(100),\n"
				+ TAB + "[transferAction] varchar(10) DEFAULT ('ADD') NOT NULL;\nGO\n", read("dic.sql"));
		assertEquals("ALTER TABLE document ADD\n" + TAB + "[total] decimal(12,3);\nGO\n", read("doc.sql"));
		assertTrue(log.contains("Wrong primary key for table: goodsTemp, you must add similar fields in it: code"), log);
		assertTrue(log.contains("Wrong unique index for table: goodsTemp"), log);
		// sameTemp has the same key on both sides and already has transferAction, so no set
		// warning is expected for it.
		assertFalse(log.contains("Wrong set for table: sameTemp"), log);
	}

	@Test
	void changedColumnsAreAltered() throws Exception {
		execute("cmp_dic_donor", "CREATE TABLE goodsTemp (id INT NOT NULL, name VARCHAR(100), descr TEXT, note VARCHAR(30) NOT NULL,"
				+ " qty MEDIUMINT, changed TIMESTAMP NULL, update_time DATETIME NOT NULL, PRIMARY KEY (id))");
		execute("cmp_dic_recipient", "CREATE TABLE goodsTemp (id BIGINT NOT NULL, name VARCHAR(50), descr NVARCHAR(100), note VARCHAR(20),"
				+ " qty INT, changed DATETIME, update_time DATE, transferAction VARCHAR(10), PRIMARY KEY (id))");
		execute("cmp_doc_donor", "CREATE TABLE document (id INT NOT NULL, total DECIMAL(12,3))");
		execute("cmp_doc_recipient", "CREATE TABLE document (id INT NOT NULL, total DECIMAL(10,3))");

		// With neither ignore flag, only name, descr and note are expected to be altered. The id,
		// qty, changed and update_time differences yield no statement.
		run(false, false, false);

		assertEquals("ALTER TABLE goodsTemp ALTER COLUMN [name] varchar(100);\nGO\n"
				+ "ALTER TABLE goodsTemp ALTER COLUMN [descr] nvarchar(MAX);\nGO\n"
				+ "ALTER TABLE goodsTemp ALTER COLUMN [note] varchar(30) NOT NULL;\nGO\n", read("dic.sql"));
		assertEquals("ALTER TABLE document ALTER COLUMN [total] decimal(12,3);\nGO\n", read("doc.sql"));

		// Setting ignoreSize leaves only note's NOT NULL difference, so doc.sql, whose only
		// difference was the decimal size, comes out empty.
		run(false, true, false);

		assertEquals("ALTER TABLE goodsTemp ALTER COLUMN [note] varchar(20) NOT NULL;\nGO\n", read("dic.sql"));
		assertEquals("", read("doc.sql"));
	}

	private static String run(boolean oneWay, boolean ignoreSize, boolean ignoreNotNull) throws Exception {
		// Each call overwrites the file, so the second run in changedColumnsAreAltered reads its
		// own flags.
		Files.writeString(Path.of("config.properties"), String.join("\n",
				"driverClassName1=org.mariadb.jdbc.Driver",
				"urlArtixcsDonor=" + url(false, "cmp_dic_donor"),
				"urlDocumentsDonor=" + url(false, "cmp_doc_donor"),
				"driverClassName2=SqlServerStandInDriver",
				"urlArtixcsRecipient=" + url(true, "cmp_dic_recipient"),
				"urlDocumentsRecipient=" + url(true, "cmp_doc_recipient"),
				"listOfIgnoredDictionaryTables=ignoredTemp",
				"listOfIgnoredDocumentTables=",
				"oneWay=" + oneWay,
				"ignoreDiffSizeExistsColumns=" + ignoreSize,
				"ignoreDiffNotNullExistsColumns=" + ignoreNotNull));
		return main();
	}

	/**
	 * Runs main and returns what it logged.
	 */
	private static String main() throws Exception {
		// err is restored in finally, so a throwing main does not leave later test output going
		// into the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// autoflush and UTF-8 make everything written readable below with the matching charset.
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			Comparator.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		return log.toString(StandardCharsets.UTF_8);
	}

	private static String url(boolean recipient, String database) {
		return "jdbc:" + (recipient ? "sqlserver-stand-in:" : "") + SERVER + database + "?user=root";
	}

	private static String read(String name) throws Exception {
		return Files.readString(Path.of(name));
	}

	private static void execute(String database, String... sql) throws SQLException {
		// A null database yields an empty name, so the URL ends at the server root, which is what
		// the DROP and CREATE DATABASE statements need.
		try (Connection connection = DriverManager.getConnection(url(false, database == null ? "" : database));
			 Statement statement = connection.createStatement()) {
			// The statements run in the given order on one connection, so a later one can rely on
			// an earlier one having run.
			for (String each : sql) {
				statement.execute(each);
			}
		}
	}
}
