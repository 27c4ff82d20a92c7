/*
 * Tag visibility, stored in the scope column by its name.
 */
package telnolor.extensions.tags;

public enum TagScope {
	Public,
	Private
}
