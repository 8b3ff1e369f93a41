package core;

import androidx.databinding.ObservableInt;

import com.belrazo.binder.ui.common.BinderNavigator;

import recurrence.RecurrenceProvider;
import y9.GaldaZa;
import y9.RecurrenceRuleProvider;

/**
 * Meeting settings the app installs: the recurrence codec, the screen that opens meeting details,
 * and the organisation's office-hours status.
 */
public class MeetConfig implements GaldaZa {

    private GaldaZa recurrenceProvider = new RecurrenceProvider();
    private BinderNavigator.LaunchCallback launchCallback;
    private final ObservableInt officeHourStatus;

    MeetConfig(ObservableInt officeHourStatus) {
        this.officeHourStatus = officeHourStatus;
    }

    @Override
    public RecurrenceRuleProvider getProvider() {
        return recurrenceProvider.getProvider();
    }

    public void setRecurrenceProvider(GaldaZa provider) {
        this.recurrenceProvider = provider;
    }

    public BinderNavigator.LaunchCallback getLaunchCallback() {
        return launchCallback;
    }

    public void setLaunchCallback(BinderNavigator.LaunchCallback launchCallback) {
        this.launchCallback = launchCallback;
    }

    public ObservableInt getOfficeHourStatus() {
        return officeHourStatus;
    }
}
