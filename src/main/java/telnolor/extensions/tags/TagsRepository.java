package telnolor.extensions.tags;

import java.util.stream.Stream;

import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceAware;
import telnolor.xmpp.jid.BareJID;

/** A requester sees every public tag and the private ones that it owns; any tag may go on any entity. */
public interface TagsRepository<DS extends DataSource> extends DataSourceAware<DS> {

	/**
	 * Returns the new tag's id.
	 */
	String createTag(String domain, TagScope scope, BareJID owner, String name, String description, String color,
			String icon) throws RepositoryException;

	/** The tag, or null when the domain holds none with this id. */
	Tag getTag(String domain, String tagId) throws RepositoryException;

	/** Of any scope when scope is null. */
	Stream<Tag> queryTags(String domain, TagScope scope, BareJID requester) throws RepositoryException;

	/** When exclusive, the entity's other tags in the domain go first. */
	void assignTag(String domain, String tagId, EntityType entityType, BareJID entity, boolean exclusive)
			throws RepositoryException;

	/**
	 * Only the entity's tags in the domain that the requester may see.
	 */
	Stream<Tag> queryAssociatedTags(String domain, BareJID entity, BareJID requester) throws RepositoryException;

	/**
	 * Removes this tag's assignment to the entity, limited to the domain.
	 */
	void dissociateTag(String domain, String tagId, BareJID entity) throws RepositoryException;

	void deleteTag(String domain, String tagId) throws RepositoryException;
}
