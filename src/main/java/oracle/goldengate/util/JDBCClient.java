/*
 * Opens one JDBC connection at construction and shares it among callers. Statement calls lock on
 * the connection object, while commit, rollback and close lock on the client instance. The
 * constructor loads the driver class and connects with or without credentials. It turns
 * auto-commit off when the database reports transaction support, then reads the statement limit,
 * catalog separator and identifier quote string from the metadata, keeping defaults when a read
 * fails. getTableName quotes names with that quote string, and tableExists looks tables up through
 * the metadata.
 */
package oracle.goldengate.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to share JDBC Connection.
 * 
 * If the target supports transactions, auto-commit is disabled and
 * commit and rollback have to be done explicitly after data manipulation.
 * 
 */
public class JDBCClient
{
    private static final Logger logger = LoggerFactory.getLogger(JDBCClient.class);

	protected final Connection connection;
    /**
     * False after construction means auto-commit stayed on: the driver reported no transaction
     * support, the check failed, or auto-commit could not be turned off.
     */
    private boolean supportsTransactions;
    /**
     * Positive after construction, because a driver value of 0 (JDBC's "no limit or unknown") or
     * below is replaced by 100.
     */
    protected int maxStatements = 100;
    private boolean supportsMixedCaseQuotedIdentifier;

    /* the defaults stay when the driver's metadata can't be read */
    private String catalogSeparator = ".";

    protected String identifierQuoteString = "\"";

