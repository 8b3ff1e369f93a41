/*
 * Renders the signed-in user's profile screen as a fragment. It shows the avatar, name, a presence
 * dot or title, rows for contacts, updates and pending invites, a collapsible quick-links
 * carousel, a collapsible personal QR code, help and policy rows, logout and a powered-by logo. A
 * DashboardPresenter is built in onCreate and attached in onViewCreated once every view field is
 * bound, and it then pushes data back through the DashboardView callbacks (showBinder,
 * showQuickLinks, showQrCode and the rest), which fill or hide those views. The session group's
 * listener calls onGroupUpdated whenever group settings change, so the help, policy and
 * first-group visibility is recomputed from the same rules used at view creation. Loading is
 * deferred until the fragment is first reported visible through setUserVisibleHint.
 */
package com.belrazo.mepsdk.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseDialogFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.HorizontalPagingIndicator;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.dashboard.QuickLinkListFragment;
import com.belrazo.mepsdk.dashboard.QuickLinksAdapter;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceDotTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import app.board.SessionManager;
import app.config2.ConfigManager;
import app.callback.PresenceInteractor;
import core.AppContext;
import config.AppConfig;
import app.core.DashboardPresenter;
import app.core.DashboardView;
import app.deeplink.AppUiUtils;
import app.deeplink.PoweredByLogoHelper;
import app.deeplink.SessionUtils;
import app.inbox.PendingInvitesFragment;
import livechat.MEPClientDelegate;
import app.binder.model.Group2;
import app.util.SharedPrefsUtils;
import app.util.UserNameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as the presenter's view, as the quick-link adapter's click listener and as a listener on
 * the session group, so one instance receives data, clicks and settings changes.
 */
