/*
 * Floating meeting window that the app places on screen as a system overlay through WindowManager,
 * showing a shared page, the active speaker's avatar or a line of text, plus a chat badge, an
 * audio icon and a recording marker. The constructor creates a presenter, and inflation then finds
 * the child views, builds the window layout params and attaches the presenter, which drives the
 * view through the MeetBriefView methods. setVisibility(VISIBLE) adds the window and hiding
 * removes it, with the attached flag guarding every layout update. Drags on the mask view move the
 * window, and on release it snaps to one of eight screen anchors held in the static orientation
 * field, which is shared by every instance. Most SignToolCallbacks methods do nothing, since this
 * view only serves as page control for pages it creates.
 */
package com.belrazo.binder.ui.meet.floating;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.PageFactoryProvider;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.Indicator;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.ShareView;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.binder.model.RosterParticipant;

import app.config2.ConfigManager;

import core.AppContext;
import core.IntentActions;

import app.editor.ElementType2;
import app.annotation.TextTagData;

import app.meet.view.FloatingMeetManager;
import app.meet.view.MeetBriefPresenter;
import app.meet.view.MeetBriefView;
import app.meet.view.MeetSessionPresenter;

import app.sign.SignToolCallbacks;
import app.sign.StringCallback;

import app.svg.SvgElement;

import app.util.AvatarImageLoader;
import app.util.BinderUtil2;
import app.util.LongPair;
import app.util.UserAvatarUtil;

import java.util.Date;

