/*
 * Runs ordered integration tests of a TagsRepository against whatever database the inherited uri
 * points to, and the EnvironmentExtension skips the whole class when no uri is set. A single
 * random domain and two users are created once and shared by every test. The tags created by the
 * order 1 and 2 tests are kept in static fields and read by all later tests, so the @Order values
 * set the required call sequence: create, query visibility, assign, query associations, dissociate
 * and delete, then verify. Tests sharing an order value must not depend on each other's effects.
 */
package telnolor.extensions.tags.db;

import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.AbstractDataSourceAwareTestCase;
import telnolor.db.DBInitException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.extensions.tags.EntityType;
import telnolor.extensions.tags.Tag;
import telnolor.extensions.tags.TagScope;
import telnolor.extensions.tags.TagsRepository;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xmpp.jid.BareJID;

/**
 * The extension is evaluated before any test here runs, so a missing URI disables the class
 * instead of failing it in setup.
 */
@ExtendWith(AbstractTagsRepositoryTest.EnvironmentExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AbstractTagsRepositoryTest<DS extends DataSource>
		extends AbstractDataSourceAwareTestCase<DS, TagsRepository<DS>> {

	private static final String PROJECT_ID = "telnolor-tags";
	private static final String VERSION = "1.0.0-SNAPSHOT";
	/**
	 * A fresh random domain per run keeps rows left by earlier runs on the same database out of
	 * these queries, which count exact results.
	 */
	private static String domain;
	private static BareJID user1;
	private static BareJID user2;
	private static final Random random = new Random();
	/**
	 * Filled by the order 1 and 2 tests and reused afterwards; they stay null if creation failed,
	 * so later tests then fail too.
	 */
	private static Tag publicTag;
	private static Tag privateTag;

	@BeforeAll
	public static void loadSchema() throws DBInitException {
		// The schema is loaded only for JDBC URIs; other data sources use the repository without
		// this step.
		if (uri.startsWith("jdbc:")) {
			loadSchema(PROJECT_ID, VERSION, Collections.singleton("tags"));
		}
		domain = "test-" + random.nextInt() + ".example.com";
		user1 = BareJID.bareJIDInstanceNS("user1-" + random.nextInt(), domain);
		user2 = BareJID.bareJIDInstanceNS("user2-" + random.nextInt(), domain);
	}

	@AfterAll
	public static void cleanUp() {
		cleanDerby();
	}

	@BeforeEach
	public void setup() throws Exception {
		// Kernel, data source and then the repository are set up in this order before every test;
		// tearDown releases them after each one.
		super.setupKernel();
		super.setupDataSource();
		super.setupDataSourceAware();
	}

	@Override
	@AfterEach
	public void tearDown() throws Exception {
		super.tearDown();
		super.tearDownKernel();
	}

	@Test
	@Order(1)
	public void createPublicTag() throws TelnolorStringprepException, RepositoryException {
		String name = "Tag-" + random.nextInt();
		String description = "Some long description " + UUID.randomUUID().toString();
		String color = "#ff0000";
		String icon = "$";
		// The public tag is owned by the domain's bare JID itself rather than by one of the users.
		String publicTagId = repo.createTag(domain, TagScope.Public, BareJID.bareJIDInstance(domain), name, description, color, icon);
		Assertions.assertNotNull(publicTagId);
		publicTag = repo.getTag(domain, publicTagId);
		Assertions.assertNotNull(publicTag);
		Assertions.assertEquals(TagScope.Public, publicTag.getScope());
		Assertions.assertEquals(name, publicTag.getName());
		Assertions.assertEquals(description, publicTag.getDescription());
		Assertions.assertEquals(color, publicTag.getColor());
		Assertions.assertEquals(icon, publicTag.getIcon());
	}

	@Test
	@Order(2)
	public void createPrivateTag() throws TelnolorStringprepException, RepositoryException {
		String name = "Tag-" + random.nextInt();
		String description = "Some long description " + UUID.randomUUID().toString();
		String color = "#00ff00";
		String icon = "@";
		String privateTagId = repo.createTag(domain, TagScope.Private, user1, name, description, color, icon);
		Assertions.assertNotNull(privateTagId);
		privateTag = repo.getTag(domain, privateTagId);
		Assertions.assertNotNull(privateTag);
		Assertions.assertEquals(TagScope.Private, privateTag.getScope());
		Assertions.assertEquals(name, privateTag.getName());
		Assertions.assertEquals(description, privateTag.getDescription());
		Assertions.assertEquals(color, privateTag.getColor());
		Assertions.assertEquals(icon, privateTag.getIcon());
	}

	@Test
	@Order(3)
	public void queryVisibleTagsByUser1() throws RepositoryException {
		Set<Tag> tags = repo.queryTags(domain, null, user1).collect(Collectors.toSet());
		// user1 sees the public tag plus the private tag it owns, so exactly 2.
		Assertions.assertEquals(2, tags.size());
		Assertions.assertTrue(tags.contains(publicTag));
		Assertions.assertTrue(tags.contains(privateTag));
	}

	@Test
	@Order(3)
	public void queryVisibleTagsByUser2() throws RepositoryException {
		Set<Tag> tags = repo.queryTags(domain, null, user2).collect(Collectors.toSet());
		// user1's private tag is hidden from user2, leaving only the public tag.
		Assertions.assertEquals(1, tags.size());
		Assertions.assertTrue(tags.contains(publicTag));
	}

	@Test
	@Order(3)
	public void queryVisibleTagsUserFromOtherDomain() throws RepositoryException {
		String badDomain = "bad.example.com";
		BareJID user3 = BareJID.bareJIDInstanceNS("user3-" + random.nextInt(), badDomain);
		// Another domain has no tags in this run, so the result is empty.
		Set<Tag> tags = repo.queryTags(badDomain, null, user3).collect(Collectors.toSet());
		Assertions.assertEquals(0, tags.size());
	}

	@Test
	@Order(4)
	public void assignPublicTagToUser2() throws RepositoryException {
		repo.assignTag(domain,publicTag.getId(), EntityType.User, user2, false);
	}

	@Test
	@Order(4)
	public void assignPrivateUser1TagToUser2() throws RepositoryException {
		// user1's private tag is attached to user2 as the tagged entity; later tests check who can
		// see this association.
		repo.assignTag(domain,privateTag.getId(), EntityType.User, user2, false);
	}

	@Test
	@Order(5)
	public void queryVisibleTagsByUser2AfterAssignment() throws RepositoryException {
		Set<Tag> tags = repo.queryTags(domain, null, user2).collect(Collectors.toSet());
		// Being tagged with user1's private tag does not add it to user2's visible tags, so the
		// count stays 1.
		Assertions.assertEquals(1, tags.size());
		Assertions.assertTrue(tags.contains(publicTag));
	}


	@Test
	@Order(5)
	public void queryAssignedTagsToUser2ByUser1() throws RepositoryException {
		// user1 owns the private tag, so it sees both tags on user2.
		Set<Tag> tags = repo.queryAssociatedTags(domain, user2, user1).collect(Collectors.toSet());
		Assertions.assertEquals(2, tags.size());
		Assertions.assertTrue(tags.contains(privateTag));
		Assertions.assertTrue(tags.contains(publicTag));
	}

	@Test
	@Order(5)
	public void queryAssignedTagsToUser2ByUser2() throws RepositoryException {
		// user2 looking at itself sees only the public tag's association.
		Set<Tag> tags = repo.queryAssociatedTags(domain, user2, user2).collect(Collectors.toSet());
		Assertions.assertEquals(1, tags.size());
		Assertions.assertTrue(tags.contains(publicTag));
	}

	@Test
	@Order(6)
	public void dissociatePrivateTag() throws RepositoryException {
		// No assertion here; the effect is checked by the order 7 test.
		repo.dissociateTag(domain, privateTag.getId(), user2);
	}

	@Test
	@Order(6)
	public void deletePublicTag() throws RepositoryException {
		// The public tag is deleted while still assigned to user2; the order 7 query expects its
		// association to be gone as well.
		repo.deleteTag(domain, publicTag.getId());
		Assertions.assertNull(repo.getTag(domain, publicTag.getId()));
	}

	@Test
	@Order(7)
	public void queryAssignedTagsToUser2ByUser1AfterDissociationAndDelete() throws RepositoryException {
		// Both tags were removed from user2 at order 6 (one dissociated, one deleted), so user1
		// now sees 0.
		Set<Tag> tags = repo.queryAssociatedTags(domain, user2, user1).collect(Collectors.toSet());
		Assertions.assertEquals(0, tags.size());
	}

	@Test
	@Order(8)
	public void deletePrivateTag() throws RepositoryException {
		// The private tag itself is deleted only after order 7, so that test reflects dissociation
		// alone and not deletion.
		repo.deleteTag(domain, privateTag.getId());
		Assertions.assertNull(repo.getTag(domain, privateTag.getId()));
	}

	/**
	 * Handed to the base class to pick the DataSourceAware interface whose implementation becomes
	 * repo.
	 */
	protected Class<? extends DataSourceAware> getDataSourceAwareIfc() {
		return TagsRepository.class;
	}

	public static class EnvironmentExtension implements ExecutionCondition {

		@Override
		public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext extensionContext) {
			if (uri != null) {
				return ConditionEvaluationResult.enabled("Database URI was passed");
			} else {
				return ConditionEvaluationResult.disabled("Database URI was not passed");
			}
		}
	}
}
