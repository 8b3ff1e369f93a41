package callback;

import app.svg.SvgElement;

/**
 * Told by a draw tool when it has finished an element (in the view coordinates the tool draws in):
 * the host keeps it on the page.
 */
public interface DrawCallback {
    void onElementCreated(SvgElement element);
}
