// Stand-in for the Telnolor server's data source: JDBC connections to a "jdbc:" URI.
package telnolor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataSource {

	private final String uri;

	public DataSource(String uri) {
		this.uri = uri;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(uri);
	}
}
