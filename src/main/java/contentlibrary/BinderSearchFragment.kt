/*
 * Filters a binder's already loaded items against a typed keyword and hands a chosen transaction
 * or binder back to the calling activity. Arguments are read twice: initPresenter unwraps the
 * parcelled BinderObjectVO to seed a BinderSearchPresenterImpl, and onCreate reads the menu flag
 * and toolbar title. search narrows the itemsBeforeSearch snapshot from the base list fragment
 * instead of loading anything. The presenter's results come back through returnTransaction and
 * returnBinderObject.
 */
package contentlibrary

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.vo.BinderObjectVO
import org.parceler.Parcels

/**
 * The UI implementation for searching contents in Binder.
 */
class BinderSearchFragment : ContentLibraryListFragment() {
    private var useAlternativeTitle = false
    private var title: String? = null
    private var keyword: String = ""
    override fun initPresenter() {
        val arg = arguments
        // A missing arguments bundle leaves the binder null, and setData passes that null on to
        // the presenter.
        val binderObjectVO = if (arg == null) null else Parcels
            .unwrap<BinderObjectVO?>(arg.getParcelable("BinderObjectVO"))
        presenter = BinderSearchPresenterImpl()
        (presenter as BinderSearchPresenter).setData(binderObjectVO?.toBinderObject())
    }

    override fun updateNavigationIcon() {
        // Skipped only when there were no arguments; with arguments but no title key, getString's
        // default gives an empty title.
        title?.let { toolbar.setTitle(it) }
    }

    override fun search(keyword: String) {
        this.keyword = keyword
        // An empty keyword shows nothing at all: the adapter is emptied and the list, empty view
        // and new button are all hidden, so the full list is not restored.
        if (keyword.isEmpty()) {
            adapter.items.clear()
            adapter.notifyDataSetChanged()
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.GONE
            newActionButton.visibility = View.GONE
        } else {
            adapter.items.clear()
            var newList = itemsBeforeSearch
                .filter {
                    when (it) {
                        is SignatureFile -> it.name.lowercase().contains(this.keyword.lowercase()) ||
                                it.originalName.lowercase().contains(this.keyword.lowercase()) ||
                                it.description.lowercase().contains(this.keyword.lowercase()) ||
                                it.templateName.lowercase().contains(this.keyword.lowercase()) ||
                                it.templateDescription.lowercase().contains(this.keyword.lowercase())

                        is BinderFile -> it.name.lowercase().contains(this.keyword.lowercase())
                        is BinderTransaction -> it.title.lowercase().contains(this.keyword.lowercase()) ||
                                it.subtitle.lowercase().contains(this.keyword.lowercase()) ||
                                it.templateName.lowercase().contains(this.keyword.lowercase()) ||
                                it.templateDescription.lowercase().contains(this.keyword.lowercase())

                        else -> false
                    }
                }
            if (!newList.isEmpty()) {
                adapter.items.addAll(newList)
            }
            // The adapter is sorted and redrawn even when nothing matched, which leaves an empty
            // list on screen.
            adapter.sortItems()
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arg = arguments
        if (arg != null) {
            Parcels.unwrap<BinderObjectVO?>(arg.getParcelable("BinderObjectVO"))
            // Defaults to false when the key is absent.
            menuDisabled = arg.getBoolean("key_is_search", false)
            title = arg.getString("title", "")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.addOnScrollListener(ScrollListener())
    }

    override fun onTransactionClicked(binderTransaction: BinderTransaction) {
        val t = BinderTransaction()
        // Only objectId and id are copied into the returned transaction; with useAlternativeTitle
        // set, the display title is sent in the objectId slot.
        if (useAlternativeTitle) {
            t.objectId = binderTransaction.displayTitle
        } else {
            t.objectId = binderTransaction.objectId
        }
        t.id = binderTransaction.id
        returnTransaction(t)
    }

    override fun onContentClicked(binderFile: BinderFile) {
        openFile(binderFile)
    }

    override fun returnBinderObject(binderObject: Binder2) {
        val bundle = Bundle()
        val vo = BinderObjectVO()
        vo.copyFrom(binderObject)
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(vo))
        val intent = Intent()
        intent.putExtras(bundle)
        // Both calls are skipped when the fragment is detached, so no result is delivered then.
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    internal class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    companion object
}
