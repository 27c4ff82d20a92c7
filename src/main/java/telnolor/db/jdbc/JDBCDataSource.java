/*
 * Data source that keeps a JDBC URI and opens a new DriverManager connection on each getConnection
 * call.
 */
package telnolor.db.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import telnolor.db.DBInitException;
import telnolor.db.DataSource;

public class JDBCDataSource implements DataSource {

	private String uri;

	@Override
	public void initialize(String uri) throws DBInitException {
		// The URI is stored before the test connection, so it is kept even when connecting fails.
		this.uri = uri;
		try (Connection connection = getConnection()) {
			// connecting is the check
		} catch (SQLException e) {
			throw new DBInitException("Cannot connect to " + uri, e);
		}
	}

	/**
	 * Each call opens a new connection, and the caller must close it.
	 */
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(uri);
	}
}
