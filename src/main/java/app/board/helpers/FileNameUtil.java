package app.board.helpers;

/**
 * Same helpers as {@link FileNameUtils}, under the name some callers use.
 */
public class FileNameUtil extends FileNameUtils {
}
