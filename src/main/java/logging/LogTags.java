package logging;

/**
 * <p>
 * <b>LogTags</b>
 * </p>
 * Shared log tags.
 */
public final class LogTags {
    public static final String TAG = "TodoCreate";

    private LogTags() {
    }
}
