package app.binders;

import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.binder.model.BinderEntity;
import app.callback.Callback;
import app.callback.ItemSource;
import app.callback.ProfileInteractorImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The org's live-chat (ACD routing) channels, kept current: getList() gives the channels loaded so
 * far, the listener hears of channels created, updated and deleted, cleanup() stops watching.
 * The dashboard links each channel to the org's ACD user binder of the same board id.
 */
public class MeetCache implements BaseRepo<BinderEntity>, ItemSource.Listener {
    private static final String TAG = "MeetCache";

    private final ItemSource source;
    private final List<BinderEntity> channels = new ArrayList<>();
    private OnRepoChangedListener<BinderEntity> listener;

    public MeetCache() {
        source = InteractorFactory.getInstance().makeACDChannelListInteractor();
        source.watchItems(ProfileInteractorImpl.getInstance().getOrgId(), this);
        source.loadItems(new Callback<List<BinderEntity>>() {
            @Override
            public void onCompleted(List<BinderEntity> list) {
                channels.clear();
                if (list != null) {
                    channels.addAll(list);
                }
                if (listener != null) {
                    listener.onCreated(new ArrayList<>(channels));
                }
            }

            @Override
            public void onError(int error, String errorMsg) {
                Log.w(TAG, "loadItems: error={}, message={}", error, errorMsg);
            }
        });
    }

    @Override
    public List<BinderEntity> getList() {
        return new ArrayList<>(channels);
    }

    @Override
    public void setOnChangedListener(OnRepoChangedListener<BinderEntity> listener) {
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        listener = null;
        source.cleanup();
        channels.clear();
    }

    @Override
    public void onItemsLoaded(List<BinderEntity> added) {
        channels.addAll(added);
        if (listener != null) {
            listener.onCreated(added);
        }
    }

    @Override
    public void onItemsUpdated(List<BinderEntity> items) {
        if (listener != null) {
            listener.onUpdated(items);
        }
    }

    @Override
    public void onItemsRemoved(List<BinderEntity> items) {
        channels.removeAll(items);
        if (listener != null) {
            listener.onDeleted(items);
        }
    }
}
