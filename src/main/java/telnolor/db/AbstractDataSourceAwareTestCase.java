/*
 * Test base that loads SQL schema scripts, builds the data source named by the type argument DS,
 * and binds it to a repository found through ServiceLoader. Subclasses call setupKernel, then
 * setupDataSource, then setupDataSourceAware: the last one needs both the loader and the data
 * source that the first two set. The static uri is read once from dbUri and shared by schema
 * loading, Derby cleanup and data source setup. tearDown and tearDownKernel clear these references
 * again.
 */
package telnolor.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Stream;

/** Base of the repository test kits, on the database that the system property dbUri names. */
public abstract class AbstractDataSourceAwareTestCase<DS extends DataSource, R extends DataSourceAware> {

	/**
	 * Null when dbUri is unset; cleanDerby then does nothing.
	 */
	protected static final String uri = System.getProperty("dbUri");
	private static final String DERBY = "jdbc:derby:";
	// "already exists" in Derby, PostgreSQL, MySQL: the schema is kept
	private static final Set<String> EXISTS = Set.of("X0Y32", "42P07", "42S01");

	protected R repo;
	private DS dataSource;
	private ServiceLoader<? extends DataSourceAware> loader;

	protected abstract Class<? extends DataSourceAware> getDataSourceAwareIfc();

	/**
	 * Each component's script is read from the classpath and run one semicolon-separated statement
	 * at a time over a new connection, so a second load of the same schema passes.
	 */
	public static void loadSchema(String projectId, String version, Set<String> components) throws DBInitException {
		for (String component : components) {
			String file = "/schema/" + projectId + "/" + version + "/" + component + ".sql";
			try (InputStream in = AbstractDataSourceAwareTestCase.class.getResourceAsStream(file);
				 Connection connection = DriverManager.getConnection(uri);
				 Statement statement = connection.createStatement()) {
				for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					try {
						if (!sql.isBlank()) {
							statement.execute(sql);
						}
					} catch (SQLException e) {
						if (!EXISTS.contains(e.getSQLState())) {
							throw e;
						}
					}
				}
			} catch (IOException | SQLException e) {
				throw new DBInitException("Loading schema " + file + " failed", e);
			}
		}
	}

	public static void cleanDerby() {
		if (uri == null || !uri.startsWith(DERBY)) {
			return;
		}
		// E.g. jdbc:derby:target/db;create=true gives the directory target/db.
		String db = uri.substring(DERBY.length()).split(";")[0];
		try {
			DriverManager.getConnection(DERBY + db + ";shutdown=true").close();
		} catch (SQLException e) {
			// Derby reports a shutdown as an exception.
		}
		try (Stream<Path> files = Files.walk(Path.of(db))) {
			// Reverse order deletes children before their directories.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setupKernel() {
		loader = ServiceLoader.load(getDataSourceAwareIfc());
	}

	@SuppressWarnings("unchecked")
	public void setupDataSource() throws Exception {
		// DS is the first type argument of the test's superclass.
		Type ds = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		// DS needs an accessible no-argument constructor.
		dataSource = (DS) ((Class<?>) ds).getDeclaredConstructor().newInstance();
		dataSource.initialize(uri);
	}

	@SuppressWarnings("unchecked")
	public void setupDataSourceAware() {
		// Throws NoSuchElementException when no implementation of the interface is registered.
		repo = (R) loader.findFirst().orElseThrow();
		repo.setDataSource(dataSource);
	}

	public void tearDown() throws Exception {
		repo = null;
		dataSource = null;
	}

	public void tearDownKernel() {
		loader = null;
	}
}
