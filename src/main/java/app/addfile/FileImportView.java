/*
 * View contract that receives the presenter's entry list after each rebuild.
 */
package app.addfile;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

import chat.feed.FeedKey;

public interface FileImportView extends BaseView {

    void setListItems(List<FeedKey> items);
}
