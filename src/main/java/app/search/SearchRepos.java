/*
 * Builds SearchRepo instances and holds three shared ones. Each factory pairs a new
 * GlobalSearchInteractorImpl with a provider lambda and an optional result filter. The lambda
 * builds base criteria from a criteria string, a single category, a fixed list of categories or
 * the file criteria, then passes it through the caller's QueryDecorator. SearchRepo calls its
 * provider on every refresh, so the decorator runs again each time. The shared repos are created
 * when the class initializes, with decorators that return the criteria unchanged, and cleanupAll
 * resets them.
 */
package app.search;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.AggregatedCriteria;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;

public final class SearchRepos {

    /**
     * Must return non-null criteria; it may modify and return the base it receives, or return
     * other criteria.
     */
    public interface QueryDecorator {
        @NonNull
        GlobalSearchInteractor.AggregatedCriteria decorate(@NonNull GlobalSearchInteractor.AggregatedCriteria base);
    }

    /**
     * Built during class initialization, and each SearchRepo constructor calls its provider once,
     * so these decorators also run at that moment.
     */
    private static final SearchRepo fileRepo = createFileRepo(decorator -> identityFileQuery(decorator), "FileRepo");
    private static final SearchRepo pendingActionsRepo = createPendingActionsRepo(decorator -> identityPendingQuery(decorator), "PendingActionsRepo");
    private static final SearchRepo completedESignRepo = createCompletedESignRepo(decorator -> identityCompletedQuery(decorator), "CompletedESignRepo");

    /**
     * Resets only the three shared repos; repos made by the create methods are not tracked here.
     */
    static void cleanupAll() {
        fileRepo.cleanup();
        pendingActionsRepo.cleanup();
        completedESignRepo.cleanup();
    }

    public static SearchRepo createRepo(String criteria, @NonNull QueryDecorator decorator, @NonNull String logTag) {
        return new SearchRepo(
                new GlobalSearchInteractorImpl(),
                () -> buildQuery(decorator, criteria),
                null,
                logTag);
    }

    public static SearchRepo createTypedRepo(String category, @NonNull QueryDecorator decorator, @NonNull String logTag) {
        return new SearchRepo(
                new GlobalSearchInteractorImpl(),
                () -> buildTypedQuery(decorator, category),
                new SignatureSearchFilter(),
                logTag);
    }

    static SearchRepo createFileRepo(@NonNull QueryDecorator decorator, @NonNull String logTag) {
        return new SearchRepo(
                new GlobalSearchInteractorImpl(),
                () -> buildAllQuery(decorator),
                new DeletedFileSearchFilter(),
                logTag);
    }

    static SearchRepo createPendingActionsRepo(@NonNull QueryDecorator decorator, @NonNull String logTag) {
        StringBuffer sb = new StringBuffer();
        sb.append("transaction_pending").append(",");
        sb.append("approval_pending").append(",");
        sb.append("acknowledge_pending").append(",");
        sb.append("file_request_pending").append(",");
        sb.append("meet_request_pending").append(",");
        sb.append("form_request_pending").append(",");
        sb.append("esign_pending").append(",");
        sb.append("todo_pending");
        return new SearchRepo(
                new GlobalSearchInteractorImpl(),
                () -> buildPendingQuery(decorator, sb),
                new SignatureSearchFilter(),
                logTag);
    }

    public static SearchRepo getCompletedESignRepo() {
        return completedESignRepo;
    }

    /**
     * Same shape as the pending list but with the completed categories, and with no result filter.
     */
    public static SearchRepo createCompletedESignRepo(@NonNull QueryDecorator decorator, @NonNull String logTag) {
        StringBuffer sb = new StringBuffer();
        sb.append("transaction_completed").append(",");
        sb.append("approval_completed").append(",");
        sb.append("acknowledge_completed").append(",");
        sb.append("file_request_completed").append(",");
        sb.append("meet_request_completed").append(",");
        sb.append("form_request_completed").append(",");
        sb.append("esign_completed").append(",");
        sb.append("todo_completed");
        return new SearchRepo(
                new GlobalSearchInteractorImpl(),
                () -> buildCompletedQuery(decorator, sb),
                null,
                logTag);
    }

    static SearchRepo getFileRepo() {
        return fileRepo;
    }

    public static SearchRepo getPendingActionsRepo() {
        return pendingActionsRepo;
    }

    /**
     * Used by createRepo, which attaches no result filter.
     */
    private static AggregatedCriteria buildQuery(QueryDecorator decorator, String criteria) {
        AggregatedCriteria base = AggregatedCriteria.create(criteria);
        return decorator.decorate(base);
    }

    private static AggregatedCriteria buildAllQuery(QueryDecorator decorator) {
        AggregatedCriteria base = AggregatedCriteria.createFile();
        return decorator.decorate(base);
    }

    private static AggregatedCriteria buildPendingQuery(QueryDecorator decorator, StringBuffer category) {
        AggregatedCriteria base = AggregatedCriteria.createWithCategory(category.toString());
        return decorator.decorate(base);
    }

    private static AggregatedCriteria buildCompletedQuery(QueryDecorator decorator, StringBuffer category) {
        AggregatedCriteria base = AggregatedCriteria.createWithCategory(category.toString());
        return decorator.decorate(base);
    }

    private static AggregatedCriteria buildTypedQuery(QueryDecorator decorator, String category) {
        AggregatedCriteria base = AggregatedCriteria.createWithCategory(category);
        return decorator.decorate(base);
    }

    private static AggregatedCriteria identityFileQuery(AggregatedCriteria q) {
        return q;
    }

    private static AggregatedCriteria identityCompletedQuery(AggregatedCriteria q) {
        return q;
    }

    private static AggregatedCriteria identityPendingQuery(AggregatedCriteria q) {
        return q;
    }
}
