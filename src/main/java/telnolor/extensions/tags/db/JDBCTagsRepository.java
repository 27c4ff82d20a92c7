/*
 * JDBC tags repository in which every method passes its SQL and string parameters to run, which
 * opens one connection per call from the data source given to setDataSource. Tags sit in a tags
 * table, and assignments to entities sit in tag_entities. Every read and write is limited to the
 * given domain. Visibility filters keep public tags and tags whose owner equals the requester's
 * JID string.
 */
package telnolor.extensions.tags.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.jdbc.JDBCDataSource;
import telnolor.extensions.tags.EntityType;
import telnolor.extensions.tags.Tag;
import telnolor.extensions.tags.TagScope;
import telnolor.extensions.tags.TagsRepository;
import telnolor.xmpp.jid.BareJID;

public class JDBCTagsRepository implements TagsRepository<JDBCDataSource> {

	/**
	 * Ends in a space so that callers can append a where or join clause; the column order matches
	 * the indexes 1 to 6 that run reads.
	 */
	private static final String SELECT_TAGS = "select t.id, t.scope, t.name, t.description, t.color, t.icon from tags t ";
	/**
	 * Binds the Public scope name and the requester string, so these are always a query's last two
	 * parameters.
	 */
	private static final String VISIBLE = " and (t.scope = ? or t.owner = ?)";

	private JDBCDataSource dataSource;

	@Override
	public void setDataSource(JDBCDataSource dataSource) {
		// Must be set before any other call, because run uses it.
		this.dataSource = dataSource;
	}

	@Override
	public String createTag(String domain, TagScope scope, BareJID owner, String name, String description,
			String color, String icon) throws RepositoryException {
		// A random UUID is the new tag's id, returned to the caller as its only handle.
		String id = UUID.randomUUID().toString();
		run("insert into tags (id, domain, scope, owner, name, description, color, icon) values (?, ?, ?, ?, ?, ?, ?, ?)",
			id, domain, scope.name(), owner.toString(), name, description, color, icon);
		return id;
	}

	@Override
	public Tag getTag(String domain, String tagId) throws RepositoryException {
		// An empty result gives null, as the interface states.
		return run(SELECT_TAGS + "where t.domain = ? and t.id = ?", domain, tagId).findFirst().orElse(null);
	}

	@Override
	public Stream<Tag> queryTags(String domain, TagScope scope, BareJID requester) throws RepositoryException {
		// coalesce makes a null scope match every scope; e.g. scope null with requester owner@d
		// returns all public tags plus the private ones that owner@d owns.
		return run(SELECT_TAGS + "where t.domain = ? and t.scope = coalesce(?, t.scope)" + VISIBLE, domain,
			scope == null ? null : scope.name(), TagScope.Public.name(), requester.toString());
	}

	@Override
	public void assignTag(String domain, String tagId, EntityType entityType, BareJID entity, boolean exclusive)
			throws RepositoryException {
		if (exclusive) {
			// Only this entity's tags in the given domain are removed; its tags in other domains
			// stay.
			run("delete from tag_entities where entity = ? and tag_id in (select id from tags where domain = ?)",
				entity.toString(), domain);
		}
		// Inserts nothing when the domain holds no such tag.
		run("insert into tag_entities (tag_id, entity_type, entity) select id, cast(? as varchar(16)), cast(? as varchar(2047)) from tags where domain = ? and id = ?",
			entityType.name(), entity.toString(), domain, tagId);
	}

	@Override
	public Stream<Tag> queryAssociatedTags(String domain, BareJID entity, BareJID requester) throws RepositoryException {
		return run(SELECT_TAGS + "join tag_entities e on e.tag_id = t.id where t.domain = ? and e.entity = ?" + VISIBLE,
			domain, entity.toString(), TagScope.Public.name(), requester.toString());
	}

	@Override
	public void dissociateTag(String domain, String tagId, BareJID entity) throws RepositoryException {
		// The subselect checks the domain, so a tag id from another domain removes nothing.
		run("delete from tag_entities where entity = ? and tag_id in (select id from tags where domain = ? and id = ?)",
			entity.toString(), domain, tagId);
	}

	@Override
	public void deleteTag(String domain, String tagId) throws RepositoryException {
		// Associations go by the schema's on delete cascade.
		run("delete from tags where domain = ? and id = ?", domain, tagId);
	}

	/** Runs the statement; the tags that it selects, if any. */
	private Stream<Tag> run(String sql, String... params) throws RepositoryException {
		// The connection closes when run returns, so rows are copied into a list and the returned
		// stream stays usable afterwards.
		try (Connection connection = dataSource.getConnection();
			 PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setString(i + 1, params[i]);
			}
			List<Tag> tags = new ArrayList<>();
			// execute returns true only for a result set, so updates and deletes give an empty
			// stream.
			if (statement.execute()) {
				ResultSet rs = statement.getResultSet();
				while (rs.next()) {
					// A scope string that matches no TagScope constant throws
					// IllegalArgumentException, not RepositoryException.
					tags.add(new Tag(rs.getString(1), TagScope.valueOf(rs.getString(2)), rs.getString(3),
						rs.getString(4), rs.getString(5), rs.getString(6)));
				}
			}
			return tags.stream();
		} catch (SQLException e) {
			// The failing SQL text becomes the exception message.
			throw new RepositoryException(sql, e);
		}
	}
}
