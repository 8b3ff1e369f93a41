/*
 * Lists file search results, lets the user filter them by creator, open a file, and copy or share
 * one from a long-press menu. The fragment is the view for a search presenter built over three
 * file repositories, and it receives results, errors and progress calls through its
 * SearchResultView methods. Tapping a row loads the file through a BinderLoader under a progress
 * HUD before navigating; failures end in retry, no-network or not-found dialogs, and each retry
 * reruns the open. A shared Handler queues two runnables that call back into the presenter;
 * onResume, onActivityResult and onDestroyView cancel both. The adapter shows an optional
 * dismissible banner, then the file rows, then an optional load-more footer.
 */
package app.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.AggregatedCriteria;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;

import app.callback.Callback;
import app.board.BinderCache;
import app.board.SessionManager;
import app.board.helpers.FileNameUtils;
import app.fileinfo.AnnotationSource;
import app.forward.SelectBinderFragment;
import app.util.BinderUtil2;
import app.util.DateTimeUtils;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import app.util.SharedPrefsUtils;
import app.util.UserNameUtil;
import galdaza.MeetFeatureConfig;
import sharing.ShareManager;

import util.StringUtils;

import org.parceler.Parcels;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.request.RequestOptions;

import core.AppContext;

import java.util.ArrayList;
import java.util.List;

public class OverviewFilesFragment extends BaseFragment implements SearchResultView {
	/**
	 * Labels for the two creator filters offered by the filter screen, in the same order as the
	 * created-by-me and created-by-others repositories handed to the presenter.
	 */
	private static final int[] createdByLabels = new int[] {
            R.string.Created_By_You,
            R.string.Created_By_Others
	};

	private View progressGroup;
	private View emptyGroup;
	private ImageView emptyIllustration;
	private TextView emptyTitle;
	private TextView emptySubtitle;
	/**
	 * Only one file load is held at a time: openFile dismisses the previous loader before creating
	 * a new one, and dismissLoader nulls it after cleanup so repeated calls do nothing.
	 */
	private BinderLoader loader;
    private RecyclerView filesList;

	private MenuItem filterItem;
    /**
     * Starts true so the first onResume starts the presenter's progress. openEntity sets it again,
     * and showFilterDialog clears it, so returning from the filter screen is handled by
     * onActivityResult instead.
     */
    private boolean refreshOnResume = true;

