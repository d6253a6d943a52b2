/*
 * Lazily builds one pooled commons-dbcp data source from a driver class name and URL and hands out
 * connections from it. The first call to getDataSource or getConnection creates the pool, and
 * later calls reuse it.
 */
package su.obvaza.db.comparator;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConnectionProvider {

	/**
	 * Pool size is the requested count plus this margin, so a request for 5 gives at most 25
	 * active and 25 idle connections.
	 */
	private static final int CONNECTION_COUNT_PLUS = 20;

	private DataSource dataSource = null;
	private final String driverClassName;
	private final String url;
	private final int connectionCount;

	private static final Logger log = LoggerFactory.getLogger(ConnectionProvider.class);

	public ConnectionProvider(final String driverClassName, final String url, final int connectionCount) {
        super();
        this.driverClassName = driverClassName;
        this.url = url;
        this.connectionCount = connectionCount + CONNECTION_COUNT_PLUS;
	}

	public Connection getConnection() throws SQLException {
	    // The casts hold because createDataSource is the only thing that sets dataSource and it
	    // returns a BasicDataSource; this logging call also creates the pool on first use.
	    log.trace("Get connection. NumActive={} NumIdle={}", ((BasicDataSource) getDataSource()).getNumActive(), ((BasicDataSource) getDataSource()).getNumIdle());

		return getDataSource().getConnection();
	}

	public DataSource getDataSource() {
		if (dataSource == null) {
			dataSource = createDataSource();
		}
		return dataSource;
	}

	private DataSource createDataSource() {
		log.debug("create dataSource url={}", url);

		final BasicDataSource source = new BasicDataSource();
		source.setDriverClassName(driverClassName);
		source.setUrl(url);
		source.setMaxActive(connectionCount);
		source.setMaxIdle(connectionCount);
		// dbcp runs this query when it validates a pooled connection.
		source.setValidationQuery("select 1");
		return source;
	}

}
