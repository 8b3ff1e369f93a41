package app.sr;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * View contract for the SR list. Each method receives query results as BinderFile lists.
 */
public interface SrListView extends BaseView {
    /**
     * Show open SRs
     *
     * @param result query result
     */
    void showOpenSrs(List<BinderFile> result);

    /**
     * Update closed SR information
     *
     * @param result query result
     */
    void showClosedSrs(List<BinderFile> result);

    /**
     * Show all SRs information
     */
    void showAllSrs(List<BinderFile> result);
}
