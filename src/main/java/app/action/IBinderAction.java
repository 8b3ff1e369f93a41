package app.action;

/**
 * Marks a presenter that acts on a binder (MeetPresenter on the meet's binder).
 */
public interface IBinderAction {
}
