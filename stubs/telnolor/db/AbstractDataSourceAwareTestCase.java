// Stand-in for the Telnolor server's test base.
package telnolor.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;
import java.util.ServiceLoader;
import java.util.Set;

import telnolor.component.exceptions.RepositoryException;

public abstract class AbstractDataSourceAwareTestCase<DS extends DataSource, R extends DataSourceAware> {

	protected static String uri = System.getProperty("testDbUri");

	protected R repo;

	// JUnit makes a new instance for each test.
	@SuppressWarnings("unchecked")
	protected AbstractDataSourceAwareTestCase() {
		repo = (R) ServiceLoader.load(getDataSourceAwareIfc()).iterator().next();
		try {
			repo.setDataSource(new DataSource(uri));
		} catch (RepositoryException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static void loadSchema(String project, String version, Set<String> components) throws DBInitException {
		try (Connection conn = new DataSource(uri).getConnection(); Statement stmt = conn.createStatement()) {
			for (String component : components) {
				String file = "/schema/" + project + "/" + version + "/" + component + ".sql";
				try (InputStream in = AbstractDataSourceAwareTestCase.class.getResourceAsStream(file)) {
					if (in == null) {
						throw new DBInitException("Missing schema file " + file, null);
					}
					for (Scanner sql = new Scanner(in).useDelimiter(";\\s*"); sql.hasNext();) {
						stmt.execute(sql.next());
					}
				}
			}
		} catch (SQLException | IOException ex) {
			throw new DBInitException("Could not load schema", ex);
		}
	}

	protected abstract Class<? extends DataSourceAware> getDataSourceAwareIfc();
}