    /**
	 * Connect to a target data store given
	 * 
	 * @param driverClass   jdbc driver name
	 * @param connectionURL connection url
     * @param user  to connect
     * @param password  to authenticate
	 */
	public JDBCClient(String driverClass, String connectionURL, String user, String password)
	{
		//Load the driver class
		try
        {
			// Loading the class lets drivers that register themselves in a static initializer
			// become known to DriverManager before getConnection.
			Class.forName(driverClass);
		}
        catch (ClassNotFoundException exception)
        {
            String errorMessage = "Cannot load JDBC driver: " + driverClass + ", please check the driver name and/or classpath.";
			logger.error(errorMessage);
			throw new ConfigException(errorMessage, exception);
		}
		
		try
        {
			// Get connection to target db
			if (user != null && password != null) {
                this.connection = DriverManager.getConnection(connectionURL, user, password);
            } else {
                this.connection = DriverManager.getConnection(connectionURL);
            }
		}
        catch (SQLException exception)
        {
            String errorMessage = "Cannot initialize JDBC connection to target, " +
                    "connectionURL: " + connectionURL + "" +
                    "userName: " + user;
            logger.error(errorMessage);
			throw new ConfigException(errorMessage, exception);
		}

		try
        {
			this.supportsTransactions = this.connection.getMetaData().supportsTransactions();
		}
        catch (SQLException exception)
        {
			logger.warn("Error detected while checking whether target supports transaction mode.  Defaulting to operation mode.");
			this.supportsTransactions = false;
		}
		
		if (this.supportsTransactions)
		{
			logger.info("Target connection supports transactions.");
			try
			{
				// With auto-commit off, changes stay pending until commit or rollback is called on
				// this client.
				this.connection.setAutoCommit(false);
			} 
			catch (SQLException exception)
			{
				logger.warn("Cannot set non-auto-commit mode, falling back to operational mode.");
				this.supportsTransactions = false;
			}
		}
		else
		{
			logger.info("Target connection does not support transactions.");
		}

        try {
            this.maxStatements = this.connection.getMetaData().getMaxStatements();
            logger.info("Maximum number of active statements info is derived from target connection metadata: " + this.maxStatements);
        } catch (SQLException e) {
            logger.warn("Error detected while checking the maximum number of active statements in one connection. " +
                    " Defaulting to " + this.maxStatements);
        }
		//ensure a positive statement limit
		if (this.maxStatements <= 0)
        {
			this.maxStatements = 100;
		}

        /* Build Catalog name separator string */
        try {
            // Settings are read in order inside one try, so an SQLException midway keeps the
            // values already read and leaves the rest at their defaults. An empty separator or
            // quote string from the driver falls back to "." or a double quote.
            if(this.connection.getMetaData().supportsMixedCaseQuotedIdentifiers())
                this.supportsMixedCaseQuotedIdentifier = true;
            this.catalogSeparator = this.connection.getMetaData().getCatalogSeparator();

            if (this.catalogSeparator.isEmpty()) this.catalogSeparator = ".";

            this.identifierQuoteString = this.connection.getMetaData().getIdentifierQuoteString();
            if (this.identifierQuoteString.isEmpty())
                this.identifierQuoteString = "\"";
            logger.info("Connected to database[{}].", this.connection.getMetaData().getDatabaseProductName());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


	/**
	 * On success the open statement is returned, and the caller owns it and must close it. On
	 * SQLException the trace is printed, the statement is closed and null is returned.
	 */
	public Statement execute(final String sql)
	{
		
		Statement st = null;
		synchronized (this.connection)
		{

			try
			{
                st = this.connection.createStatement();
				st.execute(sql);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				if (st != null) {
					try {
						st.close();
					} catch (SQLException ce) {
						logger.debug("close Exception: ", ce);
					}
				}
				st = null;
			}
		}
		return st;
	}

    public int executeUpdate(final String sql) throws SQLException
    {
        synchronized (this.connection)
        {
            // The statement is closed before the update count reaches the caller.
            try (Statement st = this.connection.createStatement()) {
                return st.executeUpdate(sql);
            }
        }

    }

    /**
     * executes the given prepared statement
     *
     * @param preparedStatement
     * @return the update count
     * @throws java.sql.SQLException
     */
    public int executeUpdate(PreparedStatement preparedStatement) throws SQLException
    {
        // Runs under the connection lock; the prepared statement stays owned by the caller.
        synchronized (this.connection)
        {
            return preparedStatement.executeUpdate();
        }
    }

    /**
     * Prepare statement with the given sql
     *
     * @param sql sql of PreparedStatement
     * @return the prepared statement
     * @throws java.sql.SQLException
     */
    public PreparedStatement prepareStatement(final String sql) throws SQLException
    {
        synchronized (this.connection)
        {
            // The caller owns the returned statement and must close it.
            return this.connection.prepareStatement(sql);

        }
    }

    /**
     * JDBC drivers throw on commit while auto-commit is on, so this is meaningful only when
     * supportsTransactions is true.
     */
    public synchronized void commit() throws SQLException
    {
        this.connection.commit();
    }

    public synchronized void rollback()
    {
        try {
            // Rollback errors are printed, not thrown.
            this.connection.rollback();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public synchronized void close()
    {
        try {
            this.connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fully qualify the table name, if schema is not null
     * @param schema of the target table
     * @param tableName of the target table
     * @return fully qualified table or just table name
     */
    public String getTableName(String schema, String tableName) {
        // Example: quote string "\"", schema "app" and table "orders" give "\"app\".\"orders\"". A
        // null schema gives just "\"orders\"", and the parts are joined with a literal dot.
        StringBuilder sb = new StringBuilder();
        if (schema != null)
        {
            sb.append(this.identifierQuoteString).append(schema).append(this.identifierQuoteString);
            sb.append(".");
        }
        sb.append(this.identifierQuoteString).append(tableName).append(this.identifierQuoteString);
        return sb.toString();
    }

    public boolean tableExists(String catalogName, String schemaName, String tableName) {
        synchronized (this.connection) {
            try {
                DatabaseMetaData databaseMetaData = this.connection.getMetaData();
                // A null types array matches tables of every type; the names act as metadata
                // search patterns, so one returned row is enough for true.
                try (ResultSet resultSet
                        = databaseMetaData.getTables(catalogName,
                        schemaName,
                        tableName,
                        null)) {
                    if (resultSet.next()){
                        return true;
                    }
                }

            } catch (SQLException e) {
                logger.debug("getTables Exception: ", e);
                // A failed metadata read is followed by a rollback, whose own errors are only
                // printed, and is reported as false.
                rollback();
                return false;
            }
            return false;
        }
    }


    public boolean tableExists(String qualifiedTableName) {

        // Example: "\"db\".\"app\".\"orders\"" becomes "db.app.orders", giving catalog db, schema
        // app and table orders. One part is a bare table, and two parts are schema and table.
        qualifiedTableName = qualifiedTableName.replaceAll("\"", "");

        String[] parts = qualifiedTableName.split("\\.");
        String catalogName = null;
        String schemaName = null;
        String tableName = null;

        // With more than three parts, all three names stay null and are passed that way to the
        // lookup.
        switch (parts.length) {
            case 1:
                tableName = parts[0];
                break;
            case 2:
                schemaName = parts[0];
                tableName = parts[1];
                break;
            case 3:
                catalogName = parts[0];
                schemaName = parts[1];
                tableName = parts[2];
                break;
        }

        return this.tableExists(catalogName, schemaName, tableName);
    }

    public class LRUCache<K, V> extends ConcurrentHashMap {

        private int cacheSize;

        public LRUCache(int cacheSize) {
            super(16, 0.75f, 5);
            this.cacheSize = cacheSize;
        }

        /**
         * Returns true once the map holds cacheSize entries or more; for example, with cacheSize
         * 10 and 10 entries it returns true.
         */
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            if (this.size() >= cacheSize) {
                return true;
            }
            return false;
        }

    }


}
