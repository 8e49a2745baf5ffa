/*
 * Declares the template strings a SQL dialect must supply. It also gives defaults for drop,
 * copy-all insert, delete-all and truncate, which use the `${TABLENAME}`, `${TARGETTABLE}` and
 * `${SOURCETABLE}` placeholders.
 */
package oracle.goldengate.util.datawarehouse.apply;

public interface SQLTemplate {
     String getSqlUpdateTargetUsingStaged();
     String getSqlDeleteTargetUsingStaged();
     String getSqlInsertTargetUsingStaged();
     String getSqlStagingTableDDL();
     String getSqlAlterStagingTableDDL();
     String getSqlStaging();
     String getSqlAggregatedStagingTableDDL();
     String getSqlTableRename();

     default String getSqlDropTable() {
          return "DROP TABLE ${TABLENAME}";
     }
     default String getSqlInsertIntoTargetSelectAllFromSource() {
          return "INSERT INTO ${TARGETTABLE} SELECT * FROM ${SOURCETABLE}";
     }
     default String getSqlDeleteTable() {
          return "DELETE FROM ${TABLENAME}";
     }
     default String getSqlTruncateTable() {
          return "TRUNCATE TABLE ${TABLENAME}";
     }
}