public class MeetFloatViewImpl extends FrameLayout
        implements MeetBriefView, View.OnClickListener, SignToolCallbacks {

    private static final String TAG = MeetFloatViewImpl.class.getSimpleName();

    /**
     * True while this view is added to the window manager; set in setVisibility and
     * onAttachedToWindow, cleared in setVisibility and onDetachedFromWindow, and checked before
     * every updateViewLayout.
     */
    private boolean attached = false;
    /**
     * Requested wide mode; kept even while detached so the extra 37 dp of width can be applied
     * once the window is attached.
     */
    private boolean widened = false;
    /**
     * Set when recording starts and sent in the single close broadcast from resetSelfView, which
     * then clears it.
     */
    private boolean recording = false;

    // 0 NE, 1 NW, 2 WW, 3 SW, 4 SE, 5 EE, 6 SS, 7 NN
    private static int orientation = 0;

    /**
     * Raw screen point where the current gesture began; zero means not yet set, and both values
     * return to zero when the gesture ends.
     */
    private int downX = 0;
    private int downY = 0;

    /**
     * Distance from the touch point to the window's top-left corner, recorded on DOWN so that MOVE
     * keeps the grabbed spot under the finger.
     */
    int offsetX = 0;
    int offsetY = 0;

    private WindowManager windowManager;
    /**
     * Window params for this view; gravity, x and y change during a drag and are reset to an
     * anchor gravity with zero offsets when it ends.
     */
    private WindowManager.LayoutParams floatLayoutParams;
    /**
     * Full-screen overlay params that take no focus and no touches; built in onFinishInflate.
     */
    private WindowManager.LayoutParams maskLayoutParams;
    /**
     * Square params of the base size with 2 px margins, used when a page view is added to the
     * container.
     */
    private FrameLayout.LayoutParams pageLayoutParams;

    private TextView topicView;
    private ImageView avatarView;
    private FrameLayout pageContainer;

    /**
     * Current page content in the container; replaced by showShareSource and set to null by
     * removePageView.
     */
    private ViewGroup pageView;
    private View recIndicationView;

    private Animation recAnimation;
    private Indicator chatIndicator;
    private ImageView audioStateView;

    /**
     * Organization id passed in through setOrgId and put in the meeting-close broadcast.
     */
    private String orgId;

    private MeetSessionPresenter presenter;

    /**
     * Only the presenter is made here; child views do not exist until inflation finishes, so they
     * are looked up in onFinishInflate.
     */
    public MeetFloatViewImpl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initPresenter();
    }

    /**
     * Looks up the session controller registered under the current session key and the name
     * "MeetSessionController"; if there is no controller or no config it returns true, so the chat
     * indicator stays visible.
     */
    private boolean isChatEnabledInSession() {
        MeetSessionControllerImpl controller =
                (MeetSessionControllerImpl)
                        ActionListenerManager.getInstance()
                                .getObject(
                                        LiveMeetManager.getInstance().getSessionKey(),
                                        "MeetSessionController");
        if (controller != null && controller.getMeetSessionConfig() != null) {
            return controller.getMeetSessionConfig().isChatEnabled();
        }
        return true;
    }

    /**
     * The presenter starts with null data; it is attached to this view at the end of
     * onFinishInflate.
     */
    private void initPresenter() {
        presenter = new MeetBriefPresenter();
        presenter.setData(null);
    }

    /**
     * Called from onFinishInflate, after the children exist; wires the bubble click and the mask's
     * touch and click handling.
     */
    private void initViews() {
        topicView = findViewById(R.id.tv_meet_topic);
        pageContainer = findViewById(R.id.fl_page_container);

        View bubbleView = findViewById(R.id.fl_meet_bubble);
        bubbleView.setOnClickListener(this);

        chatIndicator = findViewById(R.id.iv_chat_state);
        chatIndicator.setIndicatorIcon(R.drawable.liveshare_float_chat_indicator);

        audioStateView = findViewById(R.id.iv_audio_state);
        if (!isChatEnabledInSession()) chatIndicator.setVisibility(GONE);

        recAnimation = AnimationUtils.loadAnimation(AppContext.getAppContext(), R.anim.rec_indication_anim);
        recIndicationView = super.findViewById(R.id.iv_rec_indication);

        View maskView = findViewById(R.id.layout_mask);
        // Raw screen coordinates are used because the window itself moves during a drag, so
        // view-local coordinates would shift with it. When the listener returns false (DOWN, or UP
        // of a tap) the mask's own touch handling also runs and can deliver onClick; returning
        // true on MOVE and on UP after a drag keeps that drag from counting as a click.
        maskView.setOnTouchListener(
                new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        int action = e.getAction();
                        return handleTouch(action, e.getRawX(), e.getRawY());
                    }
                });
        maskView.setOnClickListener(this);
    }

    /**
     * Computes the window's top-left screen point for the current anchor, matching where
     * gravityForOrientation places it with zero x and y. Example: screen 1080x1920, view 360x360,
     * orientation 4 gives (720, 1560); NW and any unknown value give (0, 0).
     */
    private Point calcAnchorPoint() {
        int w = getWidth();
        int h = getHeight();

        LongPair screenSize = DimenUtil.getScreenSize(getContext());
        Point pt = new Point(0, 0);
        switch (orientation) {
            case 0: // NE: right+top
                pt.x = (int) screenSize.first - w;
                break;
            case 4: // SE: right+bottom
                pt.x = (int) screenSize.first - w;
                pt.y = (int) screenSize.second - h;
                break;
            case 3: // SW: left+bottom
                pt.y = (int) screenSize.second - h;
                break;
            case 7: // NN: top center
                pt.x = (int) screenSize.first / 2 - w / 2;
                break;
            case 6: // SS: bottom center
                pt.x = (int) screenSize.first / 2 - w / 2;
                pt.y = (int) screenSize.second - h;
                break;
            case 2: // WW: left center
                pt.y = (int) screenSize.second / 2 - h / 2;
                break;
            case 5: // EE: right center
                pt.y = (int) screenSize.second / 2 - h / 2;
                pt.x = (int) screenSize.first - w;
                break;
            default: // NW: do nothing
                break;
        }
        return pt;
    }

    /**
     * Picks the snap anchor from the window's top-left point; the local variable hides the static
     * field, and handleTouch stores the result. Landscape splits top and bottom halves by y, then
     * left, center or right by x, with the center band being the screen middle plus or minus three
     * quarters of the view width; portrait splits halves by x, then top, middle or bottom by y the
     * same way. Example portrait 1080x1920, h 360: band is 690 to 1230, so x 700, y 100 gives 0
     * (NE).
     */
    private int calcOrientation(int x, int y) {
        int orientation = 1;

        LongPair screenSize = DimenUtil.getScreenSize(getContext());
        boolean landscape = screenSize.first > screenSize.second;
        long w = getWidth(), h = getHeight();

        if (landscape) {
            if (y >= screenSize.second / 2) {
                if (x < screenSize.first / 2 - w / 2 - w / 4) {
                    orientation = 3;
                } else if (x > screenSize.first / 2 + w / 2 + w / 4) {
                    orientation = 4;
                } else {
                    orientation = 6;
                }
            } else {
                if (x < screenSize.first / 2 - w / 2 - w / 4) {
                    orientation = 1;
                } else if (x > screenSize.first / 2 + w / 2 + w / 4) {
                    orientation = 0;
                } else {
                    orientation = 7;
                }
            }
        } else {
            if (x >= screenSize.first / 2) {
                if (y < screenSize.second / 2 - h / 2 - h / 4) {
                    orientation = 0;
                } else if (y > screenSize.second / 2 + h / 2 + h / 4) {
                    orientation = 4;
                } else {
                    orientation = 5;
                }
            } else {
                if (y < screenSize.second / 2 - h / 2 - h / 4) {
                    orientation = 1;
                } else if (y > screenSize.second / 2 + h / 2 + h / 4) {
                    orientation = 3;
                } else {
                    orientation = 2;
                }
            }
        }
        return orientation;
    }

    /**
     * Base side length is a third of the screen width, or a quarter on tablets, and the height is
     * used instead when the screen is wider than tall, so the shorter side always decides.
     * Example: phone 1080x1920 gives 360; landscape 1920x1080 also gives 360.
     */
    private int calcViewWidth() {
        LongPair screenSize = DimenUtil.getScreenSize(getContext());
        Log.d(TAG, "calcMyViewWidthByScreenSize screenSize=" + screenSize);

        int divisor = UiUtils.isTablet(getContext()) ? 4 : 3;
        int size = (int) screenSize.first / divisor;
        if (screenSize.first > screenSize.second)
            size = (int) screenSize.second / divisor;
        return size;
    }

    /**
     * Uses the anchor point rather than floatLayoutParams.x and y, because after a snap x and y
     * are zero and gravity alone positions the window.
     */
    private void recordTouchOffset(int x, int y) {
        Point anchorPt = calcAnchorPoint();
        offsetX = x - anchorPt.x;
        offsetY = y - anchorPt.y;
    }

    /**
     * When the page type is 80 and a meeting with screen sharing is running, the share client's
     * view is returned directly, without being stored in pageView or tagged; otherwise, including
     * type 80 with no share active, the factory page is used, given this view as page control and
     * tagged with the entity. Returns null if the share client or the factory page is missing.
     */
    private ViewGroup createPageView(Context context, PageEntity pe) {
        int type = pe.getPageType();
        if (type == 80) { // screen share page
            if (LiveMeetManager.getInstance().isMeetInProgress()
                    && LiveMeetManager.getInstance().isScreenSharingStarted()) {
                ShareView shareClient =
                        LiveMeetManager.getInstance().getScreenShareClient();
                return shareClient != null ? shareClient.getShareView(getContext()) : null;
            }
        }
        BasePageView page = PageFactoryProvider.getFactory().createPage(getContext(), type);
        pageView = page;
        if (page != null) {
            page.setPageControl(this);
            pageView.setTag(pe);
        }
        return pageView;
    }

    private boolean handleTouch(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                recordTouchOffset((int) x, (int) y);
                Log.d(TAG, "myLps=" + getLayoutParams());
                // Switching to a top-left gravity makes x and y absolute screen coordinates,
                // matching the offset measured from the anchor point.
                floatLayoutParams.gravity =
                        Gravity.LEFT | Gravity.TOP; // set one known gravity
                // downX and downY are kept only while zero, so the first DOWN of a gesture fixes
                // the start point. They are cleared when the gesture ends.
                if (downX == 0) {
                    downX = (int) x;
                }
                if (downY == 0) {
                    downY = (int) y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // New top-left is the raw finger point minus the grab offset; the window is only
                // moved while it is added and visible.
                floatLayoutParams.x = (int) x - offsetX;
                floatLayoutParams.y = (int) y - offsetY;
                // don't update if detached or invisible
                if (attached && getVisibility() == View.VISIBLE)
                    windowManager.updateViewLayout(
                            this,
                            floatLayoutParams);
                return true;
            case MotionEvent.ACTION_UP:
                // distinguish click and move
                int touchSlop =
                        ViewConfiguration.get(getContext())
                                .getScaledTouchSlop(); // 用获得的滑动距离阈值来判断是否发生了移动
                // Movement under the touch slop on both axes counts as a tap: the anchor gravity
                // is restored with x and y untouched, and false is returned so the click that
                // opens full screen still fires.
                if (Math.abs((int) x - downX) < touchSlop && Math.abs((int) y - downY) < touchSlop) {
                    floatLayoutParams.gravity = gravityForOrientation(orientation);
                    downY = 0;
                    downX = 0;
                    return false;
                }
                // A real drag snaps to the anchor nearest the final top-left point; x and y are
                // zeroed so the gravity alone puts the window at that edge or corner.
                orientation = calcOrientation(floatLayoutParams.x, floatLayoutParams.y);
                floatLayoutParams.gravity = gravityForOrientation(orientation);
                floatLayoutParams.y = 0;
                floatLayoutParams.x = 0;
                if (attached && getVisibility() == View.VISIBLE) {
                    windowManager.updateViewLayout(this, floatLayoutParams);
                }
                downY = 0;
                downX = 0;
                return true;
            default:
                return false;
        }
        return false;
    }

    /**
     * Safe to call when no avatar is shown; also runs before inflation, when the container is
     * still null.
     */
    public void removeAvatarView() {
        if (pageContainer != null) {
            pageContainer.removeView(avatarView);
        }
        avatarView = null;
    }

    /**
     * Icon priority: no speaker gives off; a VoIP member gives muted or on; a telephony member
     * gives muted or phone; anyone in neither gives off. VoIP is checked before telephony, so a
     * member in both shows the VoIP state.
     */
    @Override
    public void showActiveSpeaker(RosterParticipant speaker) {
        if (speaker == null) {
            audioStateView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
        } else if (speaker.isInVoipChannel()) {
            if (speaker.isVoipMuted())
                audioStateView.setImageResource(R.drawable.liveshare_float_audio_muted_indicator);
            else audioStateView.setImageResource(R.drawable.liveshare_float_audio_on_indicator);
        } else if (speaker.isInTelephonySession()) {
            if (speaker.isTelephonyMuted())
                audioStateView.setImageResource(R.drawable.liveshare_float_audio_muted_indicator);
            else audioStateView.setImageResource(R.drawable.liveshare_float_phone_on_indicator);
        } else {
            audioStateView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
        }
    }

    /**
     * Detaches the current page from the container and drops the reference, so later removals are
     * no-ops.
     */
    public void removePageView() {
        if (pageContainer != null) {
            pageContainer.removeView(pageView);
        }
        pageView = null;
    }

    /**
     * Ignored for a null entity or before inflation; hides the text and avatar, then clears the
     * container so only the new page stays in it. A null page leaves the container empty.
     */
    @Override
    public void showShareSource(PageEntity pe) {
        Log.d(TAG, "showSharingPage()");
        if (pe == null || pageContainer == null) {
            return;
        }
        topicView.setVisibility(GONE);
        removeAvatarView();

        pageView = null;
        pageView = createPageView(getContext(), pe);
        pageContainer.removeAllViews();
        if (pageView != null) {
            pageContainer.addView(pageView, pageLayoutParams);
        }
    }

    /**
     * Adds or removes 37 dp once: comparing against the base size stops it from stacking. Example:
     * base 360, widening at width 360 adds the 37 dp; a second call sees width above 360 and
     * changes nothing. While detached only the flag is stored.
     */
    public void updateWidth(boolean widened) {
        this.widened = widened;

        if (!attached) return;

        int size = calcViewWidth();
        if (this.widened) {
            if (floatLayoutParams.width <= size) {
                floatLayoutParams.width += DimenUtil.dp2px(getContext(), 37.0F);
            }
        } else {
            if (floatLayoutParams.width > size) {
                floatLayoutParams.width -= DimenUtil.dp2px(getContext(), 37.0F);
            }
        }
        windowManager.updateViewLayout(this, floatLayoutParams);
    }

    /**
     * override - indicate topic
     */
    @Override
    public void setTitle(String topic) {
        // Text mode replaces any page or avatar; an empty topic leaves the text view unchanged and
        // its visibility as it was, and a topic is run through phone-number formatting before
        // display.
        removePageView();
        removeAvatarView();

        if (topicView != null && !TextUtils.isEmpty(topic)) {
            topic = BinderUtil2.formatPhoneNumber(topic);
            topicView.setText(topic);
            topicView.setVisibility(VISIBLE);
        }
    }

    /**
     * The presenter is detached and cleaned up in onDetachedFromWindow; this attaches it to this
     * view again.
     */
    public void attachPresenter() {
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // The flag is set first so the updateWidth call below can reach the window manager and
        // apply any stored wide mode.
        attached = true;

        if (getVisibility() == VISIBLE) updateWidth(widened);

        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        // Only a click on the mask switches to full screen; clicks from the bubble reach this
        // method but do nothing.
        if (v.getId() == R.id.layout_mask) {
            FloatingMeetManager.getInstance().switchToFullScreen();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow()");
        // Cleared before the presenter is released so no later call tries to update the window
        // layout.
        attached = false;

        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        // Order matters: children are found first, then the window manager is fetched, then the
        // layout params are built.
        super.onFinishInflate();

        initViews();

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        // Calls the parent directly, skipping the overridden setVisibility, so nothing tries to
        // add or remove a window during inflation.
        super.setVisibility(GONE);
        floatLayoutParams = new WindowManager.LayoutParams(-1, 4);
        // Above API 25 the window uses TYPE_APPLICATION_OVERLAY, older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            floatLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else floatLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        floatLayoutParams.format = PixelFormat.RGBA_8888;
        // not focusable, not touch modal
        floatLayoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // When the config disables screenshots, FLAG_SECURE keeps the window's content out of
        // screenshots and screen recordings.
        if (!ConfigManager.getInstance().isEnabled(R.bool.enable_screenshot)) {
            floatLayoutParams.flags |=
                    WindowManager.LayoutParams.FLAG_SECURE; // make raw image of this view hidden
        }

        // The window is a square of the base size, or 37 dp wider in wide mode, and starts at the
        // stored anchor with no offset.
        int size = calcViewWidth();
        floatLayoutParams.width = size;
        if (widened) floatLayoutParams.width = DimenUtil.dp2px(getContext(), 37.0F) + size;
        floatLayoutParams.height = size;
        floatLayoutParams.x = 0;
        floatLayoutParams.y = 0;
        floatLayoutParams.gravity = gravityForOrientation(orientation);

        pageLayoutParams = new FrameLayout.LayoutParams(size, size);
        pageLayoutParams.setMargins(2, 2, 2, 2);

        // layout params for the mask window
        maskLayoutParams = new WindowManager.LayoutParams(-1, 4);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            maskLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else maskLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        maskLayoutParams.format = PixelFormat.RGBA_8888;
        maskLayoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        maskLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        maskLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // just to set start size
        updateWidth(false);

        // The presenter is attached only after the views and params exist, since its callbacks use
        // them.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged height={}", getHeight());
        getVisibility();
    }

    @Override
    public void setVisibility(int visibility) {
        // VISIBLE adds the window once. Any other value removes it only when the view is currently
        // visible and attached, then turns sharing off; this is done before the parent call, so
        // getVisibility still reports the old state.
        if (visibility == VISIBLE) {
            if (!attached) {
                windowManager.addView(this, floatLayoutParams);
                attached = true;
            }
        } else {
            if (pageView != null
                    && (pageView instanceof BasePageView)) {
            }
            if (getVisibility() == VISIBLE) {

                if (attached) {
                    windowManager.removeView(this);
                    attached = false;
                }
                setShareEnabled(false);
            }
        }

        super.setVisibility(visibility);
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showSpeakerView(RosterParticipant participant) {
        // A null participant is logged and ignored, leaving the current content shown.
        if (participant == null) {
            Log.w(TAG, "showPeerAvatar(), <peer> cannot be null");
            return;
        }

        // Any page, old avatar and text are cleared so the avatar is the only content, filling the
        // container inside 2 px margins.
        removePageView();
        removeAvatarView();
        topicView.setVisibility(GONE);
        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String path = UserAvatarUtil.getAvatarPath(participant);
        AvatarImageLoader.loadAlternateDefaultAvatar(avatarView, path);
        if (pageContainer != null) {
            FrameLayout.LayoutParams avatarLayoutParams =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            avatarLayoutParams.setMargins(2, 2, 2, 2);
            pageContainer.addView(avatarView, avatarLayoutParams);
        }
    }

    @Override
    public void setChatBadge(int number) {
        // Does nothing before inflation, when the indicator is still null.
        if (chatIndicator != null) {
            chatIndicator.setNumber(number);
        }
    }

    @Override
    public void setRecordingState(MeetingSdk.SessionState state) {
        Log.i(TAG, "setRecordingState(), state={}", state);

        // The marker is hidden on every call and shown only for Started; the recording flag is set
        // here and cleared only by resetSelfView.
        if (recIndicationView != null) {
            recIndicationView.setVisibility(GONE);
            if (state == MeetingSdk.SessionState.Started) {
                recording = true;
                recIndicationView.setVisibility(VISIBLE);
            } else if (state == MeetingSdk.SessionState.Paused) {
                recIndicationView.setVisibility(GONE);
            }
        }
    }

    @Override
    public void resetSelfView() {
        // The floating views are removed before the close broadcast, which carries the recording
        // flag and org id to local receivers.
        if (FloatingMeetManager.getInstance().isShown()) FloatingMeetManager.getInstance().removeViews();
        Intent meetCloseIntent = new Intent(IntentActions.ACTION_MEET_CLOSE);
        meetCloseIntent.putExtra("key_is_recording", recording);
        // only one broadcast, clear the flag
        recording = false;
        meetCloseIntent.putExtra("key_org_id", orgId);
        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(meetCloseIntent);
    }

    private int gravityForOrientation(int orientation) {
        // Mirrors calcAnchorPoint case for case; NW and any unknown value keep the top-left
        // gravity.
        int gravity = Gravity.LEFT | Gravity.TOP;
        switch (orientation) {
            case 0: // NE: right+top
                gravity = Gravity.RIGHT | Gravity.TOP;
                break;
            case 4: // SE: right+bottom
                gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case 3: // SW: left+bottom
                gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case 7: // NN: top center
                gravity = Gravity.CENTER | Gravity.TOP;
                break;
            case 6: // SS: bottom center
                gravity = Gravity.CENTER | Gravity.BOTTOM;
                break;
            case 2: // WW: left center
                gravity = Gravity.CENTER | Gravity.LEFT;
                break;
            case 5: // EE: right center
                gravity = Gravity.CENTER | Gravity.RIGHT;
                break;
            default: // NW
                break;
        }
        return gravity;
    }

    /**
     * The sign tool callbacks from here on do nothing or return fixed values (false, 0 or null),
     * apart from showToast and setOrgId.
     */
    @Override
    public boolean isSignatureEmpty() {
        return false;
    }

    @Override
    public void clearSignature() {

    }

    @Override
    public void deleteSelected() {

    }

    @Override
    public void updateSignArea(boolean b, RectF r) {

    }

    @Override
    public void onSave() {

    }

    @Override
    public void setSignBarPosition(float x, float y) {

    }

    @Override
    public void setSignBarEnabled(boolean b) {

    }

    @Override
    public void showUploadProgress(String binderId, long done, long total) {

    }

    @Override
    public void refreshView() {

    }

    @Override
    public String getSignaturePath() {
        return null;
    }

    @Override
    public int getBrandingColor() {
        return 0;
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public void addTextAnnotation(String txt, String orientation, String alignment, long fontSize, String fontFamily, String justification) {

    }

    @Override
    public void setAnnotationStyle(BinderElement be) {

    }

    @Override
    public void addTextBox(String txt, float x, float y, Integer orientation, float alignment, Integer fontSize, float fontFamily, Typeface justification) {

    }

    @Override
    public void onImageToolSelected() {

    }

    @Override
    public void setShapeDrawTool(ElementType2 tool) {

    }

    @Override
    public void dismissSignPad() {

    }

    @Override
    public void setUndoEnabled(boolean b) {

    }

    @Override
    public void setRedoEnabled(boolean b) {

    }

    @Override
    public float getToolBarHeight() {
        return 0;
    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public void hideSignBar() {

    }

    @Override
    public void onStrokeAdded(SvgElement strokeAttr) {

    }

    @Override
    public void addSignature(BinderFile bf) {

    }

    @Override
    public void onFontChanged(StringCallback cb, String fontFamily) {

    }

    @Override
    public void addShape(RectF r, ElementType2 shape, boolean hasFill, int index) {

    }

    @Override
    public void resetTool() {

    }

    /**
     * Called from setVisibility when the window is hidden; it has no effect in this view.
     */
    @Override
    public void setShareEnabled(boolean b) {

    }

    @Override
    public void showToast(int resId) {
        // Like setTitle, shows a string resource in the text view in place of any page or avatar.
        removePageView();
        removeAvatarView();

        if (topicView != null) {
            topicView.setText(resId);
            topicView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setPageListener(CommentPosition cp) {

    }

    @Override
    public void showBubbleTag(BubbleTagData btd) {

    }

    @Override
    public void removeBubbleTag(BubbleTagData btd) {

    }

    @Override
    public void showMessage(String msg) {

    }

    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the shared anchor index, the same for every instance.
     */
    public int getOrientation() {
        return orientation;
    }

    @Override
    public void setFontSize(Integer size, float value) {

    }

    @Override
    public void startShapeDraw(TextTagData td, float x, float y) {
    }

    @Override
    public void onSignatureCleared() {
    }

    @Override
    public boolean isFileSupported(String mimeType) {
        // Reports every MIME type as unsupported.
        return false;
    }

    @Override
    public String formatDate(Date date) {
        // Returns null for any date.
        return null;
    }

    @Override
    public void finishEditing() {

    }
}
