package app.meet;

/**
 * The presenter of the meet edit screen (MeetFlowEditFragment): MeetDetailPresenter for a meet
 * that is edited as it stands.
 */
public class MeetFlowEditPresenter extends MeetDetailPresenter {

    /** 0 for a single meet; 1 for an occurrence of a recurring meet. */
    @Override
    public int getMeetType() {
        return binder != null && binder.isRecurringMeet() ? 1 : 0;
    }
}
