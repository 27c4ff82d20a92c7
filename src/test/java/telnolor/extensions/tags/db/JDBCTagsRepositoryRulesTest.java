/*
 * Checks repository rules on the database that dbUri names: loading the schema again keeps it, a
 * scope filter keeps only that scope, and exclusive assignment drops an entity's earlier tags.
 * Each instance uses a random domain, so tags from other tests or runs never appear in its
 * queries. Before each test the base setup runs in the order kernel, data source, repository. The
 * schema loads once before all tests, and Derby files are removed after all tests.
 */
package telnolor.extensions.tags.db;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.AbstractDataSourceAwareTestCase;
import telnolor.db.DBInitException;
import telnolor.db.DataSourceAware;
import telnolor.db.jdbc.JDBCDataSource;
import telnolor.extensions.tags.EntityType;
import telnolor.extensions.tags.Tag;
import telnolor.extensions.tags.TagScope;
import telnolor.extensions.tags.TagsRepository;
import telnolor.xmpp.jid.BareJID;

@ExtendWith(AbstractTagsRepositoryTest.EnvironmentExtension.class)
public class JDBCTagsRepositoryRulesTest
		extends AbstractDataSourceAwareTestCase<JDBCDataSource, TagsRepository<JDBCDataSource>> {

	/**
	 * A fresh domain for each test instance keeps tests apart.
	 */
	private final String domain = "rules-" + UUID.randomUUID() + ".example.com";
	private final BareJID owner = BareJID.bareJIDInstanceNS("owner", domain);

	// Loading it twice must keep the schema.
	@BeforeAll
	public static void loadSchemaTwice() throws DBInitException {
		loadSchema("telnolor-tags", "1.0.0-SNAPSHOT", Set.of("tags"));
		// The second load hits the already-exists states that loadSchema skips.
		loadSchema("telnolor-tags", "1.0.0-SNAPSHOT", Set.of("tags"));
	}

	@AfterAll
	public static void cleanUp() {
		cleanDerby();
	}

	@BeforeEach
	public void setup() throws Exception {
		setupKernel();
		setupDataSource();
		setupDataSourceAware();
	}

	@Test
	public void queryTagsOfOneScope() throws RepositoryException {
		repo.createTag(domain, TagScope.Public, owner, "public", null, null, null);
		String privateId = repo.createTag(domain, TagScope.Private, owner, "private", null, null, null);
		// The scope filter drops the public tag, and the private one stays visible because the
		// requester is its owner.
		Assertions.assertEquals(List.of(privateId), repo.queryTags(domain, TagScope.Private, owner).map(Tag::getId).toList());
	}

	@Test
	public void exclusiveAssignmentDropsOtherTags() throws RepositoryException {
		String first = repo.createTag(domain, TagScope.Public, owner, "first", null, null, null);
		String second = repo.createTag(domain, TagScope.Public, owner, "second", null, null, null);
		repo.assignTag(domain, first, EntityType.User, owner, false);
		// The exclusive call deletes the first assignment before inserting the second.
		repo.assignTag(domain, second, EntityType.User, owner, true);
		Assertions.assertEquals(List.of(second), repo.queryAssociatedTags(domain, owner, owner).map(Tag::getId).toList());
	}

	@Override
	protected Class<? extends DataSourceAware> getDataSourceAwareIfc() {
		// setupKernel loads implementations of this interface through ServiceLoader.
		return TagsRepository.class;
	}
}
