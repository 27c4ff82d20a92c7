/*
 * Tag value that the repository builds from rows; equals and hashCode use only the id, so two tags
 * with the same id but different names count as one in sets and maps.
 */
package telnolor.extensions.tags;

/** A tag; equal to another by id alone. */
public class Tag {

	private final String id;
	private final TagScope scope;
	private final String name;
	private final String description;
	private final String color;
	private final String icon;

	/**
	 * The id must be non-null, since equals and hashCode call methods on it.
	 */
	public Tag(String id, TagScope scope, String name, String description, String color, String icon) {
		this.id = id;
		this.scope = scope;
		this.name = name;
		this.description = description;
		this.color = color;
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public TagScope getScope() {
		return scope;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getColor() {
		return color;
	}

	public String getIcon() {
		return icon;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tag tag && id.equals(tag.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
