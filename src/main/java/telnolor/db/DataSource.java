/*
 * Contract for a data source that prepares itself from a connection URI.
 */
package telnolor.db;

public interface DataSource {

	void initialize(String uri) throws DBInitException;
}
