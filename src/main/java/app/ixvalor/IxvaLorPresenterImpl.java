/*
 * Supplies the dial-in screen's values from LiveMeetManager and builds the dial string. setData
 * stores a saved label and code pair, and attachView uses that pair to choose which telephony
 * number to show before pushing the meet details. placeCall hands the composed number back through
 * the attached view.
 */
package app.ixvalor;

import android.net.Uri;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.binder.model.Choice;
import util.StringUtils;

import java.util.List;

public class IxvaLorPresenterImpl implements IxvaLorPresenter {

    private final static String TAG = "d";

    private IxvaLorView view;

    /**
     * Saved choice from setData, read with the label at index 0 and the code at index 1; may be
     * null.
     */
    private String[] selection;

    @Override
    public void placeCall(String number) {
        // For example, number 5550100, meet ID 123456789 and participant number 42 give
        // 5550100,,,123456789%23,,42%23, since Uri.encode turns # into %23 for the tel: URI.
        String sharpStr = Uri.encode("#");
        // Commas insert dialing pauses before the meet ID and the participant number
        String callNumber =
                number + ",,," + LiveMeetManager.getInstance().getSessionKey() + sharpStr;
        // Without a roster entry the participant part is left off and only the meet ID is dialed.
        if (LiveMeetManager.getInstance().getMyRoster() != null) {
            callNumber += ",," + LiveMeetManager.getInstance().getMyRoster().getParticipantNumber() + sharpStr;
        }
        Log.d(TAG, "Call " + callNumber);
        // With no view attached the string is built and logged but nothing is dialed.
        if (view != null) {
            view.dialNumber(callNumber);
        }
    }

    @Override
    public void attachView(IxvaLorView view) {
        this.view = view;

        // The location is chosen in this order: the entry whose code equals the saved code, then
        // one whose label equals the saved label, then the first enabled entry, and entry 0 when
        // none is enabled. For example, with no saved choice and entries A disabled and B enabled,
        // the last loop stops at index 1, so B is shown.
        List<Choice> choices = LiveMeetManager.getInstance().getTelephonyNumbers();
        if (!choices.isEmpty()) {
            // i counts the entries passed, so after a break it holds the index of the match; a
            // loop that finds nothing resets it to -1 so the next rule runs.
            int i = -1;
            if (selection != null && selection.length > 0) {
                boolean found = false;
                for (Choice c : choices) {
                    if (StringUtils.isEqual(c.getCode(), selection[1])) {
                        ++i;
                        found = true;
                        break;
                    }
                    ++i;
                }
                if (!found) {
                    i = -1;
                }
                if (i == -1) {
                    for (Choice c : choices) {
                        if (StringUtils.isEqual(c.getLabel(), selection[0])) {
                            ++i;
                            found = true;
                            break;
                        }
                        ++i;
                    }
                    if (!found) {
                        i = -1;
                    }
                }
            }
            if (i == -1) {
                boolean found = false;
                for (Choice c : choices) {
                    ++i;
                    if (c.isEnabled()) {
                        found = true;
                        break;
                    }
                }

                // After a full pass with no enabled entry, i is the last index, so it is set to
                // entry 0 instead.
                if (!found) {
                    i = 0;
                }
            }
            view.setLocation(choices.get(i).getLabel(), choices.get(i).getCode());
        }
        // The meet ID, participant number and password are pushed even when there are no telephony
        // numbers.
        view.setMeetId(LiveMeetManager.getInstance().getSessionKey());
        if (LiveMeetManager.getInstance().getMyRoster() != null) {
            view.setParticipantNumber(String.valueOf(LiveMeetManager.getInstance().getMyRoster().getParticipantNumber()));
        }
        if (LiveMeetManager.getInstance().getBinderObject() != null) {
            view.setPassword(LiveMeetManager.getInstance().getBinderObject().getPassword());
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void setData(String[] selection) {
        this.selection = selection;
    }
}
