/*
 * Presenter contract that also exposes the full supported entry list.
 */
package app.addfile;

import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

import chat.feed.FeedKey;

public interface FileImportPresenter extends Presenter<FileImportView, String> {
    List<FeedKey> getItems();
}
