/*
 * Builds SQL text for applying staged rows to a target table by filling `${NAME}` placeholders in
 * template strings, and writes batches of statements to a file. The caller passes the templates
 * in, so each default method works for any dialect that supplies templates with the same
 * placeholders. Typically `getWhereClause` fills a StringBuilder, and its text becomes the
 * `whereClause` argument of the update and delete builders. `generateSQL` then joins the finished
 * statements and writes them out. Loading the stage, merging and upserting are left to
 * implementations.
 */
package oracle.goldengate.util.datawarehouse.apply;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface DataWareHouseApply {
    /**
     * Fields of an interface are static and final, so this one logger is shared by every
     * implementation and by the default methods.
     */
    Logger logger = LoggerFactory.getLogger(DataWareHouseApply.class);
    /**
     * Appends a join condition to `whereClauseSb`: each column from the iterator is compared
     * between target and stage, with AND between them. Each extra staging column then adds an IN
     * filter. For example, with columns id and ver, quote `"`, target T, stage S and extra column
     * op = "I,U", the result is: T."id" = S."id" AND T."ver" = S."ver" AND S."op" IN ('I','U').
     */
    default void getWhereClause(final String target, final String stage, Iterator whereClauseColumnsIterator, final List<String> additionalStagingTableColumnValues, final List<String> additionalStagingTableColumns, final String identifierQuoteString, final StringBuilder whereClauseSb)
    {
        while (whereClauseColumnsIterator.hasNext()) {
            String col = (String)whereClauseColumnsIterator.next();
            whereClauseSb.append(target).append(".").append(identifierQuoteString + col + identifierQuoteString);
            whereClauseSb.append(" = ");
            whereClauseSb.append(stage).append(".").append(identifierQuoteString + col + identifierQuoteString);
            if (whereClauseColumnsIterator.hasNext()) {
                whereClauseSb.append(" AND ");
            }
        }
        // The extra filter runs only when both lists are given, and it reads the values list by
        // the column list's index. So the values list needs at least as many entries as the
        // columns list.
        if (additionalStagingTableColumns != null && additionalStagingTableColumnValues != null) {
            for (int i = 0; i < additionalStagingTableColumns.size(); i++) {
                String col = additionalStagingTableColumns.get(i);
                String val = additionalStagingTableColumnValues.get(i);
                // Each comma-separated token is wrapped in single quotes as it stands, and no
                // escaping is applied.
                StringTokenizer st = new StringTokenizer(val, ",");
                whereClauseSb.append(" AND ").append(stage).append(".");
                whereClauseSb.append(identifierQuoteString).append(col).append(identifierQuoteString);
                whereClauseSb.append(" IN (");
                while (st.hasMoreTokens()) {
                    whereClauseSb.append("'" + st.nextToken() + "'");
                    if (st.hasMoreTokens()) {
                        whereClauseSb.append(",");
                    }
                }
                whereClauseSb.append(")");
            }
        }
    }
    /**
     * Returns null when `keys` is empty. Otherwise it fills TARGET, STAGE, WHERECLAUSE if given,
     * and SET with one assignment per written column, for example SET "name" = S."name".
     */
    default String getSQLUpdateTargetUsingStaged(final String target, final String stage, final String whereClause, final Set<String> keys, final List<String> cols, final String identifierQuoteString, String template)
    {
        if (keys.size() > 0) {
            template = template.replaceAll("\\$\\{TARGET}", target);
            template = template.replaceAll("\\$\\{STAGE}", stage);
            if (whereClause != null) {
                template = template.replaceAll("\\$\\{WHERECLAUSE}", whereClause);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(" SET ");
            String separator = "";
            // Key columns are left out of SET only when some columns are not keys. If every column
            // is a key (equal sizes), all of them are assigned so that SET is not empty. With cols
            // [id, name] and keys {id}, only name is written.
            boolean excludeKeys = keys.size() != cols.size();
            for (String col : cols) {
                if (excludeKeys && keys.contains(col)) {
                    continue;
                }
                // The comma stands only between the assignments that are written.
                sb.append(separator).append(identifierQuoteString + col + identifierQuoteString);
                sb.append(" = ");
                sb.append(stage).append(".").append(identifierQuoteString + col + identifierQuoteString);
                separator = ",";
            }
            return template.replaceAll("\\$\\{SET}", sb.toString());
        }
        return null;
    }
    /**
     * With an empty `keys` set, the template is returned with its placeholders unreplaced.
     */
    default String getSQLDeleteTargetUsingStaged(final String target, final String stage, final String whereClause, final Set<String> keys, String template)
    {
        if (keys.size() > 0) {
            template = template.replaceAll("\\$\\{TARGET}", target);
            template = template.replaceAll("\\$\\{STAGE}", stage);
            if (whereClause != null) {
                template = template.replaceAll("\\$\\{WHERECLAUSE}", whereClause);
            }
        }
        return template;
    }
    /**
     * Fills COLUMNS with the quoted column list in the order of `cols`, skipping any name in
     * `excludedStagingCols`. A null set skips nothing. With cols [a, b, c] and b excluded, the
     * result is `"a", "c"`.
     */
    default String getSQLInsertTargetUsingStaged(final String target, final String stage, final String whereClause, final String identifierQuoteString, final List<String> cols, final Set<String> excludedStagingCols, String template)
    {
        template = template.replaceAll("\\$\\{TARGET}", target);
        template = template.replaceAll("\\$\\{STAGE}", stage);
        if (whereClause != null) {
            template = template.replaceAll("\\$\\{WHERECLAUSE}", whereClause);
        }
        StringBuilder sb = new StringBuilder();
        String separator = "";
        for (String col : cols) {
            if (excludedStagingCols != null && excludedStagingCols.contains(col)) {
                continue;
            }
            // The comma stands only between the columns that are written.
            sb.append(separator).append(" ").append(identifierQuoteString + col + identifierQuoteString);
            separator = ",";
        }
        template = template.replaceAll("\\$\\{COLUMNS}", sb.toString());
        return template;
    }
    default String getStagingTableDDL(final String target, final String stage, final boolean isTempTable, final boolean ifNotExistsClause, final String coldef, String template)
    {
        template = template.replaceAll("\\$\\{TARGET}", target);
        template = template.replaceAll("\\$\\{STAGE}", stage);
        // When the flag is false, TEMP and IFNOTEXISTS become empty strings, which leaves extra
        // spaces in the DDL.
        if (isTempTable) {
            template = template.replaceAll("\\$\\{TEMP}", "TEMP");
        }
        else {
            template = template.replaceAll("\\$\\{TEMP}", "");
        }
        if (ifNotExistsClause) {
            template = template.replaceAll("\\$\\{IFNOTEXISTS}", "IF NOT EXISTS");
        }
        else {
            template = template.replaceAll("\\$\\{IFNOTEXISTS}", "");
        }
        template = template.replaceAll("\\$\\{COLDEF}", coldef);
        return template;
    }
    /**
     * Fills KEYS with the quoted key columns joined by commas, in the iteration order of
     * `keyCols`, for the template's GROUP BY list.
     */
    default String getAggregatedStagingTableDDL(final String aggregatedStage, final String stage, final boolean isTempTable, final Set<String> keyCols, final String identifierQuoteString, String template) {
        template = template.replaceAll("\\$\\{AGGREGATED_STAGE}", aggregatedStage);
        template = template.replaceAll("\\$\\{STAGE}", stage);
        if (isTempTable) {
            template = template.replaceAll("\\$\\{TEMP}", "TEMP");
        }
        else {
            template = template.replaceAll("\\$\\{TEMP}", "");
        }
        StringBuilder sb = new StringBuilder();
        for (final Iterator<String> iterator = keyCols.iterator(); iterator.hasNext();) {
            final String col = iterator.next();
            sb.append(" ").append(identifierQuoteString + col + identifierQuoteString);
            if (iterator.hasNext()) {
                sb.append(",");
            }
        }
        template = template.replaceAll("\\$\\{KEYS}", sb.toString());
        return template;
    }
    default String getTableRenameSQL(final String from, final String to, String template) {
        template = template.replaceAll("\\$\\{FROM}", from);
        template = template.replaceAll("\\$\\{TO}", to);
        return template;
    }
    /**
     * Yields one ALTER statement per column, all sharing the same STAGE value and in the order of
     * `cols`.
     */
    default List<String> getAlterStagingTableDDL(final String stage, final String[] cols, final String identifierQuoteString, String template) {
        template = template.replaceAll("\\$\\{STAGE}", stage);
        List<String> ddlStringList = new LinkedList<>();
        for (String col : cols) {
            ddlStringList.add(template.replaceAll("\\$\\{COLUMN}",
                     identifierQuoteString + col + identifierQuoteString));
        }
        return ddlStringList;
    }

    String getSQLStaging(final String target, final String stage, final String s3Bucket, final Object... keys);

    /**
     * Writes, in this order: the comments text, an optional "begin transaction;", each statement
     * followed by ";" and a line separator, then an optional "end transaction;". It returns false
     * only when the write throws an IOException, which is logged.
     */
    default boolean generateSQL(final List<String> sqls, final String fileName, final boolean beginTransaction, final boolean endTransaction, final String comments) {
        StringBuilder generateSQLStringBuilder = new StringBuilder();
        if (comments != null) {
            generateSQLStringBuilder.append(comments);
        }
        if (beginTransaction) {
            generateSQLStringBuilder.append("begin transaction;");
            generateSQLStringBuilder.append(System.lineSeparator());
        }
        for (String sql : sqls) {
            generateSQLStringBuilder.append(sql).append(";");
            generateSQLStringBuilder.append(System.lineSeparator());
        }
        if (endTransaction) {
            generateSQLStringBuilder.append("end transaction;");
            generateSQLStringBuilder.append(System.lineSeparator());
        }
        logger.debug(generateSQLStringBuilder.toString());
        try {
            // The append flag is the negation of `beginTransaction`. A batch that opens a
            // transaction overwrites the file, and later batches are appended to it.
            FileUtils.writeStringToFile(new File(fileName),
                    generateSQLStringBuilder.toString(), Charset.defaultCharset(), !beginTransaction);
        }
        catch (IOException e) {
            logger.info("Unable to write SQL file", e);
            return false;
        }
        return true;
    }
    boolean stage(final String target, final String stage, final boolean createTable, final boolean ifNotExists, final boolean isTempTable, final String[] cols, final boolean compress, final String fileName, final Object... keys);
    boolean merge(final String target, final String stage, final Object... keys);
    boolean mergeWithUpsert(final String target, final String stage, final Object... keys);
}
