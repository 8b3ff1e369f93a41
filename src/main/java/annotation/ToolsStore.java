/*
 * Storage contract for annotation tools: it reads the enabled list, saves choices, and attaches
 * and releases a Context.
 */
package annotation;

import android.content.Context;

import java.util.List;

public interface ToolsStore {

    /**
     * get enabled tools
     */
    public List<AnnotationTool> getTools();

    /**
     * save enable/disable tools
     */
    public void saveTools(List<AnnotationTool> tools);

    public void attach(Context context);

    public void cleanup();


}
