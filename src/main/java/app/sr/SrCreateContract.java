/*
 * Defines the view and presenter contract for creating an SR. It also holds the shared ordering
 * used to sort type suggestions by ascending sequence.
 */
package app.sr;

import app.binder.model.BinderEntity;
import app.signing.FileInfo;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.base.Presenter;

import java.util.Comparator;
import java.util.List;

public interface SrCreateContract {
    /**
     * Sorts type suggestions through ItemComparators, lowest sequence first, when setSuggestions
     * fills the type list.
     */
    Comparator<BinderEntity> COMPARATOR = ItemComparators::compareByTime;

    interface CreateView extends BaseView {
        void showErrorDialog(int code, String errorMessage);

        void showLoadingIndicator();

        void hideLoadingIndicator();

        void showFileTypeNotAllowed();

        void showFileSizeNotAllowed();

        void setSuggestions(List<BinderEntity> suggestions);
    }

    interface CreatePresenter extends Presenter<CreateView, Void> {
        /**
         * sr receives the type chosen in the form, and attachments receives the adapter's current
         * list.
         */
        void submit(BinderEntity sr, String title, String desc, List<FileInfo> attachments);
    }
}