	private FilesAdapter filesAdapter;
	private final Handler handler = new Handler();
	/**
	 * Posted when the list footer becomes visible and 1000 ms after showNoResults; each post first
	 * removes any pending copy, so at most one is queued.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			presenter.hideProgress();
		}
	};
	/**
	 * Posted 1000 ms after a network error while the device still reports a connection.
	 */
	private final Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			presenter.showEmpty();
		}
	};

	private SearchResultPresenter presenter;

	/**
	 * Share is offered only when both the chat manager permission and the feature config allow it.
	 */
	private boolean canShare() {
		return SessionManager.getInstance().getChatManager().canCreateTasks() && MeetFeatureConfig.canDownloadFiles();
	}

	private boolean canCopy() {
		return SessionManager.getInstance().getChatManager().canStartRecording();
	}

	/**
	 * Does nothing when no loader is held; otherwise cleans it up and drops the reference, so a
	 * later call from the HUD cancel or from teardown finds nothing to clean.
	 */
	private void dismissLoader() {
		if (loader != null) {
			loader.cleanup5();
			loader = null;
		}
	}

	/**
	 * Page type 0 files are drawn from the page itself when no thumbnail path is known, and force
	 * dark may darken them on Android 10 and up. Every other file falls back to a file-type icon
	 * and has force dark turned off. Both branches load through Glide with a center crop and
	 * rounded corners.
	 */
	private void loadThumbnail(ImageView thumbnailView, String thumbnailPath, BinderFile entity) {
		RequestOptions options = new RequestOptions();
		options.transform(new CenterCrop(), new RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.dimen_6)));
		PageEntity page = entity.getFirstPage();
		if (page != null && page.getPageType() == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnailView.setForceDarkAllowed(true);
            }
			Glide.with(AppContext.getContext())
					.load(StringUtils.isEmpty(thumbnailPath) ? PageHelper.createPageDrawable(entity.getFirstPage()) : thumbnailPath)
					.apply(options)
					.into(thumbnailView);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnailView.setForceDarkAllowed(false);
            }
			Glide.with(AppContext.getContext())
					.load(TextUtils.isEmpty(thumbnailPath) ? EntityFileUtil.getFileIcon(FileNameUtils.getFileType(entity)) : thumbnailPath)
					.apply(options)
					.into(thumbnailView);
		}
	}

	private void onLoaderCancel(DialogInterface dialog) {
		dismissLoader();
	}

	/**
	 * The file entity's object id is overwritten with the result's board id before navigation, and
	 * the feed sequence is passed so the page view opens at that point. Setting refreshOnResume
	 * makes the next onResume start the presenter's progress again when the user comes back.
	 */
	private void openEntity(@NonNull SearchItem searchItem) {
		BinderFile singleWhiteboard;
		singleWhiteboard = (BinderFile) searchItem.getEntity();
		String targetBoardId = searchItem.getBoardId();
		Binder2 targetBinder = new Binder2(targetBoardId);

		singleWhiteboard.setObjectId(targetBoardId);
		BinderNavigator.navigateToPageViewAtTime(getHostActivity(), targetBinder, singleWhiteboard, false, searchItem.getFeedSequence());
		refreshOnResume = true;
	}

	/**
	 * Both retry handlers for the search error dialogs only ask the presenter to show its empty
	 * state.
	 */
	private void retryLoad(DialogInterface dialog, int which) {
		presenter.showEmpty();
	}

	private void retryLoadAlt(DialogInterface dialog, int which) {
		presenter.showEmpty();
	}

	/**
	 * Opening takes two steps: the loader fetches the file by board id and sequence, and only a
	 * non-null result leads to openEntity, while a null result shows the not-found dialog. The HUD
	 * is shown only when a host activity exists, and cancelling it dismisses the loader. Both
	 * callbacks dismiss the loader and the HUD before deciding what to show.
	 */
	private void openFile(@NonNull SearchItem searchItem) {
		BinderFile entity = (BinderFile) searchItem.getEntity();

		FragmentActivity hostActivity = getHostActivity();

		dismissLoader();
        loader = new BinderLoader(searchItem.getBoardId(), "file", entity.getSequence(), new Callback<EntityBase>() {
            @Override
            public void onCompleted(EntityBase result) {
                dismissLoader();
                ProgressHudManager.dismiss2();
                if (result != null) {
                    openEntity(searchItem);
                } else {
                    showNotFoundDialog();
                }
            }

            @Override
            public void onError(int code, String e) {
                dismissLoader();
                ProgressHudManager.dismiss2();
				// 3000: network error
				if (code == 3000) {
					// On code 3000 the dialog depends on current connectivity: a generic retry
					// dialog when connected, otherwise the no-network dialog. Every retry path
					// reruns openFile from the start, which replaces the loader.
					if (UiUtils.isNetworkConnected(AppContext.getContext())) {
						showRetryDialog((d, w) -> retryOpenWhenOnline(searchItem, d, w));
					} else {
						showNoNetworkDialog((d, w) -> retryOpenFromNoNetwork(searchItem, d, w));
					}
                    return;
                }

				// Any other error code gets the generic retry dialog.
				showRetryDialog((d, w) -> retryOpen(searchItem, d, w));
            }

            private void retryOpen(SearchItem searchItem, DialogInterface d, int w) {
				openFile(searchItem);
			}

            private void retryOpenWhenOnline(SearchItem searchItem, DialogInterface d, int w) {
				openFile(searchItem);
			}

            private void retryOpenFromNoNetwork(SearchItem searchItem, DialogInterface d, int w) {
				openFile(searchItem);
			}
        });

		if (hostActivity != null) {
            ProgressHudManager.showProgress(hostActivity, true, d -> onLoaderCancel(d));
		}
		loader.load();
	}

	/**
	 * Launches the filter screen for a result with request code 2021, passing the current filter
	 * count and the creator labels; the choice comes back in onActivityResult.
	 */
	private void showFilterDialog() {
		DimenUtil.launchForResult(requireContext(), this, 2021, BinderNavigator.getActivityClass(8),
		        OverviewFilterFragment.class.getName(), OverviewFilterFragment.newArguments(
		                R.string.Show_Files, presenter.getCount(), createdByLabels));
		refreshOnResume = false;
	}

	/**
	 * All three dialog helpers return without showing anything when the fragment has no host
	 * activity, for example when a loader callback arrives after detachment.
	 */
	private void showRetryDialog(@NonNull DialogInterface.OnClickListener listener) {
		FragmentActivity activity = getHostActivity();
		if (activity == null) {
			return;
		}

		ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
		builder.setTitle(R.string.Something_went_wrong)
		        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
		        .setNegativeButton(R.string.Dismiss, null)
		        .setPositiveButton(R.string.Retry, listener);
		builder.show();
	}

	private void showNoNetworkDialog(@NonNull DialogInterface.OnClickListener listener) {
		FragmentActivity activity = getHostActivity();
		if (activity == null) {
			return;
		}

		ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
		builder.setTitle(R.string.No_Internet_Connection)
		        .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
		        .setNegativeButton(R.string.Dismiss, null)
		        .setPositiveButton(R.string.Retry, listener);
		builder.show();
	}

	private void showNotFoundDialog() {
		FragmentActivity activity = getHostActivity();
		if (activity == null) {
			return;
		}

		ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
		builder.setTitle(R.string.No_longer_exists)
		       .setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
		       .setPositiveButton(R.string.Dismiss, null);
		builder.show();
	}

    @Override
    public void hideProgress() {
        progressGroup.setVisibility(View.GONE);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 2021:
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				// A missing intent and a missing extra both give -1, which leaves the plain
				// Filters title; any other index shows the single-filter title with count 1. Both
				// pending runnables are cancelled before the presenter switches to the new count,
				// so neither fires against the old result set.
				int selectedIndex = data != null ? data.getIntExtra("selected_index", -1) : -1;
				handler.removeCallbacks(retryRunnable);
				handler.removeCallbacks(refreshRunnable);
				presenter.showCount(selectedIndex);

				SpannableString filterTitle;
				if (selectedIndex == -1) {
					filterTitle = new SpannableString(getString(R.string.Filters));
					// The title color is colorPrimary while the filter item is enabled and
					// colorOnDisabled otherwise, resolved from the theme with 0 as the fallback.
					int color = MaterialColors.getColor(filterItem.isEnabled() ? requireContext()
					        : requireContext(), filterItem.isEnabled() ? R.attr.colorPrimary
					        : R.attr.colorOnDisabled, 0);
					filterTitle.setSpan(new ForegroundColorSpan(color), 0,
					        filterTitle.length(), 0);

				} else {
					filterTitle = new SpannableString(getString(R.string.Filters_x, 1));
					int color = MaterialColors.getColor(filterItem.isEnabled() ? requireContext()
					        : requireContext(), filterItem.isEnabled() ? R.attr.colorPrimary
					        : R.attr.colorOnDisabled, 0);
					filterTitle.setSpan(new ForegroundColorSpan(color), 0,
					        filterTitle.length(), 0);
				}

				filterItem.setTitle(filterTitle);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items added by onCreateContextMenu carry group 123; everything else goes to the
        // superclass.
        if (item.getGroupId() != 123) {
            return super.onContextItemSelected(item);
        }

		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		FilesAdapter adapter = filesAdapter;

		// Adapter positions are shifted by one while the banner occupies position 0. For example,
		// with the banner shown, position 3 maps to items.get(2).
		SearchItem searchItem = adapter.showBanner
				? adapter.items.get(contextMenuInfo.position - 1)
				: adapter.items.get(contextMenuInfo.position);

		EntityBase entity = searchItem.getEntity();
		switch (item.getItemId()) {
			case 100:
				// The copy action opens the binder picker restricted to folders, passing the
				// source board and a BinderFileVO that carries only the entity's object id and
				// item id.
				Bundle bundle = new Bundle();
				bundle.putString("sourceBoardId", searchItem.getBoardId());
				bundle.putBoolean("only_show_folders", true);
				bundle.putInt("action_module", 6);
				bundle.putString("action_type", "action_copy");
				bundle.putInt("action_id", 124);

				EntityVO entityVO = new BinderFileVO();
				entityVO.setObjectId(entity.getObjectId());
				entityVO.setItemId(entity.getId());
				bundle.putParcelable("entity", Parcels.wrap(entityVO));
				DimenUtil.launch(getHostActivity(),
						BinderNavigator.getActivityClass(8),
						SelectBinderFragment.class.getName(),
						bundle,
						"select_binder_fragment"
				);
				break;
			case 200:
				// Pending share tasks are cancelled before the shared singleton is reconfigured
				// with this activity, the entity and the presenter as its API service.
				ShareManager.getInstance().cancelTasks();
				ShareManager.getInstance().setActivity(getHostActivity());
				ShareManager.getInstance().setTarget(entity);
				ShareManager.getInstance().setApiService((AnnotationSource)presenter);
                ShareManager.getInstance().showShareOptions(true, false, null, 0);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		filesAdapter = new FilesAdapter();
		// The presenter gets the unfiltered file repository first, then the created-by-me and
		// created-by-others repositories, each filtered by an AggregatedCriteria predicate.
		presenter = new GlobalSearchPresenter(
				SearchRepos.getFileRepo(),
                SearchRepos.createFileRepo(AggregatedCriteria::filterCreatedByMe, "YouCreatedFileRepo"),
                SearchRepos.createFileRepo(AggregatedCriteria::filterCreatedByOthers, "OthersCreatedFileRepo")
		);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		FilesAdapter adapter = filesAdapter;

		SearchItem searchItem = adapter.showBanner
				? adapter.items.get(contextMenuInfo.position - 1)
				: adapter.items.get(contextMenuInfo.position);

		// Menu items use group 123 with id 100 for copy and 200 for share, the values
		// onContextItemSelected matches on. Each is added only if its permission check passes, so
		// the menu can be empty.
		if (canCopy()) {
			menu.add(123, 100, 0, R.string.Copy_to);
		}

		if (canShare()) {
			menu.add(123, 200, 0, R.string.Share);
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.menu_overview_filter, menu);
		// filterItem is kept so that showResults can enable or disable it and onActivityResult can
		// retitle it.
		filterItem = menu.findItem(R.id.menu_filter);

		SpannableString filterTitle = new SpannableString(getString(R.string.Filters));
		int color = MaterialColors.getColor(filterItem.isEnabled() ? requireContext()
				: requireContext(), filterItem.isEnabled() ? R.attr.colorPrimary : R.attr.colorOnDisabled, 0);
		filterTitle.setSpan(new ForegroundColorSpan(color), 0, filterTitle.length(), 0);
		filterItem.setTitle(filterTitle);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_list, container, false);
	}

	@Override
	public void onDestroyView() {
		// The pending runnables are removed after the presenter is cleaned up and the loader
		// dismissed, so neither calls into the presenter once the view is gone.
		super.onDestroyView();
		presenter.cleanup();
		dismissLoader();
		handler.removeCallbacks(refreshRunnable);
		handler.removeCallbacks(retryRunnable);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.menu_filter) {
			showFilterDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared right away, so later resumes do nothing until openEntity sets it
		// again.
		if (refreshOnResume) {
			handler.removeCallbacks(refreshRunnable);
			handler.removeCallbacks(retryRunnable);
			presenter.showProgress();
			refreshOnResume = false;
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setHasOptionsMenu(true);
		// The action bar title is set only when the host is an AppCompatActivity.
		if (this.requireActivity() instanceof AppCompatActivity) {
			((AppCompatActivity)this.requireActivity()).getSupportActionBar().setTitle(R.string.Files);
		}

		progressGroup = view.findViewById(R.id.overview_progress_group);
		emptyGroup = view.findViewById(R.id.overview_empty_group);
		emptyIllustration = view.findViewById(R.id.overview_empty_illustration);
		emptyTitle = view.findViewById(R.id.overview_empty_title);
		emptySubtitle = view.findViewById(R.id.overview_empty_subtitle);

        filesList = view.findViewById(R.id.overview_files_list);
		filesList.setLayoutManager(new LinearLayoutManager(getContext()));
        filesList.setAdapter(filesAdapter);
		// Registering the fragment as the context menu listener routes long presses on rows to
		// onCreateContextMenu.
		filesList.setOnCreateContextMenuListener(this);
        filesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				switch(newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
						if (layoutManager == null) {
							return;
						}

						// When scrolling stops, refreshRunnable is posted only if the last visible
						// position is the footer. With 3 items and no banner, position 3 is not
						// below 3 and the banner is off, so it posts. With the banner on, position
						// 3 is the last file and reaches the else branch, while position 4 is
						// greater than 3 and posts.
						int lastCompleteItem = layoutManager.findLastVisibleItemPosition();
						if (lastCompleteItem < filesAdapter.items.size()) {
							handler.removeCallbacks(refreshRunnable);
						} else if (lastCompleteItem > filesAdapter.items.size() || !filesAdapter.showBanner) {
							handler.removeCallbacks(refreshRunnable);
							handler.post(refreshRunnable);
						} else {
							handler.removeCallbacks(refreshRunnable);
						}
						break;
					}
				}
			}
		});

		// The presenter is attached last, so every view field that showResults and the progress
		// methods use is already found if it calls back at once.
		presenter.attachView(this);
	}

	@Override
    public void showResults(@NonNull List<SearchItem> items, boolean hasMore) {
        // A non-negative filter count is treated as an active filter. An empty result then enables
        // the filter item and asks the user to change filters, while a negative count disables it
        // and shows the no-shared-files text. On the empty path the adapter is left untouched and
        // only the list is hidden.
        int filterCount = presenter.getCount();
        if (items.isEmpty()) {
            boolean showFilterItem = filterCount >= 0;
            filesList.setVisibility(View.GONE);
            emptyGroup.setVisibility(View.VISIBLE);
            if (filterItem != null) {
				filterItem.setEnabled(showFilterItem);
			}
            emptyIllustration.setImageResource(R.drawable.ic_no_shared_files);
            if (showFilterItem) {
                emptyTitle.setText(R.string.No_Results);
                emptySubtitle.setText(R.string.Change_your_Filters_settings_to_see_more_files);
			} else {
                emptyTitle.setText(R.string.No_Shared_Files);
                emptySubtitle.setText(R.string.Get_a_full_listing_of_all_files_shared_across_your_channels_here);
            }
		} else {
            emptyGroup.setVisibility(View.GONE);
            filesList.setVisibility(View.VISIBLE);
            if (filterItem != null) {
				filterItem.setEnabled(true);
			}

            FilesAdapter adapter = filesAdapter;
            adapter.items = items;
            adapter.hasMore = hasMore;
            // The banner appears only when no filter is active and the stored preference, which
            // defaults to true, has not been turned off by closing it.
            adapter.showBanner = filterCount < 0;

			FragmentActivity activity = getHostActivity();
			if (adapter.showBanner && activity != null) {
                adapter.showBanner = SharedPrefsUtils.get(activity, "show_overview_files_banner", Boolean.TRUE);
            }

            adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void showNoResults() {
		// Schedules refreshRunnable 1000 ms later, replacing any pending one.
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 1000);
	}

	@Override
	public void showSearchError(int errorCode) {
		// 3000: network error
		if (errorCode == 3000) {
			// While connected, a network error shows progress and posts retryRunnable after 1000
			// ms instead of a dialog. Offline, it shows the no-network dialog; any other code
			// shows the generic retry dialog.
			if (UiUtils.isNetworkConnected(AppContext.getContext())) {
				showProgress();
				handler.postDelayed(retryRunnable, 1000);
                return;
            }

			showNoNetworkDialog((d, w) -> retryLoadAlt(d, w));
		} else {
            showRetryDialog((d, w) -> retryLoad(d, w));
		}
	}

	@Override
	public void showProgress() {
		progressGroup.setVisibility(View.VISIBLE);
	}

	private static class BannerViewHolder extends RecyclerView.ViewHolder {
        private final View closeButton;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            closeButton = itemView.findViewById(R.id.file_banner_close);
        }
	}

	private static class FileViewHolder extends RecyclerView.ViewHolder {
		private final AppCompatImageView previewImage;
		private final AppCompatImageView typeIcon;
		private final TextView binderNameView;
		private final TextView fileNameView;
        private final TextView infoView;
        private final View dividerView;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);

            previewImage = itemView.findViewById(R.id.overview_file_item_preview);
            typeIcon = itemView.findViewById(R.id.overview_file_item_type);
            binderNameView = itemView.findViewById(R.id.overview_file_item_binder_name);
            fileNameView = itemView.findViewById(R.id.overview_file_item_file_name);
            infoView = itemView.findViewById(R.id.overview_file_item_info);
            dividerView = itemView.findViewById(R.id.overview_file_item_divider);
			itemView.setLongClickable(true);
        }
	}

	private static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public LoadMoreViewHolder(@NonNull View itemView) {
            super(itemView);
            CircularProgressIndicator progress = itemView.findViewById(R.id.load_more_progress);
        }
	}

	/**
	 * Positions are laid out as the optional banner at 0, then one row per item, then the optional
	 * load-more footer.
	 */
	private class FilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Only showResults replaces this list, together with hasMore and showBanner, before
         * notifying.
         */
        private List<SearchItem> items = new ArrayList<>();
        private boolean showBanner = false;
        private boolean hasMore = false;

		private final BinderCache cacheStore = SessionManager.getInstance().getSyncManager();

		// View types: 0 = banner, 1 = file item, 2 = load-more footer
		@Override
		public int getItemViewType(int index) {
			// Traced with 3 items, the banner and hasMore: the count is 5, position 0 is the
			// banner and positions 1 to 3 are files. Position 3 equals items.size() but falls
			// through to a file row while the banner is on, so only position 4 becomes the footer.
			// Without the banner, position 3 is the footer.
			if (index == 0) {
				if (showBanner) {
					return 0;
				}
			} else if (index == items.size()) {
				if (!showBanner) {
					return 2;
				}
			} else if (index == (items.size() + 1)) {
				return 2;
			}

			return 1;
		}

		@Override
		public int getItemCount() {
			// For example, 3 items with hasMore and the banner give 5 positions; with neither, 3.
			return items.size() + (hasMore ? 1 : 0) + (showBanner ? 1 : 0);
		}

		/**
		 * Persisting false keeps the banner hidden in later showResults calls as well.
		 */
		private void onBannerCloseClick(View target) {
			FragmentActivity activity = getHostActivity();
            showBanner = false;
			if (activity != null) {
                SharedPrefsUtils.put(activity, "show_overview_files_banner", Boolean.FALSE);
			}

            notifyDataSetChanged();
		}

		/**
		 * The preview is tagged with the entity id so that callbacks arriving after the holder is
		 * rebound to another file skip the stale load. Without a first page, the icon is loaded at
		 * once. When the page lacks a thumbnail path, the path is initialised first and the image
		 * loads on completion or error; otherwise it loads directly. After an error the path may
		 * still be empty, which sends loadThumbnail to its drawable or icon fallback.
		 */
		private void bindFileItem(@NonNull FileViewHolder itemViewHolder, @NonNull BinderFile entity) {
			if (itemViewHolder.previewImage != null) {
				itemViewHolder.previewImage.setTag(entity.getId());

				PageEntity page = entity.getFirstPage();
				if (page == null) {
					if (entity.getId().equals(itemViewHolder.previewImage.getTag())) {
                        loadThumbnail(itemViewHolder.previewImage, null, entity);
                    }
				} else if (TextUtils.isEmpty(page.getThumbnailPath())) {
					entity.getFirstPage().initThumbnailPath(new EntityBase.PropertyListener() {
						@Override
						public void onCompleted(String propName, String propValue) {
							if (entity.getId().equals(itemViewHolder.previewImage.getTag())) {
                                loadThumbnail(itemViewHolder.previewImage, page.getThumbnailPath(), entity);
                            }
						}

						@Override
						public void onProgress(String propName, long propValue1, long propValue2) {
						}

						@Override
						public void onError(String propName, int propValue, String propValueStr) {
							if (entity.getId().equals(itemViewHolder.previewImage.getTag())) {
                                loadThumbnail(itemViewHolder.previewImage, page.getThumbnailPath(), entity);
                            }
						}
					});
				} else if (entity.getId().equals(itemViewHolder.previewImage.getTag())) {
                    loadThumbnail(itemViewHolder.previewImage, page.getThumbnailPath(), entity);
                }
			}

			// The small type icon is loaded for every row, whatever happened with the preview.
			Glide.with(AppContext.getContext())
					.load(FileNameUtils.getTypeIcon(entity))
					.transform(new RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.dimen_2)))
					.into(itemViewHolder.typeIcon);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FileViewHolder) {
				FileViewHolder fileHolder = (FileViewHolder)holder;

				SearchItem searchItem = showBanner ? items.get(position - 1) : items.get(position);
				Binder2 binder = searchItem.getInnerBoard();
				BinderFile entity = (BinderFile)searchItem.getEntity();
                UserBase creator = entity.getCreator();
                UserBase mainUser = creator;
                // For a team-type creator inside a standard binder, the binder owner's name is
                // shown in place of the creator's.
                if (creator.isTeamType() && binder.isStandardType()) {
                    mainUser = binder.getOwner();
				}

				bindFileItem(fileHolder, entity);

				fileHolder.binderNameView.setText(getString(R.string.in_x, BinderUtil2.getDisplayName(binder)));
				fileHolder.fileNameView.setText(entity.getName());
				fileHolder.infoView.setText(DateTimeUtils.formatDefault(entity.getCreatedTime()) + " \u2022 " + UserNameUtil.getNameOrDefault(mainUser));
				// The divider is hidden only on the final adapter position. With 3 items, no
				// banner and no footer it is hidden at position 2, but with a footer position 2
				// keeps it.
				fileHolder.dividerView.setVisibility(position < (getItemCount() - 1) ? View.VISIBLE : View.GONE);
				fileHolder.itemView.setOnClickListener(v -> onItemClick(searchItem, v));
			} else if (holder instanceof BannerViewHolder) {
				BannerViewHolder pageHolder = (BannerViewHolder)holder;
				pageHolder.closeButton.setOnClickListener(this::onBannerCloseClick);
			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // View type 0 builds the banner holder, 2 the load-more footer, and anything else a
            // file row.
            if (viewType == 0) {
                return new BannerViewHolder(inflater.inflate(R.layout.layout_overview_files_banner, parent, false));
            }
            if (viewType == 2) {
                return new LoadMoreViewHolder(inflater.inflate(R.layout.mep_timeline_filter_load_more, parent, false));
            }
            return new FileViewHolder(inflater.inflate(R.layout.item_overview_file, parent, false));
        }

        private void onItemClick(SearchItem searchItem, View target) {
            OverviewFilesFragment.this.openFile(searchItem);
        }
	}
}
