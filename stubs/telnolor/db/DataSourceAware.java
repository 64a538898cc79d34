// Stand-in for the Telnolor server's interface.
package telnolor.db;

import telnolor.component.exceptions.RepositoryException;

public interface DataSourceAware<DS extends DataSource> {

	void setDataSource(DS dataSource) throws RepositoryException;
}
