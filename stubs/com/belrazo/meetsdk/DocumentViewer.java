// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The file-presenting component of a session (app.meet2.FilePresentingProviderImpl is one).
package com.belrazo.meetsdk;

public interface DocumentViewer {

    interface DocumentViewerListener {
        void onViewerReady(DocumentViewer viewer);

        void onViewerClosed();
    }
}
