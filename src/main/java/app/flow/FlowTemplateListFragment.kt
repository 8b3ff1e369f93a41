/*
 * Shows the flow templates held by an activity-scoped FlowTemplateViewModel in a RecyclerView,
 * with a progress bar, an empty message, a search action and an alert for deleted templates. The
 * list comes from the view model's LiveData and is handed to the adapter's AsyncListDiffer. While
 * the search action is expanded, typed keywords are held back for 800 ms by a Handler and then run
 * through the adapter's Filter. The Filter reads the full template list from the view model and
 * then submits the matching subset. The searching flag and searchKeyword are shared by these paths
 * and decide which one controls the list and empty views. Tapping a row opens the template unless
 * it is marked deleted, in which case an alert offers a reload.
 */
package app.flow

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.Callback
import util.UserNames
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.flowlibrary.UseFlowTemplateActivity
import com.belrazo.binder.ui.widget.ProgressBar
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import java.util.Locale

class FlowTemplateListFragment : BaseFragment() {

    companion object {
        fun newInstance(): Fragment {
            return FlowTemplateListFragment()
        }
    }

    private val TAG: String = "FlowTemplateListFragment"
    /**
     * Message code for the pending debounced search, so searchTemplates can cancel an earlier one
     * with removeMessages before posting a new one.
     */
    private val WHATSEARCH = 2000

    private lateinit var emptyView: TextView
    private lateinit var rvTemplate: RecyclerView
    private lateinit var templatesAdapter: TemplatesAdapter
    private lateinit var viewModel: FlowTemplateViewModel

    /**
     * True from search expansion until collapse; while it is set, updateEmptyState does nothing
     * and LiveData updates re-run the filter instead of replacing the list.
     */
    private var searching: Boolean = false
    /**
     * The last trimmed query, kept so onTemplateListChanged can run the filter again when the data
     * changes during a search.
     */
    private var searchKeyword: String = ""
    private lateinit var progress: ProgressBar

