/*
 * Compares the schemas of two pairs of databases through JDBC metadata and writes SQL scripts that
 * would bring a recipient schema in line with a donor. main loads settings from a properties file
 * into the static flags, then runs compareDatabase once for the dictionary pair and once for the
 * document pair. Each run appends statements to the shared alterBuilder, which main writes to
 * dic.sql or doc.sql and then empties. compareDatabase emits CREATE TABLE and index statements for
 * donor tables the recipient lacks, and ALTER TABLE statements for missing or differing columns of
 * shared tables, using checkField and its size and null helpers to judge differences and
 * convertType to render types through DataType. substructCollections supplies every set
 * difference, and the static flags must be set by main before compareDatabase runs because the
 * helpers read them directly.
 */
package su.obvaza.db.comparator;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.db.comparator.MetaDataUtils.ColumnSpecification;

/**
 * Holds only static state and methods; one run of main handles both database pairs in sequence, so
 * the static fields carry state from one pass into the next.
 */
public class Comparator {

    private static final Logger log = LoggerFactory.getLogger(Comparator.class);

    /**
     * Path of the properties file, taken from the configPath system property or else
     * config.properties relative to the working directory; read once when the class loads.
     */
    private static final String configPath = System.getProperty("configPath", "config.properties");

    /**
     * Column name looked up in the recipient's column list, case-sensitively, to decide whether a
     * dictionary table still needs the transferAction column.
     */
    private static final String TRANSFER_ACTION = "transferAction";

    /**
     * Appended to TRANSFER_ACTION only in log lines describing that column; it never reaches the
     * generated SQL.
     */
    private static final String TRANSFER_ACTION_FIELD_INFO = " (VARCHAR:10) - тип передаваемого сообщения";
    private static final String NEW_LINE = "\n";
    /**
     * Ten spaces that indent each column line inside generated CREATE TABLE and ALTER TABLE
     * statements.
     */
    private static final String TAB = "          ";
    /**
     * Threshold for an unbounded recipient varchar: a TEXT or MEDIUMTEXT donor column matches when
     * the recipient size is at least this value, even when sizes are compared.
     */
    private static final int VARCHAR_MAX = Integer.MAX_VALUE;

    /**
     * Set from the properties in main and read by compareDatabase and the check helpers; with
     * oneWay true no recipient connection is opened and the recipient counts as having no tables.
     */
    private static boolean oneWay;
    private static boolean ignoreDiffSizeExistsColumns;
    private static boolean ignoreDiffNotNullExistsColumns;

    /**
     * Accumulates statements across a whole compareDatabase pass; main writes it out after each
     * pass and then clears it, so dictionary output does not carry into doc.sql.
     */
    private static StringBuilder alterBuilder = new StringBuilder();

