/*
 * Declares an invite operation taking image, video and document references, plus a cleanup method.
 */
package app.callback;

import androidx.annotation.NonNull;

public interface InviteInteractor {

    void inviteUser(String imgPath, String videoUrl, String videoName, String documentPath, String documentUrl, String documentName, @NonNull final Callback<Void> callback);

    void cleanup();
}
