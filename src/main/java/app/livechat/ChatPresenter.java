/*
 * Declares what the chat screen asks of its presenter: send text, upload files, share a download
 * as files or as a link, and report whether chatting is enabled, which gates the input controls.
 */
package app.livechat;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.ui.base.Presenter;

import app.signing.FileInfo;

import java.util.List;

public interface ChatPresenter extends Presenter<ShareView, String> {
    void sendMessage(String content);
    void uploadFile(FileInfo fileInfo);
    void shareFiles(String binderId, List<PageEntity> pages, boolean sameName);
    void shareLink(String binderId, ResourceEntity resourceEntity, BinderFile file);
    boolean isChatEnabled();
}
