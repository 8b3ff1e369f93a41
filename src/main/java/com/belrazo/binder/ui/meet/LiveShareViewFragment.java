/*
 * Shows shared meeting content with an annotation action panel and a presenting-video frame. Panel
 * events go to the file-share annotator when there is one, and otherwise to the screen-share
 * session. refreshAnnotationToolbar runs from onViewCreated and can be called again by the host.
 * It picks the tool set and the buttons to show from the meeting role, the session config and the
 * current page. The flags annotationActive, panelVisible and landscape together set the video
 * frame margins and decide whether a tap toggles the panel. The host plugs in a PageHost, a
 * VisibilityProvider and a tap listener through setters; PageHost supplies the current page and
 * hears when annotation starts and stops.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.meet.video.main.VideoMainView;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.DocumentViewer;
import com.belrazo.meetsdk.DalraRix;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.screenshare.ScreenShareController;
import com.belrazo.meetsdk.screenshare.ScreenShareSession;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import annotation.AnnotationTool;
import annotation.AnnotationToolsFragment;
import core.AppContext;
import app.callback.Callback;
import app.config2.ConfigManager;
import config.AppConfig;
import app.editor.ElementType2;
import galdaza.MeetFeatureConfig;
import meeting.VideoWindowMode;
import app.util.PageHelper;
import app.meet2.MeetChatView;
import app.meet2.ToolbarPresenter;
import app.meet2.ToolbarPresenter.Tool;
import app.board.SessionManager;
import util.StringUtils;
import undo.UndoRedoManager;
import app.binder.model.BoardUser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for the live-share view. All behaviour shown here depends on the PageHost and
 * VisibilityProvider being set before the matching events fire; each is null-checked, so a missing
 * one just skips its part.
 */
public abstract class LiveShareViewFragment extends BaseFragment {

    private static final String TAG = LiveShareViewFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance in the process. It is filled lazily on the first
     * onViewCreated from the annotation_rect bitmap width and then reused.
     */
    private static int annotationRectWidth = 0;

    /**
     * When true, each onStart calls updateVideoFrame. It is never cleared here, so the host must
     * reset it through setVideoAttachPending.
     */
    private boolean videoAttachPending = false;

    private PageHost pageHost;

    private VisibilityProvider visibilityProvider;
    private LiveMeetFragmentContainer.OnSingleTapListener singleTapListener;

    private LiveMeetFragmentContainer fragmentContainer;

    private ProgressBar loadingBar;

    private MXVideoFrame videoFrame;

    /**
     * Last value reported by the panel's onVisibilityChanged. It picks the wide or default margins
     * while annotating or when video is attached.
     */
    private boolean panelVisible;
    /**
     * True between onAnnotationStarted and onDismissRequested (or a refreshAnnotationToolbar call).
     * While it is true, taps do not toggle the panel and bottom margin requests are ignored.
     */
    private boolean annotationActive;

    /**
     * Set by the root layout listener to width > height, so a square view counts as portrait.
     */
    private boolean landscape = false;
    /**
     * Pixel size of page_detail_button_margin. It is the unit for every video-frame margin formula
     * below.
     */
    private int buttonMargin;

