/*
 * Keeps a view's list of active annotation tools in step with stored preferences. setData must run
 * first: it creates a SharedPrefsToolsStore, attaches it to the context and registers this object
 * on the "annotation_tools" preferences. attachView then pushes the store's current tools to the
 * view. Later changes to the "ids" key rebuild the list from the stored string. detachView drops
 * the view and unregisters the listener, and cleanup releases the store.
 */
package app.binder.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import annotation.AnnotationTool;
import annotation.SharedPrefsToolsStore;
import annotation.ToolsStore;
import org.apache.commons.lang3.StringUtils;

public class AnnotationToolsPresenterImpl implements AnnotationToolsPresenter, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = AnnotationToolsPresenterImpl.class.getSimpleName();

    private AnnotationToolsView view;

    private Context context;
    private ToolsStore toolManager;

    @Override
    public void detachView() {
        view = null;
        SharedPreferences sp = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void cleanup() {
        if (toolManager != null) {
            toolManager.cleanup();
            toolManager = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        // Changes to any other key in this preferences file are ignored.
        if ("ids".equals(key)) {
            List<AnnotationTool> tools = new ArrayList<>();
            // tool ids are stored as a ';'-separated list
            String ids = prefs.getString(key, "");
            // If StringUtils.isNotEmpty rejects the stored value, an empty list is still sent to the view.
            if (StringUtils.isNotEmpty(ids)) {
                // Example: "3;7" splits into "3" and "7", giving tools 3 and 7, each built with
                // true. A part that is not a number makes Integer.parseInt throw
                // NumberFormatException out of this listener.
                String[] _ids = ids.split(";");
                if (_ids != null && _ids.length > 0) {
                    for (String id : _ids) {
                        int _id = Integer.parseInt(id);
                        tools.add(new AnnotationTool(_id, true));
                    }
                }
            }

            // The view may already be detached here, and then the rebuilt list is dropped.
            if (view != null) {
                view.setActiveTools(tools);
            }
        }
    }

    @Override
    public void setData(Context data) {
        this.context = data;
        this.toolManager = new SharedPrefsToolsStore();
        this.toolManager.attach(context);

        SharedPreferences sp = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void attachView(AnnotationToolsView _view) {
        this.view = _view;
        // Reads toolManager, so it depends on setData having run before, and on cleanup not having
        // run since.
        List<AnnotationTool> activeTools = this.toolManager.getTools();
        this.view.setActiveTools(activeTools);
    }

    @Override
    public List<AnnotationTool> getActiveTools() {
        return this.toolManager.getTools();
    }
}