    /**
     * Reads the configuration, then runs the dictionary pass and the document pass in that order.
     * If the properties file cannot be opened or read, the error is logged and nothing is compared
     * or written; a missing key yields null, which is passed on as is.
     */
    public static void main(String[] args) throws SQLException, IOException {
        Properties prop = new Properties();
        InputStream input = null;
        String driverClassName1, urlArtixcsDonor, urlDocumentsDonor, driverClassName2, urlArtixcsRecipient, urlDocumentsRecipient;
        String rawIgnoredDictionaryTables, rawIgnoredDocumentTables;

        try {
            input = new FileInputStream(configPath);
            prop.load(input);

            driverClassName1 = prop.getProperty("driverClassName1");
            urlArtixcsDonor = prop.getProperty("urlArtixcsDonor");
            urlDocumentsDonor = prop.getProperty("urlDocumentsDonor");

            driverClassName2 = prop.getProperty("driverClassName2");
            urlArtixcsRecipient = prop.getProperty("urlArtixcsRecipient");
            urlDocumentsRecipient = prop.getProperty("urlDocumentsRecipient");

            rawIgnoredDictionaryTables = prop.getProperty("listOfIgnoredDictionaryTables");
            rawIgnoredDocumentTables = prop.getProperty("listOfIgnoredDocumentTables");

            // Boolean.parseBoolean ignores case, so the default True and any casing of true enable
            // a flag, while every other value, a typo included, disables it.
            oneWay = Boolean.parseBoolean(prop.getProperty("oneWay", "True"));
            ignoreDiffSizeExistsColumns = Boolean.parseBoolean(prop.getProperty("ignoreDiffSizeExistsColumns", "True"));
            ignoreDiffNotNullExistsColumns = Boolean.parseBoolean(prop.getProperty("ignoreDiffNotNullExistsColumns", "True"));

        } catch (IOException ex) {
            log.error("Error: ", ex);
            return;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error("Error: ", e);
                }
            }
        }

        // Schema bookkeeping tables are always skipped; the document set also skips
        // securityweight.
        final Set<String> ignoredDictionaries = Sets.newHashSet("DATABASECHANGELOG", "DATABASECHANGELOGLOCK", "migrate_version");
        final Set<String> ignoredDocuments = Sets.newHashSet("DATABASECHANGELOG", "DATABASECHANGELOGLOCK", "migrate_version", "securityweight");

        if (StringUtils.isNotEmpty(rawIgnoredDictionaryTables)) {
            log.info("Ignored dictionary tables: {}", rawIgnoredDictionaryTables);
            // Entries are split on commas without trimming, so in a value like a, b the second
            // name keeps its leading space and matches no table.
            ignoredDictionaries.addAll(Lists.newArrayList(rawIgnoredDictionaryTables.split(",")));
        }

        if (StringUtils.isNotEmpty(rawIgnoredDocumentTables)) {
            log.info("Ignored document tables: {}", rawIgnoredDocumentTables);
            ignoredDocuments.addAll(Lists.newArrayList(rawIgnoredDocumentTables.split(",")));
        }

        log.info("Start compare databases");

        {
            log.info("--------------------Dictionaries:--------------------");

            // Declared outside the try-with-resources because it stays null in one-way mode; the
            // finally block closes it only when it was opened.
            Connection recipientConnection = null;
            try (Connection donorConnection = new ConnectionProvider(driverClassName1, urlArtixcsDonor, 1).getConnection()) {
                if (!oneWay) {
                    recipientConnection = new ConnectionProvider(driverClassName2, urlArtixcsRecipient, 1).getConnection();
                }

                // With oneWay true the recipient connection passed here is null;
                // getRecipientTables then returns no names, so every filtered donor table counts
                // as missing, the existing-table loop gets nothing and the null connection is
                // never used.
                compareDatabase(donorConnection, recipientConnection, ignoredDictionaries, true);

            } finally {
                if (recipientConnection != null) {
                    recipientConnection.close();
                }
            }

            // Written only after both connections are closed; the builder has to be cleared
            // afterwards so the document pass starts empty.
            FileUtils.writeStringToFile(new File("dic.sql"), alterBuilder.toString(), "UTF-8");
            alterBuilder.setLength(0);
        }

        {
            log.info("--------------------Documents:--------------------");

            Connection recipientConnection = null;
            try (Connection donorConnection = new ConnectionProvider(driverClassName1, urlDocumentsDonor, 1).getConnection()) {
                if (!oneWay) {
                    recipientConnection = new ConnectionProvider(driverClassName2, urlDocumentsRecipient, 1).getConnection();
                }

                compareDatabase(donorConnection, recipientConnection, ignoredDocuments, false);

            } finally {
                if (recipientConnection != null) {
                    recipientConnection.close();
                }
            }

            FileUtils.writeStringToFile(new File("doc.sql"), alterBuilder.toString(), "UTF-8");
            alterBuilder.setLength(0);
        }

        log.info("Finish compare databases");
    }

    /**
     * Works in two stages over the filtered donor tables: each table absent from the recipient
     * gets a full CREATE TABLE script, then each table on both sides is compared column by column
     * and index by index. Table names match case-sensitively, while column, key and index column
     * names match ignoring case. Only missing or differing columns produce SQL; missing key
     * columns and index differences are only logged.
     */
    private static void compareDatabase(final Connection donorConnection,
                                        final Connection recipientConnection,
                                        final Collection<String> ignoredTables,
                                        final boolean itsDictionariesDatabase) throws SQLException {
        // For the dictionary database a table passes only if its name ends in Temp and it is not
        // ignored, so goodsTemp is kept and goods is dropped; for the document database every
        // non-ignored table passes.
        Predicate<String> onlyTempedTablesPredicate = new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // Dictionaries: only "...Temp" tables; ignored tables are always skipped
                return !((itsDictionariesDatabase && !input.endsWith("Temp")) || ignoredTables.contains(input));
            }
        };

        // Lazy filtered views over the fetched name lists, so the predicate runs again each time
        // they are iterated.
        Iterable<String> tablesCS = Iterables.filter(MetaDataUtils.getTableNames(donorConnection), onlyTempedTablesPredicate);
        Iterable<String> tablesRemote = Iterables.filter(getRecipientTables(recipientConnection), onlyTempedTablesPredicate);

        //Search not founded tables in recipient database
        Iterable<String> notFoundTablesAtRecipientDB = substructCollections(tablesCS, tablesRemote, false);

        for (String table : notFoundTablesAtRecipientDB) {
            StringBuilder alter = new StringBuilder();
            alter.append("CREATE TABLE ")
                    .append(table)
                    .append(" (").append(NEW_LINE);

            log.info("Not founded table: {}", table);

            final List<String> primaryKeysNames = MetaDataUtils.getPrimaryKeysNames(donorConnection, table);

            // Workaround - remove pkey for Cashcode and storeId for enabled storeID tables
            if (!itsDictionariesDatabase) {
                // If cashcode and storeId were the only key columns, the list ends up empty and
                // the table is created without a primary key constraint.
                primaryKeysNames.remove("cashcode");
                primaryKeysNames.remove("storeId");
            }
            log.info("Primary keys: {}", StringUtils.join(primaryKeysNames, ","));

            // Built only for the log line; the index statements further down fetch the indexes
            // again.
            final String uniqueIndex =
                    StringUtils.join(Iterables.transform(MetaDataUtils.getUniqueIndexes(donorConnection, table).entrySet(),
                            new Function<Map.Entry<String, Set<String>>, String>() {
                                @Override
                                public String apply(Map.Entry<String, Set<String>> stringSetEntry) {
                                    return String.format("%s = [%s]", stringSetEntry.getKey(), StringUtils.join(stringSetEntry.getValue(), ","));
                                }
                            }), ";");

            log.info("Unique indexes: {}", uniqueIndex);
            log.info("Fields of table {}:", table);

            // This listing is only logged; the SQL columns come from getColumnSpec below.
            for (String field : MetaDataUtils.getColumnNames(donorConnection, table, false)) {
                log.info("{}\t: {}", table, field);
            }

            // Every donor column except update_time gets a trailing comma, which is correct
            // because update_time is re-added with a fixed definition and at least one fixed
            // column always follows.
            for (MetaDataUtils.ColumnSpecification field : MetaDataUtils.getColumnSpec(donorConnection, table)) {
                if (!"update_time".equals(field.getName())) {
                    alter.append(TAB)
                            .append('[').append(field.getName()).append("] ")
                            .append(convertType(field)).append(",").append(NEW_LINE);
                }
            }

            // Dictionary tables get update_time, storeId and transferAction. The last column has
            // no trailing comma, which the primary-key block below adds only if a key follows.
            if (itsDictionariesDatabase) {
                log.info("{}\t: {}", table, TRANSFER_ACTION + TRANSFER_ACTION_FIELD_INFO);
                alter.append(TAB)
                        .append("[update_time] datetime DEFAULT (getdate()) NOT NULL,").append(NEW_LINE);
                alter.append(TAB)
                        .append("[storeId] varchar(10) NOT NULL,").append(NEW_LINE);
                alter.append(TAB)
                        .append("[transferAction] varchar(10) DEFAULT ('ADD') NOT NULL");
            } else {
                alter.append(TAB)
                        .append("[update_time] datetime DEFAULT (getdate()) NOT NULL");
            }

            // Joined so that wrapping in brackets gives a bracketed list: keys id and code become
            // id],[code, written out as ([id],[code]).
            String primaryKey = StringUtils.join(primaryKeysNames, "],[");
            // An empty join means no key, so the last column line just ends with a newline;
            // otherwise the comma left off the last fixed column is added here.
            if (StringUtils.isNotEmpty(primaryKey)) {
                alter.append(',').append(NEW_LINE);

                if (itsDictionariesDatabase) {
                    // Workaround - add storeId to pkey
                    alter.append(TAB)
                            .append("CONSTRAINT ")
                            .append(table)
                            .append("PRIMARY PRIMARY KEY")
                            .append("([").append(primaryKey).append("],[storeId]").append(")")
                            .append(NEW_LINE);
                } else {
                    alter.append(TAB)
                            .append("CONSTRAINT ")
                            .append("PK_" + table.toUpperCase())
                            .append(" PRIMARY KEY")
                            .append("([").append(primaryKey).append("])")
                            .append(NEW_LINE);
                }
            } else {
                alter.append(NEW_LINE);
            }

            log.info("------------------------------------------------------------");

            // Each statement is followed by a GO line, the batch separator of SQL Server tools, so
            // the index statements that follow run as separate batches.
            alter.append(");").append(NEW_LINE)
                    .append("GO").append(NEW_LINE);

            for (Map.Entry<String, Set<String>> index : MetaDataUtils.getUniqueIndexes(donorConnection, table).entrySet()) {
                // A set is used so storeId is not listed twice if the index already has it. The
                // column order in the statement follows the donor index.
                Set<String> columns = new LinkedHashSet<>();
                columns.addAll(index.getValue());

                //Workaround - add storeID to column list for dictionary
                if (itsDictionariesDatabase) {
                    // For a donor unique index on code this yields ([code],[storeId]) on a
                    // dictionary table.
                    columns.add("storeId");
                }

                alter.append("CREATE UNIQUE INDEX ").append(index.getKey()).append(" ON ").append(table)
                        .append(" ([").append(StringUtils.join(columns, "],[")).append("]").append(");").append(NEW_LINE)
                        .append("GO").append(NEW_LINE);
            }

            // Every new dictionary table also gets a non-unique index named after the table plus
            // TransferIdx over transferAction, update_time and storeId.
            if (itsDictionariesDatabase) {
                // Workaround - add index on the transferAction columns
                alter.append("CREATE INDEX ").append(table).append("TransferIdx ON ").append(table)
                        .append(" ([transferAction],[update_time],[storeId]").append(");").append(NEW_LINE)
                        .append("GO").append(NEW_LINE);
            }

            log.info("alter for this table:\n{}\n", alter.toString());
            // Each table's script is logged and then added to the shared builder that main writes
            // out.
            alterBuilder.append(alter.toString());
        }

        // Donor tables minus the missing ones, which leaves the tables present on both sides; the
        // removal set is built from the missing list once, here.
        Iterable<String> existedTables = substructCollections(tablesCS, notFoundTablesAtRecipientDB, false);

        for (String table : existedTables) {
            StringBuilder alter = new StringBuilder();

            log.trace("Work with table: {}", table);

            // These names feed case-insensitive differences, so Id on one side and id on the other
            // count as the same column.
            Collection<String> donorFields = MetaDataUtils.getColumnNames(donorConnection, table, true);
            Collection<String> recipientFields = MetaDataUtils.getColumnNames(recipientConnection, table, true);

            Collection<String> donorPrimaryKeys = MetaDataUtils.getPrimaryKeysNames(donorConnection, table);
            Iterable<String> notFoundFields = substructCollections(donorFields, recipientFields, true);
            // Only donor key columns absent from the recipient are reported; extra recipient key
            // columns are not.
            Iterable<String> notFoundPrimaryKey = substructCollections(donorPrimaryKeys, MetaDataUtils.getPrimaryKeysNames(recipientConnection, table), true);

            List<String> diffIndexes = Lists.newArrayList();

            Map<String, Set<String>> donorIndexes = MetaDataUtils.getUniqueIndexes(donorConnection, table);
            Map<String, Set<String>> recipientIndexes = MetaDataUtils.getUniqueIndexes(recipientConnection, table);

            // An index absent on the recipient is compared against an empty set, so all its donor
            // columns count as differences; indexes only the recipient has are never checked, and
            // the same columns in another order still match.
            for (String indexName : donorIndexes.keySet()) {
                Iterable<String> diffs = substructCollections(Optional.fromNullable(donorIndexes.get(indexName)).or(Collections.<String>emptySet()),
                        Optional.fromNullable(recipientIndexes.get(indexName)).or(Collections.<String>emptySet()), true);
                if (!Iterables.isEmpty(diffs)) {
                    diffIndexes.add(
                            String.format("index %s: donor fields: [%s] but recipient fields: [%s]",
                                    indexName, StringUtils.join(donorIndexes.get(indexName), ","), StringUtils.join(recipientIndexes.get(indexName), ","))
                    );
                }
            }

            List<Pair<ColumnSpecification, ColumnSpecification>> diffInExistFileds = new ArrayList<>();

            // Column specs are fetched and compared only when at least one ignore flag is off;
            // with both on, existing columns are never reported as differing.
            if (!ignoreDiffSizeExistsColumns || !ignoreDiffNotNullExistsColumns) {
                List<ColumnSpecification> donorColumnSpec = MetaDataUtils.getColumnSpec(donorConnection, table);
                List<ColumnSpecification> recipientColumnSpec = MetaDataUtils.getColumnSpec(recipientConnection, table);

                // Every recipient column is compared with every donor column, so the work grows
                // with the product of the two column counts.
                for (ColumnSpecification recipientField : recipientColumnSpec) {
                    for (ColumnSpecification donorField : donorColumnSpec) {
                        // Names match case-sensitively here, unlike the case-insensitive
                        // missing-field check above.
                        if (recipientField.getName().equals(donorField.getName())) {

                            //Skip primary keys
                            if (donorPrimaryKeys.contains(recipientField.getName())) {
                                continue;
                            }

                            // A pair is recorded only when checkField finds the recipient
                            // definition unable to hold the donor one.
                            if (!checkField(donorField, recipientField)) {
                                if (!"update_time".equals(donorField.getName())) {
                                    diffInExistFileds.add(new ImmutablePair<>(donorField, recipientField));
                                }
                            }
                        }
                    }
                }
            }

            // The table is reported when any difference exists, including a dictionary table
            // lacking transferAction; that contains check on recipientFields is case-sensitive.
            if (!Iterables.isEmpty(notFoundPrimaryKey) || !diffIndexes.isEmpty() || !Iterables.isEmpty(notFoundFields) ||
                    (itsDictionariesDatabase && !recipientFields.contains(TRANSFER_ACTION)) || !diffInExistFileds.isEmpty()) {
                log.info("Wrong set for table: {}", table);

                // Primary key and index differences are only logged; no SQL is generated for them.
                if (!Iterables.isEmpty(notFoundPrimaryKey)) {
                    log.info("Wrong primary key for table: {}, you must add similar fields in it: {}", table, StringUtils.join(notFoundPrimaryKey, ","));
                }

                if (!diffIndexes.isEmpty()) {
                    log.info("Wrong unique index for table: {}", table);

                    for (String indexInfo : diffIndexes) {
                        log.info("{}:\t{}", table, indexInfo);
                    }
                }

                if (!Iterables.isEmpty(notFoundFields) ||
                        (itsDictionariesDatabase && !recipientFields.contains(TRANSFER_ACTION))) {
                    // A single ALTER TABLE ... ADD lists all missing columns, comma-separated
                    // through the first flag; for a dictionary table lacking only transferAction
                    // it holds just that column.
                    alter.append("ALTER TABLE ").append(table).append(" ADD").append(NEW_LINE);

                    log.info("Not founded field for table: {}", table);
                    log.info("It fields:");
                    boolean first = true;
                    // Columns are added in donor column order, and the lookup in notFoundFields
                    // uses exact names.
                    for (MetaDataUtils.ColumnSpecification field : MetaDataUtils.getColumnSpec(donorConnection, table)) {
                        if (Iterables.contains(notFoundFields, field.getName())) {
                            if (first) {
                                first = false;
                            } else {
                                alter.append(",").append(NEW_LINE);
                            }
                            alter.append(TAB)
                                    .append('[').append(field.getName()).append("] ").append(convertType(field));
                        }
                    }

                    for (String filed : notFoundFields) {
                        log.info("{}\t: {}", table, MetaDataUtils.getColumnName(donorConnection, table, filed, false));
                    }

                    if (itsDictionariesDatabase && !recipientFields.contains(TRANSFER_ACTION)) {
                        log.info("{}\t: {}", table, TRANSFER_ACTION + TRANSFER_ACTION_FIELD_INFO);

                        // A comma is needed only if some donor column was already written above.
                        if (!first) {
                            alter.append(",").append(NEW_LINE);
                        }
                        alter.append(TAB)
                                .append("[transferAction] varchar(10) DEFAULT ('ADD') NOT NULL");
                    }
                    alter.append(";").append(NEW_LINE)
                            .append("GO").append(NEW_LINE);
                }
                if (!diffInExistFileds.isEmpty()) {
                    log.info("Wrong fields for table: {}:", table);
                    for (Pair<ColumnSpecification, ColumnSpecification> field : diffInExistFileds) {
                        log.info("{}\t: expected: {}, current: {}", table,
                                MetaDataUtils.getColumnName(donorConnection, table, field.getLeft().getName(), false),
                                MetaDataUtils.getColumnName(recipientConnection, table, field.getRight().getName(), false));

                        // Each differing column gets its own ALTER COLUMN statement through the
                        // two-argument convertType, which keeps the recipient size or nullability
                        // wherever the matching ignore flag is on.
                        alter.append("ALTER TABLE ").append(table).append(" ALTER COLUMN").append(" [").append(field.getLeft().getName()).append("] ").append(
                                convertType(field.getLeft(), field.getRight())
                        ).append(';').append(NEW_LINE)
                                .append("GO").append(NEW_LINE);
                    }
                }
                log.info("------------------------------------------------------------");
            }

            // The builder is empty when nothing differed, so appending it then adds nothing.
            alterBuilder.append(alter.toString());
        }
    }

    /**
     * One-way mode never opens a recipient connection, so an empty list is returned for its tables
     * instead of querying a null connection.
     */
    private static List<String> getRecipientTables(Connection recipientConnection) throws SQLException {
        if (oneWay) {
            return Collections.emptyList();
        } else {
            return MetaDataUtils.getTableNames(recipientConnection);
        }
    }

    /**
     * Renders a column definition through the DataType entry found by the donor type name, passing
     * the donor size, digits and not-null flag.
     */
    private static String convertType(MetaDataUtils.ColumnSpecification field) {
        return DataType.valueOf(field.getType()).format(field.getSize(), field.getDigits(), field.isNotNull());
    }

    /**
     * Builds the target definition for ALTER COLUMN: the type always comes from the donor, but
     * size, digits and not-null come from the recipient whenever the matching ignore flag is on,
     * so an ignored difference is left unchanged. For example, donor VARCHAR 100 against recipient
     * varchar 50 with sizes ignored renders size 50.
     */
    private static String convertType(MetaDataUtils.ColumnSpecification donorField, MetaDataUtils.ColumnSpecification recipientField) {
        int size = ignoreDiffSizeExistsColumns ? recipientField.getSize() : donorField.getSize();
        int digits = ignoreDiffSizeExistsColumns ? recipientField.getDigits() : donorField.getDigits();

        boolean notNull = ignoreDiffNotNullExistsColumns ? recipientField.isNotNull() : donorField.isNotNull();

        final String result;

        // A donor TIMESTAMP placed on a recipient datetime uses the overload that takes the
        // recipient type name; every other pairing uses the plain format.
        if (donorField.getType().equals("TIMESTAMP")
                && recipientField.getType().equals("datetime")) {
            result = DataType.valueOf(donorField.getType())
                    .format(recipientField.getType(), size, digits, notNull);
        } else {
            result = DataType.valueOf(donorField.getType())
                    .format(size, digits, notNull);
        }
        return result;
    }

    /**
     * Returns true when the recipient column can stay as it is. Donor types are expected in upper
     * case and recipient types in lower case, so donor INT matches recipient int after
     * lower-casing, and donor MEDIUMINT maps to int. Size checks apply only where called, and the
     * null check at the end can turn any match into a mismatch.
     */
    private static boolean checkField(ColumnSpecification donorField, ColumnSpecification recipientField) {
        boolean result = true;

        switch (donorField.getType()) {
            case "SMALLINT":
            case "INT":
            case "BIGINT":
            case "BIT":
            case "TINYINT":
            case "DATE":
            case "DATETIME":
            case "TIME":
                // Donor INT against recipient bigint gives false here.
                result = donorField.getType().toLowerCase().equals(recipientField.getType());
                break;
            case "MEDIUMINT":
                result = recipientField.getType().equals("int");
                break;
            case "TIMESTAMP":
                result = recipientField.getType().equals("smalldatetime")
                        || recipientField.getType().equals("datetime");
                break;
            case "VARCHAR":
                // Donor VARCHAR 50 against recipient nvarchar 40 fails only when size differences
                // are not ignored.
                result = (recipientField.getType().equals("varchar")
                        || recipientField.getType().equals("nvarchar"))
                        && checkSize(donorField, recipientField);
                break;
            case "CHAR":
                result = (recipientField.getType().equals("char")
                        || recipientField.getType().equals("nchar"))
                        && checkSize(donorField, recipientField);
                break;
            case "TEXT":
            case "MEDIUMTEXT":
                // A recipient varchar whose size is at least VARCHAR_MAX passes even when sizes
                // are compared.
                result = (recipientField.getType().equals("varchar")
                        || recipientField.getType().equals("nvarchar"))
                        && (checkSize(donorField, recipientField)
                        || recipientField.getSize() >= VARCHAR_MAX);
                break;
            case "DECIMAL":
                result = checkSizeAndDigits(donorField, recipientField);
                break;
            // Any other type must have the same lower-cased name and, when sizes are compared, a
            // recipient size no smaller than the donor's.
            default:
                result = donorField.getType().toLowerCase().equals(recipientField.getType())
                        && checkSize(donorField, recipientField);
                break;
        }

        if (!checkNotNull(donorField, recipientField)) {
            result = false;
        }
        return result;
    }

    /**
     * A recipient size larger than the donor's is accepted; only a smaller one fails, and only
     * when size differences are not ignored.
     */
    private static boolean checkSize(ColumnSpecification donorField, ColumnSpecification recipientField) {
        if (!ignoreDiffSizeExistsColumns && donorField.getSize() > recipientField.getSize()) {
            return false;
        }
        return true;
    }

    /**
     * With sizes compared, donor DECIMAL(10,2) against recipient (12,1) fails because the digits
     * shrink.
     */
    private static boolean checkSizeAndDigits(ColumnSpecification donorField, ColumnSpecification recipientField) {
        if (!ignoreDiffSizeExistsColumns && (donorField.getSize() > recipientField.getSize() || donorField.getDigits() > recipientField.getDigits())) {
            return false;
        }
        return true;
    }

    /**
     * Any difference fails here, in either direction, unless null differences are ignored.
     */
    private static boolean checkNotNull(ColumnSpecification donorField, ColumnSpecification recipientField) {
        if (!ignoreDiffNotNullExistsColumns && donorField.isNotNull() != recipientField.isNotNull()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the entries of tables1 not found in tables2, keeping the order and duplicates of
     * tables1. The removal set is built at call time, while the result is a lazy view over
     * tables1. With ignoreCase both sides are lower-cased, so Orders is removed by orders; without
     * it only exact names match.
     */
    private static Iterable<String> substructCollections(Iterable<String> tables1, Iterable<String> tables2, final boolean ignoreCase) {
        final Set<String> removingList = Sets.newHashSet(Iterables.transform(tables2, new Function<String, String>() {
            @Override
            public String apply(String s) {
                return ignoreCase ? s.toLowerCase() : s;
            }
        }));

        return Iterables.filter(tables1, new Predicate<String>() {
            @Override
            public boolean apply(String s) {
                if (ignoreCase) {
                    return !removingList.contains(s.toLowerCase());
                } else {
                    return !removingList.contains(s);
                }
            }
        });
    }
}
