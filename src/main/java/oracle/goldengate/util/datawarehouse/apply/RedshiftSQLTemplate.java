/*
 * Supplies one shared set of warehouse SQL templates with `${NAME}` placeholders, which the
 * DataWareHouseApply defaults fill in. The update, delete, insert, staging DDL, aggregated DDL and
 * rename templates use the placeholders those methods replace. The COPY template from S3 uses
 * BUCKET, S3DIR, S3FILENAME, FORMAT, REGION and similar names, which no shown method replaces.
 */
package oracle.goldengate.util.datawarehouse.apply;

public class RedshiftSQLTemplate implements SQLTemplate {
    /**
     * Created eagerly when the class is initialised, and the constructor is private, so
     * `getInstance` always returns this one object.
     */
    private static RedshiftSQLTemplate ourInstance = new RedshiftSQLTemplate();
    public static RedshiftSQLTemplate getInstance() {
        return ourInstance;
    }
    private RedshiftSQLTemplate() {

    }
    private String sqlUpdateTargetUsingStaged = "UPDATE ${TARGET} ${SET} FROM ${STAGE} WHERE ${WHERECLAUSE}";
    private String sqlDeleteTargetUsingStaged = "DELETE FROM ${TARGET} USING ${STAGE} WHERE ${WHERECLAUSE}";
    private String sqlInsertTargetUsingStaged = "INSERT INTO ${TARGET} SELECT ${COLUMNS} FROM ${STAGE}";
    private String sqlStagingTableDDL = "CREATE ${TEMP} TABLE ${IFNOTEXISTS} ${STAGE} ${COLDEF}";
    private String sqlAlterStagingTableDDL = "ALTER TABLE ${STAGE} ADD COLUMN ${COLUMN} VARCHAR(30)";
    private String sqlS3COPY =  "COPY ${STAGE} FROM \'s3://${BUCKET}/${S3DIR}/${S3FILENAME}\' " +
            "CREDENTIALS \'aws_access_key_id=${accessKeyId};aws_secret_access_key=${secretKey}\' " +
            "${FORMAT} REGION \'${REGION}\' TIMEFORMAT ${TIMEFORMAT} DATEFORMAT ${DATEFORMAT}";
    /**
     * Keeps, for each group of key values, only the staged rows whose "position" equals the
     * highest position in some group. Each key is therefore reduced to its latest row.
     */
    private String sqlAggregatedStagingTableDDL = "CREATE ${TEMP} TABLE ${AGGREGATED_STAGE} AS " +
            "SELECT * FROM ${STAGE} WHERE \"position\" in " +
            "(SELECT MAX(\"position\") FROM ${STAGE} GROUP BY ${KEYS})";
    private String sqlTableRename = "ALTER TABLE ${FROM} RENAME TO ${TO}";
    /**
     * Uses a JDBC `?` parameter for the file name rather than a `${}` placeholder.
     */
    public final String SELECT_STL_LOAD_ERRORS = "SELECT * FROM stl_load_errors WHERE filename = ?";
    /**
     * Its `${TABLENAME}` and `${SCHEMANAME}` placeholders sit inside single quotes, so they must
     * be replaced with bare names.
     */
    public final String SELECT_PG_TABLE_DEF = "SELECT \"column\",\"type\" FROM pg_table_def WHERE tablename = '${TABLENAME}' and schemaname = '${SCHEMANAME}'";
    @Override
    public String getSqlUpdateTargetUsingStaged() {
        return sqlUpdateTargetUsingStaged;
    }

    @Override
    public String getSqlDeleteTargetUsingStaged() {
        return sqlDeleteTargetUsingStaged;
    }

    @Override
    public String getSqlInsertTargetUsingStaged() {
        return sqlInsertTargetUsingStaged;
    }

    @Override
    public String getSqlStagingTableDDL() {
        return sqlStagingTableDDL;
    }

    @Override
    public String getSqlAlterStagingTableDDL() {
        return sqlAlterStagingTableDDL;
    }

    @Override
    public String getSqlStaging() {
        return sqlS3COPY;
    }

    @Override
    public String getSqlAggregatedStagingTableDDL() {
        return sqlAggregatedStagingTableDDL;
    }

    @Override
    public String getSqlTableRename() { return sqlTableRename; }
}
