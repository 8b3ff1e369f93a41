/*
 * Supplies the tool list and saves the user's choice to the private preferences file
 * annotation_tools. getTools builds its list from a static map that the constructor fills with the
 * six tools PEN through HIGH_LIGHT_PEN, all enabled. saveTools writes the selected type codes
 * under the key ids. attach must supply a Context before saveTools runs, and cleanup clears it
 * again.
 */
package annotation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SharedPrefsToolsStore implements ToolsStore {

    private static final String TAG = "d";

    /**
     * The map is static, so all instances share it; each constructor call puts the same six keys
     * again, which leaves its contents unchanged.
     */
    private static SparseBooleanArray enabledTools = new SparseBooleanArray();

    private Context context;

    public SharedPrefsToolsStore() {
        enabledTools.put(AnnotationTool.PEN, true);
        enabledTools.put(AnnotationTool.TEXT, true);
        enabledTools.put(AnnotationTool.SQUARE, true);
        enabledTools.put(AnnotationTool.ARROW, true);
        enabledTools.put(AnnotationTool.ERASER, true);
        enabledTools.put(AnnotationTool.HIGH_LIGHT_PEN, true);
    }

    @Override
    public List<AnnotationTool> getTools() {
        List<AnnotationTool> tools = new ArrayList<AnnotationTool>();
        for (int i = 0; i < enabledTools.size(); i++) {
            if (enabledTools.get(i)) {
                tools.add(new AnnotationTool(enabledTools.keyAt(i), true));
            }
        }
        return tools;
    }

    @Override
    public void saveTools(List<AnnotationTool> tools) {
        // context is dereferenced here, so saveTools before attach or after cleanup throws.
        SharedPreferences sp = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (sp == null || tools == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        StringBuffer ids = new StringBuffer();
        for (AnnotationTool tool : tools) {
            if (tool.isSelected()) {
                // Example: with PEN and ARROW selected, the stored string is "0;3;".
                ids.append(tool.getType());
                ids.append(";");
            }
        }
        Log.d(TAG, "save(), ids = " + ids);
        // Only an empty list stores "-1"; a non-empty list with nothing selected stores an empty
        // string.
        if (tools.isEmpty()) {
            ids.append(-1);
        }
        editor.putString("ids", ids.toString());
        // commit writes synchronously on the calling thread, which is the UI thread when Done
        // triggers it.
        editor.commit();
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public void cleanup() {
        this.context = null;
    }


}