    // Runs the delayed search posted by searchTemplates()
    private val handler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == WHATSEARCH) {
                // A message carrying no keyword is ignored rather than filtered.
                val keyword = msg.obj as String?
                if (keyword != null) {
                    templatesAdapter.filter.filter(keyword);
                }
            }
        }
    }

    /**
     * Runs updateEmptyState only when the adapter reports a full data change, not on ranged item
     * notifications.
     */
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyState()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_flow_template_list, container, false);
        return mRootView;
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to the activity, so other fragments of the same activity share this template
        // list.
        viewModel = ViewModelProvider(requireActivity()).get(FlowTemplateViewModel::class.java)

        emptyView = view.findViewById(R.id.empty)
        rvTemplate = view.findViewById(R.id.rv_templates)
        rvTemplate.layoutManager = LinearLayoutManager(requireContext())
        templatesAdapter = TemplatesAdapter()
        rvTemplate.adapter = templatesAdapter
        templatesAdapter.registerAdapterDataObserver(adapterObserver)
        progress = view.findViewById(R.id.progress)
        // Observed with the view's lifecycle, so updates stop once the view is destroyed and start
        // again for a new view.
        viewModel.templatesLiveData.observe(viewLifecycleOwner) { templates ->
            onTemplateListChanged(templates)
        }
        reloadTemplateList()
    }

    override fun onDestroyView() {
        // Each new view creates a new adapter, so the old adapter's observer is removed before its
        // views go away.
        templatesAdapter.unregisterAdapterDataObserver(adapterObserver)
        super.onDestroyView()
    }

    private fun updateEmptyState() {
        // While searching, the filter results decide which view is shown.
        if (searching) return
        // Checks the view model's full list, not the adapter's current list.
        if (viewModel.templates.isEmpty()) {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            emptyView.text = "${getString(R.string.no_flow_templates)}"
        } else {
            rvTemplate.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    private fun reloadTemplateList() {
        Log.d(TAG, "reloadTemplateList: ")
        progress.visibility = View.VISIBLE
        // Success and error both hide the progress bar and refresh the empty state; the list
        // itself arrives through the LiveData observer.
        viewModel.retrieveTemplates(object : Callback<Void> {
            override fun onCompleted(aVoid: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    private fun onTemplateListChanged(list: List<UserBinder>?) {
        if (searching) {
            // An empty keyword leaves the list hidden, which matches what searchTemplates does for
            // empty input.
            if (searchKeyword.isNotEmpty()) templatesAdapter.filter.filter(searchKeyword)
        } else {
            templatesAdapter.differ.submitList(list)
        }
    }

    private fun showTemplateDeletedAlert() {
        Log.d(TAG, "showTemplateDeletedAlert: ")
        val builder = ColoredAlertDialogBuilder(requireContext())
        builder.setMessage(R.string.This_template_has_been_deleted_its_not_available_anymore)
        // Pressing OK reloads the whole list, so the deleted entry can disappear from the rows.
        builder.setPositiveButton(R.string.OK) { dialog, which -> onDeletedAlertOk() }.show()
    }

    private fun onDeletedAlertOk() {
        reloadTemplateList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_flow_template_list, menu)
        val item = menu.findItem(R.id.menu_cl_search)
        val searchView: SearchView = item.actionView as SearchView
        // Keeps the query field open at once instead of showing only an icon.
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)
        val mSearchIcon = searchView.findViewById<ImageView>(R.id.search_mag_icon)
        mSearchIcon.visibility = View.GONE
        mSearchIcon.setImageDrawable(null)
        searchView.queryHint = getString(R.string.Search_)
        val searchPlate: View? = searchView.findViewById(androidx.appcompat.R.id.search_plate)
        searchPlate?.background = null
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Text changes before the menu item is expanded, when searching is still false,
                // are ignored.
                if (searching) {
                    val keyword = newText.trim().toString()
                    searchTemplates(keyword)
                }
                return true
            }
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning true consumes the submit, so nothing more happens; filtering depends
                // only on text changes.
                return true
            }
        })
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Hides both views until a non-empty keyword has been filtered, so the full list is
            // not shown behind an empty query.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                rvTemplate.visibility = View.GONE
                emptyView.visibility = View.GONE
                searchKeyword = ""
                searching = true
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searching = false
                // Filtering with "" loads every template back into the list. A debounced search
                // still pending at collapse can run later, and publishResults then swaps its
                // result for the full list.
                templatesAdapter.filter.filter("")
                return true
            }
        })
    }

    private fun searchTemplates(keyword: String) {
        Log.d(TAG, "search: keyword=${keyword}")
        searchKeyword = keyword
        // Cancels any search not yet run. For example, typing "a", "ab", "abc" quickly filters
        // only "abc", 800 ms after the last keystroke.
        handler.removeMessages(WHATSEARCH)
        // Clearing the query hides both views and posts nothing, so the last results are not
        // shown.
        if (keyword.isEmpty()) {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            val message = Message.obtain()
            message.what = WHATSEARCH
            message.obj = keyword
            handler.sendMessageDelayed(message, 800)
        }
    }

    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView
        private val subtitleView: TextView
        private val coverView: MXCoverView
        private val stepsView: TextView
        private val labelMeView: TextView
        /**
         * Reads the template from the tag that bind sets on the row view.
         */
        private fun handleClick(view: View) {
            val binder = view.tag as UserBinder
            if (binder.isDeleted) {
                showTemplateDeletedAlert()
            } else {
                startActivity(UseFlowTemplateActivity.getStartIntent(requireContext(), binder))
            }
        }

        init {
            titleView = itemView.findViewById(R.id.title)
            subtitleView = itemView.findViewById(R.id.subtitle)

            coverView = itemView.findViewById(R.id.cover)
            stepsView = itemView.findViewById(R.id.steps)
            labelMeView = itemView.findViewById(R.id.label_me)
            itemView.setOnClickListener { handleClick(it) }
        }

        fun bind(template: UserBinder) {
            // The tag links the row to its current template, because holders are reused for other
            // positions.
            itemView.setTag(template)
            titleView.setText(template.workflow?.name ?: "")

            val meetInfo = template.meetInfo
            // Reset on every bind so a reused holder does not keep the label from an earlier row.
            labelMeView.visibility = View.GONE
            if (meetInfo != null) {
                // Shows "-" when the board user is not deleted and an RSVP status is in effect;
                // otherwise it shows the name from UserNames or its default.
                if (!meetInfo.isBoardUserDeleted && meetInfo.hasEffectiveRsvpStatus()) {
                    subtitleView.text = getString(R.string.by_whom, "-")
                } else {
                    subtitleView.text = getString(R.string.by_whom, UserNames.getNameOrDefault(meetInfo))
                }
                if (meetInfo.isMyself) {
                    labelMeView.visibility = View.VISIBLE
                }
            }
            // Falls back to 1 when the workflow or its steps are null; three steps give the plural
            // string for 3.
            val stepCount = template.workflow?.steps?.size ?: 1
            stepsView.text = resources.getQuantityString(R.plurals.flow_steps_count,stepCount,stepCount)
            CoverHelper.showBinderAvatar(coverView, template)

        }

    }

    inner class TemplatesAdapter : RecyclerView.Adapter<TemplateViewHolder>() {
        private val diffCallback = TemplateDiffCallback()
        /**
         * Computes list differences off the main thread and dispatches item changes to this
         * adapter; currentList is what all positions and counts use.
         */
        val differ = AsyncListDiffer(this, diffCallback)
        val filter: Filter = TemplateFilter()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                TemplateViewHolder {
            val view = LayoutInflater.from(requireContext()).inflate(
                R.layout.list_item_flow_template,
                parent,
                false
            )
            return TemplateViewHolder(view)
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            val template = differ.currentList[position]
            holder.bind(template)
        }

        override fun getItemCount(): Int {
            return differ.currentList.size
        }

        inner class TemplateFilter : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val filteredList = ArrayList<UserBinder>()
                // A null or empty query copies every template, which is how collapse brings back
                // the full list.
                if (charSequence.isNullOrEmpty()) {
                    filteredList.addAll(viewModel.templates)
                } else {
                    // Trimmed and lowercased, then matched with ignoreCase, so " Onb " finds a
                    // workflow named "Onboarding". Templates without a workflow match only an
                    // empty query.
                    val keyWord = charSequence.toString().trim().lowercase(Locale.ROOT)
                    for (binder: UserBinder in viewModel.templates) {
                        val title = binder.workflow?.name ?: ""
                        if (title.contains(keyWord, true)) {
                            filteredList.add(binder)
                        }
                    }
                }
                val results = Filter.FilterResults()
                results.values = filteredList
                return results
            }

            override fun publishResults(
                charSequence: CharSequence?,
                filterResults: Filter.FilterResults?
            ) {
                // Android's Filter calls this on the main thread after performFiltering has run on
                // a worker thread.
                var results = filterResults?.values as List<UserBinder>
                // A non-empty query that finishes after search has closed shows the full list, so
                // late debounced results cannot leave the list filtered.
                if (!searching && !TextUtils.isEmpty(charSequence)) {
                    results = viewModel.templates
                }
                if (results.isNotEmpty()) {
                    rvTemplate.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                } else {
                    rvTemplate.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    // The message says whether a search found nothing or there are no templates at
                    // all.
                    emptyView.text = getString(
                        if (searching) R.string.No_Matches_Found
                        else R.string.no_flow_templates
                    )
                }
                differ.submitList(results)
            }
        }

        inner class TemplateDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
            override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
                // Items count as the same only when UserBinder equality holds, so any change to
                // that equality changes which rows are treated as moves or inserts.
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
                // Content is treated as unchanged while the revision matches. For example,
                // revision 3 becoming 4 rebinds the row, while other field changes at the same
                // revision do not.
                return oldItem.revision == newItem.revision
            }
        }

    }
}
