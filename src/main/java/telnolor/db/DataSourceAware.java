/*
 * Contract for a component that receives its data source of type DS.
 */
package telnolor.db;

public interface DataSourceAware<DS extends DataSource> {

	void setDataSource(DS dataSource);
}
