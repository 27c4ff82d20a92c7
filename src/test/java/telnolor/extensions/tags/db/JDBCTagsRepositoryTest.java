package telnolor.extensions.tags.db;

import telnolor.db.jdbc.JDBCDataSource;

/** The kit's JDBC binding, which JUnit runs. */
public class JDBCTagsRepositoryTest extends AbstractTagsRepositoryTest<JDBCDataSource> {
}