    public void setRedoEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setRedoEnabled(enabled);
        }
    }

    public void setUndoEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setUndoEnabled(enabled);
        }
    }

    /**
     * Opens the web note editor for a page. Pages with a null original resource name, or one
     * ending in .eml or .html, are skipped silently. The chain is initVectorPath, then
     * readVectorContent on the returned path, then openNoteEditor; on error it only logs.
     */
    private void downloadVectorThenEdit(final PageEntity page) {
        if (page != null) {
            String filePath = page.getOriginalResourceName();
            if (filePath != null && !filePath.endsWith(".eml") && !filePath.endsWith(".html")) {
                page.initVectorPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onProgress(String name, long completed, long total) {

                    }

                    @Override
                    public void onSuccess(String name, String result) {
                        Log.i(TAG, "downloadVectorPath(), result={}", result);
                        String vectorContent = readVectorContent(result);
                        openNoteEditor(page, vectorContent);
                    }

                    @Override
                    public void onError(String name, int errorCode, String errorMessage) {
                        Log.e(TAG, "downloadVectorPath(), errorCode={}, errorMessage={}",
                                errorCode, errorMessage);
                    }
                });
            }
        }
    }

    /**
     * One listener shared by all panel events. It is attached in setupDefaultAnnotationTools
     * during inflation, and setupDsAnnotationTools does not replace it, so it stays in effect for
     * both tool sets.
     */
    private LiveSharingActionPanel.ActionEventListener actionListener =
            new LiveSharingActionPanel.ActionEventListener() {

                @Override
                public void onToolClick(View view) {
                    Log.d(TAG, "onColorSelectButtonClicked");
                }

                @Override
                public void onMenuClick(View view) {
                    Log.d(TAG, "onDoneButtonClicked");
                }

                @Override
                public void onPageDeleteClick(View view) {
                    Log.d(TAG, "onDeleteButtonClicked");
                    // The delete goes through the file-share provider only after the user
                    // confirms. Both the completion and failure callbacks are empty, so the UI
                    // does not react to the delete outcome here.
                    MXAlertDialog.showConfirm(getContext(), null, getString(R.string.Do_you_want_to_delete_the_file), R.string.Delete, new MXAlertDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            if (LiveMeetManager.getInstance().getFileShareProvider() != null) {
                                LiveMeetManager.getInstance().getFileShareProvider().delete(new DalraRix<Boolean>() {
                                    @Override
                                    public void onCompleted(Boolean result) {

                                    }

                                    @Override
                                    public void onFailed(MeetError error) {

                                    }
                                });
                            }
                        }

                        public void onCancel() {

                        }
                    });
                }

                @Override
                public void onMoreClick(View view) {
                    Log.d(TAG, "onMoreButtonClicked");

                    Bundle args = new Bundle();

                    // The controller is looked up by session key. When it and its config exist,
                    // the annotation tools mask is passed as extra_annotation_config; otherwise
                    // the tools fragment opens without it.
                    MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
                    if (controller != null && controller.getMeetSessionConfig() != null) {
                        args.putInt("extra_annotation_config", controller.getMeetSessionConfig().getAnnotationToolsConfig());
                    }

                    DimenUtil.openFragment(getActivity(), BinderNavigator.getActivityClass(8), AnnotationToolsFragment.class.getName(), args);
                }

                @Override
                public void onColorPicked(int color) {
                    Log.d(TAG, "onColorPicked");
                    Annotator annotator = getAnnotator();
                    ScreenShareSession screenShare = getScreenShareSession();
                    // The file-share annotator wins over screen share. Only the screen-share path
                    // also copies the color into the panel's pen, highlight and arrow defaults, so
                    // the panel shows the picked color.
                    if (annotator != null) {
                        annotator.setColor(color);
                    } else if (screenShare != null) {
                        screenShare.setColor(color);
                        actionPanel.setDefaultArrowColor(color);
                        actionPanel.setDefaultHighlightColor(color);
                        actionPanel.setDefaultPenColor(color);
                    }
                }

                @Override
                public boolean isWebNotePage() {
                    Log.d(TAG, "isWebNotePage");
                    if (pageHost != null) {
                        PageEntity page = pageHost.getCurrentPage();
                        // Only page type 20 counts as a web note page; a null page or a missing
                        // PageHost gives false.
                        if ((page != null) && (page.getPageType() == 20)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onAnnotationToolSelected(int index) {
                    Log.d(TAG, "onAnnotationToolSelected id=" + index);

                    // The lookup can return null for an index missing from toolTypeMap. Any type
                    // not listed below, null included, leaves the tool as Tool.None.
                    ElementType2 type = actionPanel.toolTypeMap.get(index);
                    Tool tool = Tool.None;
                    if (type == ElementType2.Points) {
                        tool = Tool.Handwriting;
                    } else if (type == ElementType2.Highlight) {
                        tool = Tool.Highlight;
                    } else if (type == ElementType2.Line) {
                        tool = Tool.Line;
                    } else if (type == ElementType2.Rect) {
                        tool = Tool.RoundRect;
                    } else if (type == ElementType2.ArrowLine) {
                        tool = Tool.Arrow;
                    } else if (type == ElementType2.Eraser) {
                        tool = Tool.Eraser;
                    } else if (type == ElementType2.LaserPointer) {
                        tool = Tool.LaserPointer;
                    } else if (type == ElementType2.Ellipse) {
                        tool = Tool.Ellipse;
                    } else if (type == ElementType2.Select) {
                        tool = Tool.Select;
                    } else if (type == ElementType2.Text) {
                        tool = Tool.Text;
                    } else if (type == ElementType2.Image) {
                        tool = Tool.Image;
                    } else if (type == ElementType2.Signature) {
                        tool = Tool.Signature;
                    } else if (type == ElementType2.AudioBubble) {
                        tool = Tool.AudioBubble;
                    } else if (type == ElementType2.VoiceTag) {
                        tool = Tool.VoiceTag;
                    } else if (type == ElementType2.UserPointer) {
                        tool = Tool.UserPointer;
                    }

                    // Casts the annotator to ToolbarPresenter to set the tool. The screen-share
                    // session gets the same tool only when no annotator exists.
                    ToolbarPresenter presenter = (ToolbarPresenter) getAnnotator();
                    ScreenShareSession session = getScreenShareSession();
                    if (presenter != null) {
                        presenter.setTool(tool);
                    } else if (session != null) {
                        session.setBrush(tool);
                    }
                    if (pageHost != null) {
                        pageHost.onToolActivated();
                    }
                    if (actionPanel != null) {
                        actionPanel.showSelectedTool();
                    }
                }

                @Override
                public void onPageSnapClick(View view) {
                    Log.d(TAG, "onSnapButtonClicked");
                    if (pageHost != null) {
                        pageHost.snapPage();
                    }
                }

                @Override
                public void onStrokeSizeChanged(int toolId, int size) {
                    Log.d(TAG, "onStrokeSizeChanged");
                    // Unlike the color, the stroke width goes to both targets when both exist: the
                    // file-share annotator and the screen-share session.
                    if (LiveMeetManager.getInstance().getFileShareProvider() != null) {
                        LiveMeetManager.getInstance().getFileShareProvider().getAnnotator().setStrokeWidth(size);
                    }
                    ScreenShareSession session = getScreenShareSession();
                    if (session != null) {
                        session.setStrokeWidth(size);
                    }
                }

                @Override
                public void onVisibilityChanged(boolean visible) {
                    // Margins change here only while annotating. Outside annotation, the host
                    // drives them through setVideoFrameBottomMargin or updateVideoFrameMargins.
                    panelVisible = visible;
                    if (annotationActive) {
                        if (!visible) {
                            applyVideoFrameMarginsDefault();
                        } else {
                            applyVideoFrameMarginsWide();
                        }
                    }
                }

                @Override
                public void onReset() {
                    Log.d(TAG, "onAnnotationClicked");

                }

                @Override
                public void onShareClick(View view) {
                    Log.d(TAG, "onToolSelectedClicked");

                }

                @Override
                public void onToggleChanged(View view, boolean isChecked) {
                    Log.d(TAG, "onLaserPointerClicked");

                    // This toggle drives the laser pointer. Checked selects LaserPointer and tells
                    // PageHost a tool is active. Unchecked resets the tool to None and ends
                    // annotation on the PageHost.
                    if (isChecked) {
                        Annotator.AnnotationTool tool = Annotator.AnnotationTool.LaserPointer;
                        if (LiveMeetManager.getInstance().getFileShareProvider() != null) {
                            LiveMeetManager.getInstance().getFileShareProvider().getAnnotator().setTool(tool);
                        }
                        if (pageHost != null) {
                            pageHost.onToolActivated();
                        }
                    } else {
                        Annotator.AnnotationTool tool = Annotator.AnnotationTool.None;
                        if (LiveMeetManager.getInstance().getFileShareProvider() != null) {
                            LiveMeetManager.getInstance().getFileShareProvider().getAnnotator().setTool(tool);
                        }
                        if (pageHost != null) {
                            pageHost.stopAnnotation();
                        }
                    }

                }

                @Override
                public void onUndoClick(View view) {
                    Log.d(TAG, "onUndoButtonClicked");

                    // An active screen-share session owns undo; otherwise the process-wide
                    // UndoRedoManager does. onRedoClick uses the same rule.
                    ScreenShareSession session = getScreenShareSession();
                    if (session != null) {
                        session.undo();
                    }else {
                        UndoRedoManager.getInstance().undo();
                    }
                }

                @Override
                public void onRedoClick(View view) {
                    Log.d(TAG, "onRedoButtonClicked");

                    ScreenShareSession session = getScreenShareSession();
                    if (session != null) {
                        session.redo();
                    }else {
                        UndoRedoManager.getInstance().redo();
                    }
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "onWebPageEditStarted");

                    if (pageHost != null) {
                        PageEntity page = pageHost.getCurrentPage();
                        downloadVectorThenEdit(page);
                    }
                }

                @Override
                public void onDismissRequested() {
                    Log.d(TAG, "onAnnotationStopped");
                    // Cleared first so that taps toggle the panel again and bottom-margin requests
                    // are honoured once annotation ends.
                    annotationActive = false;

                    if (pageHost != null) {
                        pageHost.stopAnnotation();
                    }
                    Annotator annotator = getAnnotator();
                    ScreenShareSession session = getScreenShareSession();
                    // Ends drawing on whichever target exists. The annotator's tool is reset to
                    // None, while a screen-share session is stopped outright.
                    if (annotator != null) {
                        annotator.setTool(Annotator.AnnotationTool.None);
                    } else if (session != null) {
                        session.stop();
                    }
                    restoreVideoFrameMargins();
                }

                @Override
                public void onAnnotationStarted(int index) {
                    Log.d(TAG, "onAnnotationStarted");
                    // Set before the margins are applied so that later panel-visibility changes
                    // keep following the annotation layout.
                    annotationActive = true;

                    if (pageHost != null) {
                        pageHost.startAnnotation();
                    }
                    // Hidden panel uses the default margins and visible panel uses the wide ones.
                    // In landscape both give the wide layout.
                    if (!panelVisible) {
                        applyVideoFrameMarginsDefault();
                    } else {
                        applyVideoFrameMarginsWide();
                    }
                    ScreenShareSession session = getScreenShareSession();
                    if (session != null) {
                        session.start();
                    }
                }

                @Override
                public void onStrokeSizeWindowClosed() {
                    Log.d(TAG, "onStrokeSizeWindowClosed");

                }
            };

    /**
     * True if the chat manager allows annotation, or this user is host or presenter.
     */
    private boolean hasAnnotationPermission() {
        return (SessionManager.getInstance().getChatManager().canAnnotate()
                || LiveMeetManager.getInstance().isHost()
                || LiveMeetManager.getInstance().isPresenter());
    }

    private Annotator getAnnotator() {
        MeetChatView fileShareProvider = LiveMeetManager.getInstance().getFileShareProvider();
        return fileShareProvider == null ? null : fileShareProvider.getAnnotator();
    }

    private ScreenShareSession getScreenShareSession() {
        ScreenShareController controller = LiveMeetManager.getInstance().getScreenShareController();
        return controller == null ? null : controller.getSession();
    }

    /**
     * True only when screen sharing has started, this user is not the presenter, a speaker roster
     * exists, and either no screen-share controller exists yet or it reports ready.
     */
    private static boolean canAnnotateScreenShare() {
        if (!LiveMeetManager.getInstance().isScreenSharingStarted()) {
            return false;
        } else if (LiveMeetManager.getInstance().isPresenter()) {
            return false;
        } else if (LiveMeetManager.getInstance().getSpeakerRoster() == null) {
            return false;
        } else {
            ScreenShareController controller = LiveMeetManager.getInstance().getScreenShareController();
            return controller == null || controller.isReady();
        }
    }

    private boolean isDownloadablePage() {
        if (pageHost != null) {
            PageEntity page = pageHost.getCurrentPage();
            if (page == null) {
                return false;
            }
            return PageHelper.isDownloadable(page);
        }
        return false;
    }

    private boolean isDocumentPage() {
        if (pageHost != null) {
            PageEntity page = pageHost.getCurrentPage();
            if (page == null) {
                return false;
            }
            return PageHelper.isDocumentPage(page);
        }
        return false;
    }

    /**
     * True only when the page being shared has a creator and that creator is the current user. A
     * null sharing page or creator gives false.
     */
    private static boolean isSharingPageMine() {
        PageEntity page = LiveMeetManager.getInstance().getSharingPage();
        if (page == null) {
            return false;
        }

        BoardUser creator = page.getCreator();
        // the creator is myself
        if (creator != null && creator.isMyself()) {
            return true;
        }

        return false;
    }

    /**
     * True only for page type 0 created by the current user while the current user is also the
     * speaker roster's active user.
     */
    private boolean isOwnNotePage() {
        if (pageHost != null) {
            PageEntity page = pageHost.getCurrentPage();
            if (page == null) {
                return false;
            }
            if (page.getPageType() == 0 && (page.getCreator() != null &&
                    page.getCreator().isMyself())) {
                return LiveMeetManager.getInstance().getSpeakerRoster() != null && LiveMeetManager.getInstance().getSpeakerRoster().isMyself();
            }
        }
        return false;
    }

    /**
     * Tool set for annotating a screen share. Pen, highlight and arrow default to yellow, undo and
     * redo are enabled, the more button is hidden, and six tools with fixed ids are activated.
     */
    private void setupDsAnnotationTools() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(Color.YELLOW);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(Color.YELLOW);
        actionPanel.setDefaultArrowSize(1);
        actionPanel.setDefaultArrowColor(Color.YELLOW);

        setUndoEnabled(true);
        setRedoEnabled(true);

        actionPanel.setAnnotationMoreButtonVisibility(false);

        List<AnnotationTool> tools = new ArrayList<>(8);
        tools.add(new AnnotationTool(11, true));
        tools.add(new AnnotationTool(4, true));
        tools.add(new AnnotationTool(5, true));
        tools.add(new AnnotationTool(3, true));
        tools.add(new AnnotationTool(2, true));
        tools.add(new AnnotationTool(0, true));
        actionPanel.setActiveTools(tools);
    }

    /**
     * Tool set for file sharing. Default colors come from AppConfig.COLORS entries 3 and 6.
     * Attendees are hidden from the panel when recording is not allowed. Otherwise the panel shows
     * if the VisibilityProvider says so, or if its checkbox is checked, or always when there is no
     * provider.
     */
    private void setupDefaultAnnotationTools() {
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AppConfig.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AppConfig.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AppConfig.COLORS[6]);

        actionPanel.setOnActionEventListener(actionListener);
        actionPanel.setAnnotationMoreButtonVisibility(true);

        // This can turn the panel GONE again right after refreshAnnotationToolbar made it VISIBLE.
        if (!MeetFeatureConfig.isRecordingAllowed() && LiveMeetManager.getInstance().isAttendee()) {
            actionPanel.setVisibility(View.GONE);
        } else {
            if (visibilityProvider != null) {
                actionPanel.setVisibility((visibilityProvider.isToolbarVisible() || actionPanel.isCheckBoxChecked()) ? View.VISIBLE : View.GONE);
            } else {
                actionPanel.setVisibility(View.VISIBLE);
            }
        }

        actionPanel.refreshActiveTools();
    }

    /**
     * Swaps the stub for live_sharing_action_panel and keeps the panel view. actionPanel is null
     * until this runs from onViewCreated, which is why the public methods null-check it.
     */
    private void inflateActionPanel(View contentView) {
        ViewStub stub = contentView.findViewById(R.id.MX_ActionPanel_Stub);
        stub.setLayoutResource(R.layout.live_sharing_action_panel);
        View inflated = stub.inflate();
        actionPanel = inflated.findViewById(R.id.MX_PageDetail_ActionPanel);

        // Attaches actionListener and sets the first visibility.
        setupDefaultAnnotationTools();
    }

    public void setToolbarText(String text) {
        ((ToolbarPresenter) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).setText(text);
    }

    public void redoDrawing() {
        ((ToolbarPresenter) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).redo();
    }

    /**
     * Does nothing until both the video frame and the meeting's main video view exist. With video
     * on, the main view moves into this frame in presenting mode and margins follow panelVisible.
     * With video off, the frame is only hidden and the main view is not detached.
     */
    public void updateVideoFrame() {
        if (videoFrame == null) {
            return;
        }

        VideoMainView videoMainView = LiveMeetManager.getInstance().getVideoMainView();
        if (videoMainView == null) {
            return;
        }

        if (LiveMeetManager.getInstance().isVideoOn()) {
            videoFrame.setVisibility(View.VISIBLE);
            videoMainView.setOwnerView(videoFrame);
            videoMainView.setVideoWindowMode(VideoWindowMode.kAVVideoWindowModePresenting);
            if (panelVisible) {
                applyVideoFrameMarginsWide();
            } else {
                applyVideoFrameMarginsDefault();
            }
        } else {
            videoFrame.setVisibility(View.GONE);
        }
    }

    public void finishDrawing() {
        ((ToolbarPresenter) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).finishDrawing();
    }

    public void undoDrawing() {
        ((ToolbarPresenter) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).undo();
    }

    public void clearDrawing() {
        ((ToolbarPresenter) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).clear();
    }

    public void selectItems(int[] items) {
        ((ToolbarPresenter) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator()).selectItems(items);
    }

    /**
     * Used when annotation is dismissed. Portrait puts the frame bottom-right with right = 2 ×
     * buttonMargin and bottom = 3 × buttonMargin + annotationRectWidth. Landscape defers to the
     * wide layout.
     */
    private void restoreVideoFrameMargins() {
        if (landscape) {
            applyVideoFrameMarginsWide();
        } else {
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp.setMargins(0, 0, buttonMargin * 2, buttonMargin * 3 + annotationRectWidth);
            videoFrame.setLayoutParams(lp);
        }
    }

    /**
     * Default annotation layout. For example, buttonMargin 16 and annotationRectWidth 48 give
     * right 32 and bottom 96 in portrait. In landscape it uses the wide layout instead.
     */
    private void applyVideoFrameMarginsDefault() {
        if (landscape) {
            applyVideoFrameMarginsWide();
        } else {
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp.setMargins(0, 0, buttonMargin * 2, buttonMargin * 3 + annotationRectWidth);
            videoFrame.setLayoutParams(lp);
        }
    }

    /**
     * Wide layout, used in either orientation. With buttonMargin 16 and annotationRectWidth 48,
     * right is 16×4+48 = 112 and bottom is 16×3+48 = 96, which keeps the frame clear of the
     * panel's side column.
     */
    private void applyVideoFrameMarginsWide() {
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.setMargins(0, 0, buttonMargin * 4 + annotationRectWidth, buttonMargin * 3 + annotationRectWidth);
        videoFrame.setLayoutParams(lp);
    }

    /**
     * While annotating, the given bottom is ignored and the annotation layout wins. Otherwise left
     * and top margins stay, and the right margin is 4 × buttonMargin + annotationRectWidth in
     * landscape or 2 × buttonMargin in portrait.
     */
    public void setVideoFrameBottomMargin(int bottom) {
        if (videoFrame != null) {
            if (annotationActive) {
                if (panelVisible) {
                    applyVideoFrameMarginsWide();
                } else {
                    applyVideoFrameMarginsDefault();
                }
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
                final int margin = landscape ? buttonMargin * 4 + annotationRectWidth : buttonMargin * 2;
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, margin, bottom);
                videoFrame.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Same as setVideoFrameBottomMargin but keeps the current bottom margin. The orientation
     * listener calls it whenever landscape flips.
     */
    public void updateVideoFrameMargins() {
        if (videoFrame != null) {
            if (annotationActive) {
                if (panelVisible) {
                    applyVideoFrameMarginsWide();
                } else {
                    applyVideoFrameMarginsDefault();
                }
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
                final int margin = landscape ? buttonMargin * 4 + annotationRectWidth : buttonMargin * 2;
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, margin, layoutParams.bottomMargin);
                videoFrame.setLayoutParams(layoutParams);
            }
        }
    }

    public void showBubbleTag(BubbleTagData tagData) {
        ToolbarPresenter presenter = (ToolbarPresenter) LiveMeetManager.getInstance().getFileShareProvider().getAnnotator();
        presenter.showBubbleTag(tagData);
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator: a file holding
     * "a\nb" yields "ab". An empty path returns null. An IOException is logged and the text read
     * so far is returned.
     */
    private String readVectorContent(String vectorPath) {
        if (StringUtils.isEmpty(vectorPath)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
            return null;
        }
        BufferedReader reader = null;
        final StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(vectorPath), StandardCharsets.UTF_8));
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "readWebContent()", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * The editor opens only after the meeting grants the web-editor lock for this page. Request
     * code 302 goes to the parent fragment when there is one, so that fragment receives the
     * result. A lock error shows the note-editing conflict dialog instead.
     */
    private void openNoteEditor(final PageEntity page, final String vectorContent) {
        LiveMeetManager.getInstance().lockWebEditor(page, true, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                BinderPageVO binderPageVO = new BinderPageVO();
                binderPageVO.setItemId(page.getId());
                binderPageVO.setObjectId(page.getObjectId());
                Fragment fragment = null;
                if (getParentFragment() == null) {
                    fragment = LiveShareViewFragment.this;
                } else {
                    fragment = getParentFragment();
                }
                WEditorFragment.startUpdate(getActivity(), fragment, 302, PageHelper.getDisplayName(page), vectorContent, binderPageVO);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                CommonDialog.AlertDialogBuilder alertDialog = new CommonDialog.AlertDialogBuilder(getActivity());
                alertDialog.setMessage(AppContext.getStringRes(R.string.Another_user_is_editing_this_note)).setPositiveButton(R.string.OK, LiveShareViewFragment.this);
                showDialog(alertDialog.create(), "dlg_tag_note_editing_conflict");
            }
        });
    }

    /************ life cycle ****************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "PageViewFragment onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_liveshare_view, container, false);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Hands the shared main video view back only when this frame still holds a child, so a
        // view owned by another frame is left alone.
        if (videoFrame != null && videoFrame.getChildCount() != 0
                && LiveMeetManager.getInstance().getVideoMainView() != null) {
            LiveMeetManager.getInstance().getVideoMainView().setOwnerView(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (videoAttachPending) {
            updateVideoFrame();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come first. The later code, and refreshAnnotationToolbar in particular, uses
        // actionPanel.
        initActionPanel(view);

        loadingBar = view.findViewById(R.id.pb_binder_loading);
        loadingBar.setVisibility(View.GONE);

        fragmentContainer = view.findViewById(R.id.fl_pager_holder);
        videoFrame = view.findViewById(R.id.video_container_presenting);

        // Taps are ignored while the meeting hides the action panel. The host's tap listener runs
        // next. Only outside annotation does a tap toggle the panel: a visible panel with its
        // checkbox unchecked hides, and any other state re-shows it by the provider rule.
        fragmentContainer.setMotionEventListener(new LiveMeetFragmentContainer.OnSingleTapListener() {
            @Override
            public void onSingleTap() {
                if (LiveMeetManager.getInstance().isActionPanelHidden()) {
                    return;
                }
                if (singleTapListener != null) {
                    singleTapListener.onSingleTap();
                }

                if (!annotationActive) {
                    if (actionPanel.getVisibility() == View.VISIBLE && !actionPanel.isCheckBoxChecked()) {
                        actionPanel.setVisibility(View.GONE);
                    } else {
                        if (visibilityProvider != null) {
                            actionPanel.setVisibility((visibilityProvider.isToolbarVisible() || actionPanel.isCheckBoxChecked()) ? View.VISIBLE : View.GONE);
                        } else {
                            actionPanel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // Clears click handling on the frame so taps on the video frame do nothing here.
        videoFrame.clearClickListener();

        buttonMargin = AppContext.getDimensionPixels(R.dimen.page_detail_button_margin);
        // Computed once per process because the field is static. Later views reuse the width.
        if (annotationRectWidth == 0) {
            annotationRectWidth = ((BitmapDrawable) AppContext.getDrawable(R.drawable.annotation_rect)).getBitmap().getWidth();
        }

        // Runs after buttonMargin and annotationRectWidth are set, because margin updates reached
        // from the toolbar refresh use them.
        refreshAnnotationToolbar();

        mRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a real orientation change recomputes margins, so ordinary relayouts leave
                // them alone.
                boolean isLandscape = v.getWidth() > v.getHeight();
                if (isLandscape != landscape) {
                    landscape = isLandscape;
                    updateVideoFrameMargins();
                }
            }
        });

    }

    /**
     * Resets any running annotation first, telling PageHost to stop. It then rebuilds the panel
     * for the current state. Callers can run it again whenever the role, sharing mode or page
     * changes.
     */
    public void refreshAnnotationToolbar() {
        if (annotationActive) {
            annotationActive = false;
            if (pageHost != null) {
                pageHost.stopAnnotation();
            }
        }

        if (actionPanel == null) {
            return;
        }

        if (LiveMeetManager.getInstance().isActionPanelHidden()) {
            actionPanel.setVisibility(View.GONE);
            return;
        }
        actionPanel.setVisibility(View.VISIBLE);

        // During screen sharing, annotation on the panel is ended before it is reconfigured.
        if (LiveMeetManager.getInstance().isScreenSharingStarted()) {
            actionPanel.finishAnnotation();
        }

        if (!LiveMeetManager.getInstance().isPresenter()) {
            MeetFeatureConfig.isClipScreenAllowed();
        }
        // Delete button state depends on whether this user presents and whether the shared page
        // was created by this user.
        actionPanel.setDeleteButtonState(LiveMeetManager.getInstance().isPresenter(), isSharingPageMine());

        actionPanel.setPageSnapVisible(false);

        // When the session config exists, its annotation tools mask limits which tools the panel
        // may offer.
        MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (controller != null && controller.getMeetSessionConfig() != null) {
            actionPanel.setToolMask(controller.getMeetSessionConfig().getAnnotationToolsConfig());
        }

        boolean showAnnotation = false;
        boolean showLaserPointer = false;
        // Screen-share annotation needs both the enable_ds_annotation flag and
        // canAnnotateScreenShare; it never shows the laser pointer. Otherwise downloadable pages
        // allow annotation and document pages allow the laser pointer.
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_ds_annotation) && canAnnotateScreenShare()) {
            showAnnotation = true;
            showLaserPointer = false;

            setupDsAnnotationTools();
        } else {
            showAnnotation = isDownloadablePage();
            showLaserPointer = isDocumentPage();

            setupDefaultAnnotationTools();
        }

        // When session config exists, its isAnnotationEnabled replaces the page-based choice. When
        // it passes, the chat manager's canAnnotate must also hold, whether or not the user is
        // host or presenter.
        if ((controller != null && controller.getMeetSessionConfig() != null) ? controller.getMeetSessionConfig().isAnnotationEnabled() : showAnnotation) {
            showAnnotation = hasAnnotationPermission() && SessionManager.getInstance().getChatManager().canAnnotate();
        } else {
            showAnnotation = false;
        }

        if (showLaserPointer) {
            showLaserPointer = hasAnnotationPermission();
        }

        Log.d(TAG, "refreshAnnotationToolbar: showAnnotation={}, showLaser={}", showAnnotation,
                showLaserPointer);
        actionPanel.updateAnnotationButton(showAnnotation, showLaserPointer);

        // On the user's own note page, the first visible tool is selected automatically 100 ms
        // later on the calling thread's looper. The delayed code uses actionPanel as it is then.
        if (isOwnNotePage()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionPanel.selectFirstVisibleTool();
                    actionPanel.showSelectedTool();
                    actionPanel.refreshActiveTools();
                }
            }, 100);
        }

    }

    private void initActionPanel(View contentView) {
        inflateActionPanel(contentView);
    }

    /**
     * Null before onViewCreated has run.
     */
    public LiveSharingActionPanel getActionPanel() {
        return actionPanel;
    }

    private LiveSharingActionPanel actionPanel;

    public void setVisibilityProvider(VisibilityProvider visibilityProvider) {
        this.visibilityProvider = visibilityProvider;
    }

    public void setSingleTapListener(LiveMeetFragmentContainer.OnSingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    public void setVideoAttachPending(boolean videoAttachPending) {
        this.videoAttachPending = videoAttachPending;
    }

    /**
     * PageHost supplies the current page for the page checks and note editing, and is told about
     * tool activation and annotation start and stop.
     */
    public void setPageHost(PageHost pageHost) {
        this.pageHost = pageHost;
    }

    /**
     * Host hook that decides whether the panel should be visible outside annotation, unless the
     * panel's checkbox is checked.
     */
    public interface VisibilityProvider {
        boolean isToolbarVisible();

    }

    /**
     * Host contract for the page on screen and its annotation state. Each call here is skipped
     * when no PageHost is set.
     */
    public interface PageHost {
        PageEntity getCurrentPage();

        void snapPage();

        void startAnnotation();

        void stopAnnotation();

        void onToolActivated();

    }

}
