/*
 * Enumerates three member scopes: all, external and internal.
 */
package contacts;

public enum MemberScope {
    ALL,

    EXTERNAL,

    INTERNAL
}
