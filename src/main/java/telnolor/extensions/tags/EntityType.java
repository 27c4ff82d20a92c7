/*
 * Kinds of entity that a tag can be assigned to, stored by name.
 */
package telnolor.extensions.tags;

public enum EntityType {
	User
}
