package app.board.helpers;

/**
 * Same helpers as {@link CollectionUtils}, under the name some callers use.
 */
public class CollectionUtil extends CollectionUtils {
}
