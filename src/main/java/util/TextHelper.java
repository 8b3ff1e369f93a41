package util;

/**
 * Same helpers as {@link StringUtils}, under the name some callers use.
 */
public class TextHelper extends StringUtils {
}