public class ProfileFragment3 extends BaseDialogFragment
    implements DashboardView, QuickLinksAdapter.OnQuickLinkClickListener, Group2.GroupListener {

  private static final String TAG = ProfileFragment3.class.getSimpleName();

  /**
   * Created in onCreate and cleaned up in onDestroy, but its view is attached only between
   * onViewCreated and onDestroyView, so it outlives any single view hierarchy.
   */
  private DashboardPresenter presenter;

  private MXCoverView coverView;
  private TextView nameText;
  private TextView titleText;
  private TextView brandNameText;
  private MXPresenceDotTextView presenceDotView;
  private MXProfileItemView contactsGroup;
  private View firstGroup;
  private MXProfileItemView updatesGroup;
  private MXProfileItemView pendingInvitesGroup;
  private View abstractGroup;
  /**
   * Built in onCreate rather than with the views, so the same adapter instance is set on each new
   * RecyclerView if the view is recreated.
   */
  private QuickLinksAdapter quickLinksAdapter;
  private View contactSupportView;
  private View quickLinkSpacer;
  private RecyclerView quickLinksRecycler;
  private HorizontalPagingIndicator pagingIndicator;
  private MXProfileItemView quickLinksItem;
  private View policiesGroup;
  private View policiesSingleView;
  private View policiesSingleDivider;
  private View quickLinkDivider;

  private View logoutButton;
  private ImageView poweredByImage;

  private View personalQrCodeGroup;
  private View personalQrCodeLayout;
  private MXProfileItemView personalQrCodeItem;
  private ImageView qrCodeImage;

  private View helpSupportItemView;
  private View helpCenterView;
  private View helpCardView;

  /**
   * Set once, on the first visible hint, so preloadData runs a single time per fragment instance
   * unless the view is recreated afterwards.
   */
  private boolean hasBeenVisible = false;
  /**
   * The quick-link and QR sections share quickLinkDivider; these flags let each section's hide
   * path keep the divider while the other still needs it.
   */
  boolean hasQuickLinks = false;
  boolean hasQrCode = false;

  /**
   * The contacts row shows only when both chat-manager checks pass; with no chat manager both
   * flags keep their default true, so the row stays visible.
   */
  private void updateContactsGroupVisibility() {
    boolean isOwed = true;
    boolean isReadOnly = true;

    if (SessionManager.getInstance().getChatManager() != null) {
      isOwed = SessionManager.getInstance().getChatManager().isCallEnabled();
      isReadOnly = SessionManager.getInstance().getChatManager().isCalendarEnabled();
    }

    contactsGroup.setVisibility(isOwed && isReadOnly ? View.VISIBLE : View.GONE);
  }

  /**
   * The three child rows are updated first because the container's visibility is read back from
   * theirs: it stays visible if at least one child is visible.
   */
  private void updateFirstGroupVisibility() {
    updateUpdatesVisibility();
    updatePendingInvitesVisibility();
    updateContactsGroupVisibility();
    firstGroup.setVisibility(
        contactsGroup.getVisibility() == View.VISIBLE
                || updatesGroup.getVisibility() == View.VISIBLE
                || pendingInvitesGroup.getVisibility() == View.VISIBLE
            ? View.VISIBLE
            : View.GONE);
  }

  /**
   * Shows the indicator only on phones; on tablets it is always gone, and with no adapter the
   * indicator is left as it was.
   */
  private void checkPagingIndicatorVisibility() {
    if (UiUtils.isTablet(getContext())) {
      Log.d(TAG, "checkPagingIndicatorVisibility: always hidden on tablet");
      pagingIndicator.setVisibility(View.GONE);
    } else {
      if (quickLinksAdapter != null) {
        int total = quickLinksAdapter.getItemsSize();
        Log.d(TAG, "checkPagingIndicatorVisibility: total={}", total);
        // For example 6 items give setPageInfo(3, 0), 4 items give (3, 0) via the second branch, 3
        // items give (2, 0), and 1 or 2 items hide the indicator.
        if (total > 4) {
          pagingIndicator.setPageInfo(3, 0);
          pagingIndicator.setVisibility(View.VISIBLE);
        } else if (total > 2) {
          pagingIndicator.setPageInfo(total - 1, 0);
          pagingIndicator.setVisibility(View.VISIBLE);
        } else {
          pagingIndicator.setVisibility(View.GONE);
        }
      }
    }
  }

  private void onContactsClick(View view) {
    Intent intent = ContactsActivity.createIntent(getContext());
    startActivity(intent);
  }

  private void onUpdatesClick(View view) {
    DimenUtil.startFragmentActivity(
        getContext(),
        BinderNavigator.getActivityClass(8),
        app.invites.PendingInvitesFragment.class.getName(),
        null,
        app.invites.PendingInvitesFragment.class.getSimpleName());
  }

  private void onPendingInvitesClick(View view) {
    DimenUtil.startFragmentActivity(
        getContext(),
        BinderNavigator.getActivityClass(8),
        PendingInvitesFragment.class.getName(),
        null,
        PendingInvitesFragment.class.getSimpleName());
  }

  private void onAbstractClick(View view) {
    UserBase me = presenter.getBinder();
    // A client's (external user's) own account is the client profile (scan, help, log out); an
    // internal user's is the internal profile in its account mode.
    Intent intent = me.isExternalUser()
        ? ProfileDetailsActivity.createExternalIntent(getHostActivity(), me)
        : ProfileDetailsActivity.createIntent(getHostActivity(), me, false);
    startActivity(intent);
  }

  /**
   * Expands or collapses the quick-link carousel, flipping the arrow to match; the paging check
   * runs only on expand, and collapsing hides the indicator outright.
   */
  private void onQuickLinksToggle(View view) {
    if (quickLinksRecycler.getVisibility() == View.GONE) {
      quickLinksRecycler.setVisibility(View.VISIBLE);
      quickLinkSpacer.setVisibility(View.VISIBLE);
      checkPagingIndicatorVisibility();
      quickLinksItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
    } else {
      quickLinksRecycler.setVisibility(View.GONE);
      quickLinkSpacer.setVisibility(View.GONE);
      pagingIndicator.setVisibility(View.GONE);
      quickLinksItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
    }
  }

  /**
   * Same expand and collapse pattern as the quick-link toggle, applied to the QR code panel.
   */
  private void onPersonalQrToggle(View view) {
    if (personalQrCodeLayout.getVisibility() == View.GONE) {
      personalQrCodeLayout.setVisibility(View.VISIBLE);
      personalQrCodeItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
    } else {
      personalQrCodeLayout.setVisibility(View.GONE);
      personalQrCodeItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
    }
  }

  /**
   * Asks the presenter to refresh, which drives the DashboardView callbacks, then recomputes
   * presence; a null presenter means the visible hint arrived before onCreate, and onViewCreated
   * retries later.
   */
  private void preloadData() {
    Log.d(TAG, "preloadData: ");
    if (presenter != null) {
      presenter.refresh();
      updatePresenceVisibility();
    } else {
      Log.d(TAG, "preloadData: presenter object is null!!");
    }
  }

  /**
   * The presence dot and the title text are mutually exclusive: the dot shows only when presence
   * is enabled in the app config and the current user is non-null and of basic type, otherwise the
   * title shows. It needs a non-null presenter.
   */
  private void updatePresenceVisibility() {
    UserBase user = presenter.getBinder();
    boolean presenceEnabled =
        AppConfig.isPresenceEnabled() && (user != null && user.isBasicType());
    if (presenceDotView != null) {
      presenceDotView.setVisibility(presenceEnabled ? View.VISIBLE : View.GONE);
    }
    if (titleText != null) {
      titleText.setVisibility(presenceEnabled ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Asks for confirmation before logging out, with the confirm button tinted red and the cancel
   * button in the theme's primary color.
   */
  private void showLogoutDialog() {
    ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getContext());
    builder
        .setMessage(R.string.Are_you_sure_you_want_to_log_out)
        .setPositiveButton(
            R.string.Log_Out,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
                ActionListener<Void> listener = delegate.getOnLogoutButtonListener();

                // A logout listener registered on the client delegate takes over the action and
                // receives the logout button as its source; without one, the presenter's
                // loadQuickLinks is called instead.
                if (listener != null) {
                  Log.i(TAG, "on logout button clicked: callback to 3rd party");
                  listener.onAction(logoutButton, null);
                } else {
                  presenter.loadQuickLinks();
                }
              }
            })
        .setNegativeButton(R.string.Cancel, null);
    // Buttons are tinted only after show(), because AlertDialog creates its buttons when it is
    // shown and getButton would not find them earlier.
    AlertDialog dialog = builder.show();
    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    positiveButton.setTextColor(AppContext.getColor(R.color.mxRed));
    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    negativeButton.setTextColor(
        MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0));
    // setForceDarkAllowed exists only from API 29, so on older devices the cancel color may be
    // altered by force-dark.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      negativeButton.setForceDarkAllowed(false);
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    quickLinksAdapter = new QuickLinksAdapter(getHostActivity(), 1, this);

    // The presenter is created with its listeners registered here, before any view exists, so data
    // callbacks can begin once a view is attached.
    presenter = new ProfileDashboardPresenter();
    presenter.registerListeners(null);
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.mep_fragment_profile, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with presenter creation in onCreate.
    presenter.cleanup();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Pairs with addListener and presenter.attach in onViewCreated, so group updates and presenter
    // callbacks stop reaching the destroyed views.
    SessionManager.getInstance().getSessionInfo().getGroup().removeListener(this);
    presenter.detachView();
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.d(TAG, "onStart()");
    // Re-evaluates presence each time the fragment starts, because the config or user type may
    // have changed while it was stopped.
    updatePresenceVisibility();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    TextView versionText = view.findViewById(R.id.tv_version);
    // Shows the text as "version (build)".
    versionText.setText(
        String.format(
            "%s (%s)",
            UiUtils.getAppVersion(requireContext(), "6.1.0"),
            UiUtils.getBuildNumber(requireContext())));
    versionText.setVisibility(View.VISIBLE);

    brandNameText = view.findViewById(R.id.tv_brand_name);
    // The brand row is filled from the group's display name only when the enable_brand_name flag
    // is on, and is hidden otherwise.
    if (ConfigManager.getInstance().isEnabled(R.bool.enable_brand_name)) {
      brandNameText.setText(
          SessionManager.getInstance().getSessionInfo().getGroup().getDisplayName());
      brandNameText.setVisibility(View.VISIBLE);
    } else {
      brandNameText.setVisibility(View.GONE);
    }

    coverView = view.findViewById(R.id.profile_avatar);
    nameText = view.findViewById(R.id.profile_name);
    titleText = view.findViewById(R.id.profile_title);
    presenceDotView = view.findViewById(R.id.dot_presence);

    contactsGroup = view.findViewById(R.id.profile_contacts_group);
    contactsGroup.setOnClickListener(this::onContactsClick);
    updatesGroup = view.findViewById(R.id.profile_updates_group);
    updatesGroup.setOnClickListener(this::onUpdatesClick);
    pendingInvitesGroup = view.findViewById(R.id.profile_pending_invites_group);
    pendingInvitesGroup.setOnClickListener(this::onPendingInvitesClick);
    firstGroup = view.findViewById(R.id.first_group);
    // Called only after all three child rows and the container are bound, since it reads and sets
    // each of them.
    updateFirstGroupVisibility();

    abstractGroup = view.findViewById(R.id.profile_abstract_group);
    abstractGroup.setOnClickListener(this::onAbstractClick);

    updatePresenceVisibility();

    quickLinkDivider = view.findViewById(R.id.quick_link_divider);
    quickLinksItem = view.findViewById(R.id.item_quick_links);
    quickLinksItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
    quickLinkSpacer = view.findViewById(R.id.quick_link_spacer);
    quickLinkSpacer.setVisibility(View.GONE);
    pagingIndicator = view.findViewById(R.id.paging_indicator);
    pagingIndicator.setVisibility(View.GONE);
    quickLinksRecycler = view.findViewById(R.id.rv_quick_links);
    // Horizontal layout makes the quick links a sideways carousel, which the paging indicator
    // tracks.
    quickLinksRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
    quickLinksRecycler.setAdapter(quickLinksAdapter);
    quickLinksRecycler.setVisibility(View.GONE);

    // Both the row and its divider start hidden and are shown only when showQuickLinks or
    // showFavoriteLinks receives a non-empty list.
    quickLinksItem.setVisibility(View.GONE);
    quickLinkDivider.setVisibility(View.GONE);
    quickLinksItem.setOnClickListener(this::onQuickLinksToggle);

    // Binds the indicator to the carousel so scrolling moves the current page.
    pagingIndicator.attachToRecyclerView(quickLinksRecycler);

    personalQrCodeGroup = view.findViewById(R.id.profile_personal_qrcode_group);
    personalQrCodeGroup.setVisibility(View.GONE);
    personalQrCodeLayout = view.findViewById(R.id.layout_personal_qr_code);
    personalQrCodeLayout.setVisibility(View.GONE);

    personalQrCodeItem = view.findViewById(R.id.item_personal_qrcode);
    personalQrCodeItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
    personalQrCodeItem.setOnClickListener(this::onPersonalQrToggle);

    qrCodeImage = view.findViewById(R.id.iv_qr_code);

    final Group2 group2 = SessionManager.getInstance().getSessionInfo().getGroup();
    // A null group is treated as help support being off.
    boolean showHelpSupport = group2 != null && group2.isShowHelpSupport();
    helpCardView = view.findViewById(R.id.card_view_help);
    helpSupportItemView = view.findViewById(R.id.item_help_support);
    helpSupportItemView.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
    helpCardView.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
    helpCenterView = view.findViewById(R.id.profile_help_center);
    helpCenterView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUiUtils.openHelpCenter(getContext());
      }
    });
    contactSupportView = view.findViewById(R.id.profile_contact_support);
    contactSupportView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SupportActivity.start(getHostActivity(), false);
      }
    });
    final boolean isHideTermPolicy =
        SessionManager.getInstance().getSessionInfo().getGroup().isHideTermsPolicy();
    View.OnClickListener termsClickListener = this::onPoliciesClick;
    policiesGroup = view.findViewById(R.id.profile_policies);
    policiesGroup.setVisibility(isHideTermPolicy ? View.GONE : View.VISIBLE);
    policiesGroup.setOnClickListener(termsClickListener);
    policiesSingleView = view.findViewById(R.id.profile_policies_single);
    policiesSingleView.setOnClickListener(termsClickListener);
    // The standalone policies row and its divider appear only when help support is hidden and
    // terms are not hidden; policiesGroup itself shows whenever terms are not hidden.
    policiesSingleView.setVisibility(
        (!showHelpSupport && !isHideTermPolicy) ? View.VISIBLE : View.GONE);
    policiesSingleDivider = view.findViewById(R.id.divider_policies_single);
    policiesSingleDivider.setVisibility(
        (!showHelpSupport && !isHideTermPolicy) ? View.VISIBLE : View.GONE);

    logoutButton = view.findViewById(R.id.profile_logout);
    logoutButton.setVisibility(View.VISIBLE);
    logoutButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showLogoutDialog();
          }
        });

    poweredByImage = view.findViewById(R.id.powered_by_belrazo);
    PoweredByLogoHelper.loadCachedPoweredByLogo(poweredByImage, AppContext.getApplicationContext());
    poweredByImage.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            PoweredByLogoHelper.openPoweredByLink(getHostActivity(), true);
          }
        });
    poweredByImage.setVisibility(AppConfig.getInstance().isBelrazoLogoHidden() ? View.GONE : View.VISIBLE);

    // Registered here, after every view used by onGroupUpdated is bound, and removed in
    // onDestroyView.
    SessionManager.getInstance().getSessionInfo().getGroup().addListener(this);

    // Attached last so presenter callbacks find every view field already assigned.
    presenter.attach(this);

    // Covers a visible hint that arrived before the view existed: the flag is already true, so
    // loading runs now that views and presenter are ready.
    if (hasBeenVisible) {
      preloadData();
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    Log.d(TAG, "setUserVisibleHint(), isVisibleToUser={}", isVisibleToUser);

    // Only the first visible hint triggers loading; later hints, and hints with false, only log.
    if (isVisibleToUser && !hasBeenVisible) {
      hasBeenVisible = true;
      preloadData();
    }
  }

  @Override
  public void showEmpty() {
    // An empty result resets the stored tag_sso_login preference to false.
    SharedPrefsUtils.put(getContext(), "tag_sso_login", false);
  }

  @Override
  public void onGroupSubscribed() {
    // Do Nothing...
  }

  @Override
  public void hideLoading() {
    // Hiding the loading state is mapped to showing the MEP window through the application
    // context.
    MepClientInternal.showMEPWindow(AppContext.getApplicationContext());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {}

  @Override
  public void onError(int errorCode, String message) {
    // no code here
  }

  @Override
  public void showBinder(CurrentUser binder) {
    CoverHelper.showUserCover(coverView, binder, false);
    nameText.setText(UserNameUtil.getNameOrDefault(binder));
    titleText.setText(SessionUtils.getDisplayLabel(binder));
  }

  @Override
  public void showPresence(
      @NonNull PresenceInteractor.PresenceData presenceData, @NonNull CurrentUser user) {
    // The user argument is not used; the presence data alone drives the dot.
    showPresence(presenceData);
  }

  @Override
  public void showCount(int count) {
    // The count is shown as plain text on the pending-invites row, so 0 is shown as "0" rather
    // than hidden.
    Log.d(TAG, "showPendingInvitesCount: count={}", count);
    if (pendingInvitesGroup != null) {
      pendingInvitesGroup.setInfoText(String.valueOf(count));
    }
  }

  @Override
  public void showQrCode(Bitmap qrCodeBitmap, boolean isPersonalBoardToken) {
    // The QR section is shown only for a personal board token with a bitmap; any other input hides
    // it.
    if (isPersonalBoardToken && qrCodeBitmap != null) {
      qrCodeImage.setImageBitmap(qrCodeBitmap);
      personalQrCodeGroup.setVisibility(View.VISIBLE);
      hasQrCode = true;
      quickLinkDivider.setVisibility(View.VISIBLE);
    } else {
      hasQrCode = false;
      // hasQrCode was just set to false, so this reduces to hasQuickLinks: the shared divider
      // stays visible when quick links still use it and is hidden otherwise.
      if(hasQuickLinks | hasQrCode) {
        // Do Nothing...
      } else {
        quickLinkDivider.setVisibility(View.GONE);
      }
      personalQrCodeGroup.setVisibility(View.GONE);
    }
  }

  @Override
  public void onQuickLinkClicked(QuickLinkData quickLinkData) {
    // MORE_ITEM is matched by reference, so only the adapter's own sentinel opens the full
    // quick-link list; any other item goes to the client's quick-link listener.
    if (quickLinkData == QuickLinksAdapter.MORE_ITEM) {
      Log.d(TAG, "onItemClick: click more");
      DimenUtil.startFragmentActivity(
          getContext(),
          BinderNavigator.getActivityClass(8),
          QuickLinkListFragment.class.getName(),
          null,
          "QuickLinkListFragment");
    } else {
      MepClientInternal.QuickLinkListener listener =
          MepClientInternal.getQuickLinkListener();
      // With no registered listener, clicking a regular quick link does nothing.
      if (listener != null) {
        listener.onQuickLinkClick(null, null, quickLinkData, null);
      }
    }
  }

  private void updatePendingInvitesVisibility() {
    // When direct invitation is enabled, both the pending-invites row and the updates row are
    // hidden.
    boolean isDirectInvitation =
        SessionManager.getInstance().getSessionInfo().getGroup().isDirectInvitationEnabled();
    pendingInvitesGroup.setVisibility(isDirectInvitation ? View.GONE : View.VISIBLE);
  }

  private void updateUpdatesVisibility() {
    boolean isDirectInvitation =
        SessionManager.getInstance().getSessionInfo().getGroup().isDirectInvitationEnabled();
    updatesGroup.setVisibility(isDirectInvitation ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onGroupUpdated() {
    updatePresenceVisibility();
    final Group2 group2 = SessionManager.getInstance().getSessionInfo().getGroup();
    boolean showHelpSupport = group2 != null && group2.isShowHelpSupport();
    boolean isHideTermPolicy =
        SessionManager.getInstance().getSessionInfo().getGroup().isHideTermsPolicy();

    if (helpSupportItemView != null) {
      helpSupportItemView.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
    }
    if (helpCardView != null) {
      helpCardView.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
    }
    if (policiesGroup != null) {
      policiesGroup.setVisibility(isHideTermPolicy ? View.GONE : View.VISIBLE);
    }
    if (policiesSingleView != null) {
      policiesSingleView.setVisibility(
          (!showHelpSupport && !isHideTermPolicy) ? View.VISIBLE : View.GONE);
    }
    if (policiesSingleDivider != null) {
      policiesSingleDivider.setVisibility(
          (!showHelpSupport && !isHideTermPolicy) ? View.VISIBLE : View.GONE);
    }

    updateFirstGroupVisibility();
  }

  @Override
  public void showQuickLinks(List<QuickLinkData> links) {
    // An empty list is ignored and leaves the current rows untouched. Otherwise the links are
    // appended with addItems, and the divider and row are forced visible.
    if (!links.isEmpty()) {
      if (quickLinkDivider != null && quickLinkDivider.getVisibility() == View.GONE) {
        quickLinkDivider.setVisibility(View.VISIBLE);
      }

      if (quickLinksItem != null && quickLinksItem.getVisibility() == View.GONE) {
        quickLinksItem.setVisibility(View.VISIBLE);
      }

      if (quickLinksAdapter != null) {
        quickLinksAdapter.addItems(links);
        quickLinksAdapter.notifyDataSetChanged();
      }
      checkPagingIndicatorVisibility();
    }
  }

  private void onPoliciesClick(View v) {
    AppUiUtils.openWebsite(getContext());
  }

  @Override
  public void showRecentLinks(List<QuickLinkData> quickLinks) {
    // Passes the recent links to the adapter's updateItems, then rechecks paging, since the item
    // count may have changed.
    quickLinksAdapter.updateItems(quickLinks);
    checkPagingIndicatorVisibility();
  }

  @Override
  public void showPresence(PresenceInteractor.PresenceData presenceData) {
    // Logs the presence data before the dot is updated with the whole data object.
    Log.d(TAG, "showPresenceInfo(), {}", presenceData.toString());

    String model =
        presenceData.title;
    int stateInt =
        presenceData.status;
    if (stateInt == 300 && TextUtils.isEmpty(model)) {
      model = AppContext.getString(R.string.Presence_Invisible);
    }
    presenceDotView.setStatus(presenceData);
  }

  @Override
  public void showBinders(List<BinderFeed> binderFeeds) {
    // Removes adapter items tied to the given feeds; if that leaves the adapter empty, the divider
    // and quick-link row are hidden.
    quickLinksAdapter.removeBinderItems(binderFeeds);

    if (quickLinksAdapter != null) {
      if (quickLinksAdapter.getItemCount() == 0) {
        if (quickLinkDivider != null) {
          quickLinkDivider.setVisibility(View.GONE);
        }

        if (quickLinksItem != null) {
          quickLinksItem.setVisibility(View.GONE);
        }
      }

      checkPagingIndicatorVisibility();
    }
  }

  @Override
  public void showFavoriteLinks(List<QuickLinkData> quickLinkDataList) {
    if (quickLinkDataList != null && !quickLinkDataList.isEmpty()) {
      hasQuickLinks = true;
      quickLinkDivider.setVisibility(View.VISIBLE);
      quickLinksItem.setVisibility(View.VISIBLE);
      if (quickLinksAdapter != null) {
        quickLinksAdapter.setItems(quickLinkDataList);
        quickLinksAdapter.notifyDataSetChanged();
      }
    } else {
      hasQuickLinks = false;
      if(hasQuickLinks | hasQrCode) {
        // Do Nothing...
      } else {
        quickLinkDivider.setVisibility(View.GONE);
      }
      quickLinksItem.setVisibility(View.GONE);
      if (quickLinksAdapter != null) {
        if (quickLinkDataList == null) {
          quickLinkDataList = new ArrayList<>();
        }
        quickLinksAdapter.setItems(quickLinkDataList);
        quickLinksAdapter.notifyDataSetChanged();
      }
    }

    // Paging is rechecked only while the carousel is expanded, because expanding it in
    // onQuickLinksToggle runs the same check.
    if (quickLinksRecycler.getVisibility() == View.VISIBLE) {
      checkPagingIndicatorVisibility();
    }
  }

  @Override
  public void showMembers(Collection<UserBinder> members) {
    // Removes quick links belonging to each given member's binder and refreshes once after the
    // loop; a null collection skips removal but still re-evaluates the empty state and paging.
    if (members != null) {
      for (UserBinder member : members) {
        quickLinksAdapter.removeItemsOfBinder(member);
      }
      quickLinksAdapter.notifyDataSetChanged();
    }
    if (quickLinksAdapter != null && quickLinksAdapter.getItemCount() == 0) {
      if (quickLinkDivider != null) {
        quickLinkDivider.setVisibility(View.GONE);
      }

      if (quickLinksItem != null) {
        quickLinksItem.setVisibility(View.GONE);
      }
    }

    checkPagingIndicatorVisibility();
  }

  @Override
  public void showBadge(int count) {
    // The count is shown as plain text on the updates row.
    Log.d(TAG, "showUpdatesCount: count={}", count);
    if (updatesGroup != null) {
      updatesGroup.setInfoText(String.valueOf(count));
    }
  }
}
