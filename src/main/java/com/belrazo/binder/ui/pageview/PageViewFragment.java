package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignFolder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;


import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.binder.model.FeedItem;
import app.binder.ui.AnnotationToolbarActions;
import app.binder.ui.ToolbarVisibilityListener;
import app.callback.BinderRepository;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.PageController;
import app.editor.ElementType2;
import app.fileinfo.FileItem;
import app.payload.ItemPayload;
import app.svg.SvgElement;
import core.AppContext;
import org.greenrobot.eventbus.EventBus;

/**
 * The page view of PagerActivity: the pager of the binder's pages with the page action panel
 * (annotation tools, comments, clips, signing). Signing a file, viewing a sent signature file and
 * editing a web document start from here.
 */
public class PageViewFragment extends BasePageViewFragment implements AnnotationToolbarActions, ToolbarVisibilityListener {
    private static final String TAG = PageViewFragment.class.getSimpleName();
    private static final int REQUEST_EDIT_WEB_DOC = 1001;

    protected PageDetailActionPanel actionPanel;
    private Menu optionsMenu;
    private long feedSequence = -1;
    private SignatureFile signatureFile;
    private boolean signMode;
    private boolean commentLayerVisible;
    private boolean editable;
    private boolean toolbarShown = true;
    private ElementType2 currentTool = ElementType2.None;
    private BinderPage webDocPage;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_page_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        actionPanel = root.findViewById(R.id.page_action_panel);
        if (actionPanel != null) {
            actionPanel.setOnActionPanelEventListener(this);
            actionPanel.setCallback(this);
            // the page's toolbar leads back to where the file was opened from
            if (actionPanel.getToolbar() != null) {
                actionPanel.getToolbar().setNavigationIcon(R.drawable.mep_btn_back);
                actionPanel.getToolbar().setNavigationOnClickListener(v -> requireActivity().onBackPressed());
            }
        }
        if (savedInstanceState == null && getArguments() != null && getArguments().getBoolean("binder-clip")) {
            startClipMode();
        }
        if (pageEntity instanceof BinderFile) {
            addUseFileItem((BinderFile) pageEntity);
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
    }

    /**
     * While signing only the signing actions stay: the other items of the options menu are hidden.
     */
    public void updateMenu(boolean signing) {
        if (optionsMenu == null) {
            return;
        }
        for (int i = 0; i < optionsMenu.size(); i++) {
            optionsMenu.getItem(i).setVisible(!signing);
        }
    }

    protected ComponentActivity getComponentActivity() {
        return getActivity();
    }

    /** The sequence of the feed that opened the page (-1 when not opened from a feed). */
    public void setBinderId(long feedSequence) {
        this.feedSequence = feedSequence;
    }

    public long getFeedSequence() {
        return feedSequence;
    }

    // ---- page events, for subclasses

    /** The page now shown (null when none). */
    protected void onPageLoaded(EntityBase page) {
        if (actionPanel != null) {
            actionPanel.updatePaginationButtons(getCurrentPageIndex(), pagerAdapter != null ? pagerAdapter.getCount() : 0);
            // the page's toolbar names the file shown
            if (actionPanel.getToolbar() != null && page != null) {
                actionPanel.getToolbar().setTitle(getEntityTitle(page));
            }
        }
    }

    /** The pager has no pages any more. */
    protected void onPageCleared() {
        if (actionPanel != null) {
            actionPanel.hideClipPanel();
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        onPageLoaded(getCurrentPageEntity());
    }

    @Override
    public void onItemsLoaded(List<EntityBase> items) {
        super.onItemsLoaded(items);
        if (items == null || items.isEmpty()) {
            onPageCleared();
        } else {
            onPageLoaded(getCurrentPageEntity());
        }
    }

    /** Shows this page: the callers hand it the page to go to (PagerActivity's "@pageview_refresh@" flag with the
     *  opened file's first page, the page group's tapped preview), not a removed one. */
    public void showFileRemoved(BinderPage page) {
        int index = pagerAdapter != null ? pagerAdapter.getPagePosition(page) : -1;
        if (index >= 0) {
            setCurrentPage(index);
        }
    }

    // ---- annotation tray

    public void showWhiteboardAnnotationTray() {
        switchToAnnotationTray(true);
    }

    /** Opens (true) or closes (false) the annotation tools of the action panel. */
    public void switchToAnnotationTray(boolean enable) {
        if (actionPanel == null) {
            return;
        }
        if (enable) {
            actionPanel.enableDrawing();
            actionPanel.selectFirstVisibleTool();
            setEditable(true);
        } else {
            actionPanel.disableDrawing();
            setEditable(false);
        }
    }

    // ---- signing

    /** Shows the pages of the signature file with the signing bar, for the current signer. */
    public void startSignature(SignatureFile file) {
        showSignature(file);
        signMode = true;
        if (actionPanel != null) {
            actionPanel.showYouTurnSignLayout(true);
            actionPanel.showSignButton(true);
        }
        updateMenu(true);
    }

    /** Signs now: the same as {@link #startSignature}. */
    public void startSignNow(SignatureFile file) {
        startSignature(file);
    }

    /** Signs a page with the signature tool. */
    public void startMySign(BinderPage page) {
        if (pager != null && page != null) {
            pager.selectItem(page);
        }
        signMode = true;
        PageFragment primary = pagerAdapter != null ? getPrimaryFragment2() : null;
        if (primary != null) {
            primary.selectAnnotationTool(ElementType2.Sign);
        }
        currentTool = ElementType2.Sign;
    }

    /** Shows the pages of the signature file: the pager's folder is the file's own e-sign folder (the pager's
     *  signature file names one whose attachments, its references, are shown). */
    public void showSignature(SignatureFile file) {
        signatureFile = file;
        if (pagerConfig != null) {
            pagerConfig.setFolder(new SignFolder(file));
            pagerConfig.setItem(file);
        }
        // The pager reads these params when it is attached to the window (callers run before
        // that); an attached pager only reloads its pages.
        if (pager != null && pager.isAttachedToWindow()) {
            pager.reload();
        }
    }

    /** Shows a sent signature file read-only. */
    public void showSignatureSend(SignatureFile file) {
        showSignature(file);
        if (actionPanel != null) {
            actionPanel.setViewOnly(true);
            addUseTemplateItem(file);
        }
    }

    /**
     * An e-sign template opened from a conversation's content library (which names the conversation):
     * "Use" on the page's toolbar makes an e-sign request of that conversation from it.
     */
    private void addUseTemplateItem(SignatureFile file) {
        Intent intent = requireActivity().getIntent();
        String dstBinderId = intent.getStringExtra("extra_args_content_library_dst_binder_id");
        if (TextUtils.isEmpty(dstBinderId) || actionPanel.getToolbar() == null) {
            return;
        }
        MenuItem use = actionPanel.getToolbar().getMenu().add(Menu.NONE, R.id.menu_item_next, Menu.NONE, R.string.Use);
        use.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        use.setOnMenuItemClickListener(item -> {
            startActivity(CreateSignActivity.newIntentFromTemplate(requireContext(), file.getObjectId(), dstBinderId,
                    file.getId(), intent.getExtras()));
            return true;
        });
    }

    /**
     * A plain file opened from a conversation's content library: "Use" on the page's toolbar copies it into
     * that conversation, in the folder the library was opened from (EventRouter's event 121), and the library closes.
     */
    private void addUseFileItem(BinderFile file) {
        Intent intent = requireActivity().getIntent();
        String dstBinderId = intent.getStringExtra("extra_args_content_library_dst_binder_id");
        if (TextUtils.isEmpty(dstBinderId) || actionPanel == null || actionPanel.getToolbar() == null) {
            return;
        }
        MenuItem use = actionPanel.getToolbar().getMenu().add(Menu.NONE, R.id.menu_item_next, Menu.NONE, R.string.Use);
        use.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        use.setOnMenuItemClickListener(item -> {
            Bundle params = new Bundle();
            params.putString("binder_id", file.getObjectId());
            params.putString("sourceBoardId", dstBinderId);
            params.putParcelable("BinderFolderVO", intent.getParcelableExtra("BinderFolderVO"));
            ItemPayload payload = new ItemPayload(121);
            payload.setData(java.util.Collections.singletonList(FileItem.ofFile(file)));
            payload.setExtras(params);
            EventBus.getDefault().post(payload);
            requireActivity().finish();
            return true;
        });
    }

    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    // ---- web documents

    /** Opens the web-note editor on the page's document; the edit is saved in onActivityResult. */
    public void startEditWebDoc(BinderPage page) {
        String html = readFile(page != null ? page.getVectorPath() : null);
        if (TextUtils.isEmpty(html)) {
            Log.w(TAG, "startEditWebDoc(), no content for page {}", page);
            return;
        }
        webDocPage = page;
        BinderPageVO vo = new BinderPageVO();
        vo.copyFrom(page);
        WEditorFragment.startUpdate(getHostActivity(), this, REQUEST_EDIT_WEB_DOC, page.getName(), html, vo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            onScreenCaptureResult(resultCode, data);
            return;
        }
        if (requestCode == REQUEST_EDIT_WEB_DOC) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && webDocPage != null) {
                String vector = readFile(data.getData().getPath());
                BinderRequests requests = new PageController();
                requests.bindListener(webDocPage, null);
                requests.setMuted(vector, true, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "updateWebDoc(), completed");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateWebDoc(), errorCode={}, message={}", errorCode, message);
                    }
                });
            }
            webDocPage = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static String readFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "readFile()", e);
            return null;
        }
    }

    // ---- what PagerActivity asks on back

    public void hideMentionContainer() {
        hideKeyboard();
    }

    public boolean isCommentLayerVisible() {
        return commentLayerVisible;
    }

    public void showNoPermission() {
        MXAlertDialog.showAlert(getHostActivity(), getString(R.string.No_Permission));
    }

    public boolean isAudioPlaying() {
        PageFragment primary = pagerAdapter != null ? getPrimaryFragment2() : null;
        return (primary != null && primary.isPlaying()) || AppContext.getAppState().isAudioPlaying();
    }

    // ---- SignToolCallbacks

    @Override
    public void addSignature(BinderFile file) {
        PageFragment primary = getPrimaryFragment2();
        if (primary != null) {
            primary.selectAnnotationTool(ElementType2.Signature);
        }
    }

    @Override
    public void onStrokeAdded(SvgElement strokeElement) {
        setUndoEnabled(true);
        if (actionPanel != null) {
            actionPanel.setUndoEnabled(true);
        }
    }

    @Override
    public void finishEditing() {
        if (actionPanel != null) {
            actionPanel.finishAnnotation();
        }
        PageFragment primary = pagerAdapter != null ? getPrimaryFragment2() : null;
        if (primary != null) {
            primary.finishDrawing();
        }
    }

    @Override
    public void setPageListener(CommentPosition commentPosition) {
        commentLayerVisible = commentPosition != null;
        // a tap on a comment marker opens that comment's thread (flow type 30)
        FeedItem flow = commentPosition != null ? commentPosition.getFlow() : null;
        if (flow != null) {
            BinderNavigator.navigateToFlow(getContext(), flow, new Bundle(), false);
        }
    }

    @Override
    public void setSignBarPosition(float screenX, float screenY) {
        // ImagePageContainer's long press at this page point: the composer of a new position
        // comment (BinderNavigator opens PositionCommentFragment for a flow without id and an "x").
        EntityBase page = getCurrentPageEntity();
        if (page == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putFloat("x", screenX);
        args.putFloat("y", screenY);
        args.putString("pageId", page.getId());
        args.putString("binderId", page.getObjectId());
        FeedItem flow = new FeedItem();
        flow.setObjectId(page.getObjectId());
        BinderNavigator.navigateToFlow(getContext(), flow, args, false);
    }

    @Override
    public void setSignBarEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.showSignButton(enabled);
        }
    }

    @Override
    public void hideKeyboard() {
        if (getView() != null) {
            UiUtils.hideSoftKeyboard(getContext(), getView());
        }
    }

    @Override
    public float getToolBarHeight() {
        return actionPanel != null && actionPanel.getToolbar() != null ? actionPanel.getToolbar().getHeight() : 0f;
    }

    @Override
    public float getSignBarHeight() {
        return actionPanel != null && actionPanel.getSignButton() != null ? actionPanel.getSignButton().getHeight() : 0f;
    }

    /** Images can be placed on a page. */
    @Override
    public boolean isFileSupported(String path) {
        String type = path != null ? URLConnection.guessContentTypeFromName(path) : null;
        return type != null && type.startsWith("image/");
    }

    @Override
    public void deleteSelected() {
        PageFragment primary = getPrimaryFragment2();
        if (primary != null) {
            primary.clearContent();
        }
    }

    @Override
    public void addTextAnnotation(String text, String hexColor, String align, long textSize, String shape, String timeStamp) {
        PageFragment primary = getPrimaryFragment2();
        if (primary != null) {
            app.annotation.TextTagData data = new app.annotation.TextTagData();
            data.fillColor = TextUtils.isEmpty(hexColor) ? Color.BLACK : Color.parseColor(hexColor);
            data.fontSize = textSize;
            data.textAlign = align;
            primary.selectAnnotationTool(ElementType2.Text);
            primary.setTextTagData(data);
        }
    }

    @Override
    public void setAnnotationStyle(BinderElement binderElement) {
    }

    @Override
    public int getBrandingColor() {
        return MaterialColors.getColor(requireContext(), R.attr.colorPrimary, Color.BLACK);
    }

    // ---- PagerView.Listener

    /** The page shown is gone: the view closes. */
    @Override
    public boolean canClose() {
        if (getActivity() != null) {
            getActivity().finish();
        }
        return true;
    }

    @Override
    public void onFileSelected(BinderFile file) {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /** A tap on the page (BinderPager's container event 501) shows the page's toolbars, or hides them when shown
     *  (the panel hides them 2 s after the page opens). */
    @Override
    public void onSingleTapConfirmed(MotionEvent event) {
        if (actionPanel != null) {
            actionPanel.onPageTap();
        }
    }

    // ---- ToolbarVisibilityListener

    @Override
    public void setToolbarVisible(boolean visible) {
        toolbarShown = visible;
        setFullscreen(!visible);
    }

    // ---- AnnotationToolbarActions

    /** Read-only when the user may not edit the conversation: BinderUtil2.isLargeGroup, which
     *  BasePageViewFragment.isBinderEditable hands on as it is, is the check by which the files tab and the flow
     *  screens let a member edit (access 200 and up, the conversation available). */
    @Override
    public boolean isReadOnly() {
        return !isBinderEditable() || (hasTransaction && !transactionEditable);
    }

    @Override
    public boolean isToolbarShown() {
        return toolbarShown;
    }

    @Override
    public boolean isSelectionMode() {
        return currentTool == ElementType2.Select;
    }

    @Override
    public void hideMenu() {
        hideSignBar();
    }

    @Override
    public void clearAnnotations() {
        PageFragment primary = getPrimaryFragment2();
        if (primary != null) {
            primary.clearAnnotations();
        }
    }

    @Override
    /** Play of the clip toolbar while the clip is paused: the recording goes on. */
    public void showHelp() {
        if (clipRecording) {
            resumeRecording();
        }
    }

    @Override
    public void onClear() {
        clearAnnotations();
    }

    @Override
    public void onDone() {
        if (clipRecording) {
            pauseRecording();
            return;
        }
        PageFragment primary = getPrimaryFragment2();
        if (primary != null) {
            primary.saveAnnotations(null);
        }
        finishEditing();
    }

    /** Also "Signature" of the your-turn-to-sign bar (the panel reports it as onCancel). */
    @Override
    public void onCancel() {
        selectTool(ElementType2.None);
        finishEditing();
        if (signMode && signatureFile != null) {
            submitSignature(signatureFile);
        }
    }

    /**
     * The signer's fields carry the signature adopted before the page opened: submits them
     * (SUBMIT_SIGNED_SIGNATURE_ELEMENTS) and closes the page.
     */
    private void submitSignature(SignatureFile file) {
        BinderRepository repository = new BinderRepository();
        repository.fetchBinderInfo(file.getObjectId(), null);
        repository.deleteItem(file, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                repository.cleanup();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "submitSignature: errorCode={}, message={}", errorCode, message);
                repository.cleanup();
            }
        });
    }

    @Override
    public void onFinish() {
        onDone();
    }

    @Override
    public void onExit() {
        switchToAnnotationTray(false);
        selectTool(ElementType2.None);
    }

    private void selectTool(ElementType2 tool) {
        currentTool = tool;
        PageFragment primary = pagerAdapter != null ? getPrimaryFragment2() : null;
        if (primary != null) {
            primary.selectAnnotationTool(tool);
        }
    }

    @Override
    public void onPenClick(View v) {
        selectTool(ElementType2.Points);
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        PageFragment primary = pagerAdapter != null ? getPrimaryFragment2() : null;
        if (primary != null) {
            primary.setEditable(editable);
            primary.setDrawingEnabled(editable);
        }
    }

    /** The clip toolbar's camera switch (shown with the full-screen camera). */
    @Override
    public void onToolChanged(CameraController.CameraFacing cameraFacing) {
        if (actionPanel != null) {
            actionPanel.startFullscreenCamera(cameraFacing.getValue());
        }
    }

    @Override
    public void onHighlightClick(View v) {
        selectTool(ElementType2.Highlight);
    }

    @Override
    public void onTextClick(View v) {
        selectTool(ElementType2.Text);
    }

    @Override
    /** Start of the clip toolbar: the user is asked to allow the screen capture. */
    public void onNoteClick(View v) {
        if (clipConsent != null && !clipRecording) {
            startRecording();
            return;
        }
        selectTool(ElementType2.AudioBubble);
    }

    @Override
    public void onArrowClick(View v) {
        selectTool(ElementType2.ArrowLine);
    }

    @Override
    public void onFreehandClick(View v) {
        selectTool(ElementType2.Points);
    }

    @Override
    public void onLineClick(View v) {
        selectTool(ElementType2.Line);
    }

    @Override
    public void onRectClick(View v) {
        selectTool(ElementType2.Rect);
    }

    @Override
    /** Done of the clip toolbar (shown while the clip is paused). */
    public void onCircleClick(View v) {
        if (clipRecording) {
            stopRecording();
            return;
        }
        selectTool(ElementType2.Ellipse);
    }

    @Override
    public void onStampClick(View v) {
        selectTool(ElementType2.Image);
    }

    @Override
    public void onSignClick(View v) {
        selectTool(ElementType2.Sign);
    }

    @Override
    public void setPage(int toolId) {
        selectToolId(toolId);
    }

    /** The panel reports a tool button by its view id (setPage on a tap, setStrokeWidth on entering). */
    private void selectToolId(int toolId) {
        ElementType2 tool = actionPanel != null ? actionPanel.toolTypeMap.get(toolId) : null;
        if (tool != null) {
            selectTool(tool);
        }
    }

    @Override
    public void refreshToolbar() {
        if (actionPanel != null) {
            actionPanel.refreshActiveTools();
        }
    }

    @Override
    public void onPreviousPage() {
        if (clipCameraOn()) {
            stopClipCamera();
            return;
        }
        int index = getCurrentPageIndex();
        if (index > 0) {
            setCurrentPage(index - 1);
        }
    }

    @Override
    public void onNextPage() {
        int index = getCurrentPageIndex();
        if (pagerAdapter != null && index + 1 < pagerAdapter.getCount()) {
            setCurrentPage(index + 1);
        }
    }

    @Override
    public void onToolChanged() {
        refreshToolbar();
    }

    @Override
    public void setVisible(boolean visible) {
        setToolbarVisible(visible);
    }

    @Override
    public void onShapeClick(View v) {
        selectTool(ElementType2.Rect);
    }

    @Override
    public void onEraserClick() {
        selectTool(ElementType2.Eraser);
    }

    @Override
    public void setToolColor(int color) {
        PageFragment primary = getPrimaryFragment2();
        if (primary != null) {
            primary.setAnnotationColor(color);
        }
    }

    /** The laser pointer check box of the panel. */
    @Override
    public void setToolChecked(View v, boolean checked) {
        selectTool(checked ? ElementType2.LaserPointer : ElementType2.None);
    }

    /** The clip toolbar's video toggle, when no floating window may be shown: the camera full screen. */
    @Override
    public void showToolSettings(CameraController.CameraFacing cameraFacing) {
        if (actionPanel != null) {
            actionPanel.startFullscreenCamera(cameraFacing.getValue());
        }
    }

    @Override
    public void dismissPalette() {
        dismissSignPad();
    }

    @Override
    public void setStrokeWidth(int toolId) {
        selectToolId(toolId);
    }

    @Override
    public void onRedo() {
        PageFragment primary = getPrimaryFragment2();
        if (primary != null) {
            primary.redoAnnotation();
        }
    }

    @Override
    public void scrollTo(int line, int position) {
    }

    @Override
    public boolean canUndo() {
        return editable;
    }

    @Override
    public void onUndo() {
        PageFragment primary = pagerAdapter != null ? getPrimaryFragment2() : null;
        if (primary != null) {
            primary.undoAnnotation();
        }
    }

    @Override
    public void onMoreClick(View v) {
    }

    /** The record button of the panel: the clip (page recording) toolbar opens. */
    public void onRecord(View v) {
        if (actionPanel != null) {
            actionPanel.showClipPanel(false);
        }
    }

    /** The clip toolbar's video toggle: the camera in a floating window (FloatingWindowService shows it on bind). */
    @Override
    public void onColorChanged(CameraController.CameraFacing cameraFacing) {
        final android.content.Context context = requireContext().getApplicationContext();
        floatingCamera = new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
                if (service instanceof com.belrazo.binder.ui.clip2.FloatingWindowService.FloatingWindowServiceBinder && actionPanel != null) {
                    // its maximize button moves the camera full screen
                    ((com.belrazo.binder.ui.clip2.FloatingWindowService.FloatingWindowServiceBinder) service).getService()
                            .setOnMaxClickListener((view, facing) -> { stopClipCamera(); actionPanel.startFullscreenCamera(facing); });
                    actionPanel.startCamera();
                }
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName name) {
            }
        };
        context.bindService(new Intent(context, com.belrazo.binder.ui.clip2.FloatingWindowService.class)
                .putExtra("cameraId", cameraFacing.getValue()), floatingCamera, android.content.Context.BIND_AUTO_CREATE);
    }

    /** The full-screen camera's minimize button: the camera floats again. */
    @Override
    public void onItemClick(View view, int item) {
        stopClipCamera();
        onColorChanged(CameraController.CameraFacing.values()[item]);
    }

    private android.content.ServiceConnection floatingCamera;

    private boolean clipCameraOn() {
        return floatingCamera != null || (actionPanel != null && actionPanel.getCameraView() != null && actionPanel.getCameraView().isCameraOpened());
    }

    /** The clip's camera (floating or full screen) stops. */
    private void stopClipCamera() {
        if (floatingCamera != null) {
            requireContext().getApplicationContext().unbindService(floatingCamera);
            floatingCamera = null;
            if (actionPanel != null) {
                actionPanel.stopCamera();
            }
        }
        if (actionPanel != null && actionPanel.getCameraView() != null && actionPanel.getCameraView().isCameraOpened()) {
            actionPanel.stopFullscreenCamera(clipRecording);
        }
    }

    @Override
    public void onDestroy() {
        stopClipCamera();
        if (clipRecording && recordService != null) {
            recordService.stopRecord();
            clipRecording = false;
        }
        if (recordConnection != null) {
            requireContext().getApplicationContext().unbindService(recordConnection);
            recordConnection = null;
            recordService = null;
        }
        super.onDestroy();
    }

    // ---- clip: the page view recorded as a video (PagerActivity's "binder-clip" mode)

    private static final int REQUEST_SCREEN_CAPTURE = 1002;
    private Intent clipConsent;
    private int clipConsentResult;
    private com.belrazo.binder.ui.clip2.RecordService recordService;
    private android.content.ServiceConnection recordConnection;
    private boolean clipRecording;
    private boolean clipPaused;
    private String clipPath;
    private long clipStartedAt;
    private long clipRecordedMillis;

    /** Shows the clip toolbar and asks the user to let the screen be captured. */
    private void startClipMode() {
        if (actionPanel != null) {
            // the toolbar's video toggle shows the user's camera: floating when the app may draw over the screen
            actionPanel.setFloatingCameraEnabled(UiUtils.canDrawOverlays(requireContext()));
            actionPanel.setVideoClipEnabled(true);
            actionPanel.showClipPanel(false);
        }
        android.media.projection.MediaProjectionManager manager = (android.media.projection.MediaProjectionManager)
                requireContext().getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    /** Without the consent there is nothing to record: the clip view closes. */
    private void onScreenCaptureResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.i(TAG, "onScreenCaptureResult(), no consent, resultCode={}", resultCode);
            canClose();
            return;
        }
        clipConsentResult = resultCode;
        clipConsent = data;
    }

    /** The toolbar's record: binds RecordService, then records the screen into a new file. */
    private void startRecording() {
        final android.content.Context context = requireContext().getApplicationContext();
        if (recordConnection != null) {
            context.unbindService(recordConnection);
            recordConnection = null;
            recordService = null;
        }
        recordConnection = new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
                if (!(service instanceof com.belrazo.binder.ui.clip2.RecordService.RecordServiceBinder)) {
                    Log.w(TAG, "startRecording(), no record service: {}", service);
                    return;
                }
                recordService = ((com.belrazo.binder.ui.clip2.RecordService.RecordServiceBinder) service).getService();
                recordService.initMediaProjection(context, clipConsentResult, clipConsent);
                android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
                recordService.setVideoConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, 30);
                File dir = new File(context.getCacheDir(), "clips");
                dir.mkdirs();
                clipPath = new File(dir, "clip_" + System.currentTimeMillis() + ".mp4").getPath();
                if (!recordService.startRecord(clipPath)) {
                    Log.w(TAG, "startRecording(), the recorder did not start");
                    return;
                }
                clipRecording = true;
                clipPaused = false;
                clipRecordedMillis = 0;
                clipStartedAt = android.os.SystemClock.elapsedRealtime();
                // the page can be annotated while it is recorded
                switchToAnnotationTray(true);
                if (actionPanel != null) {
                    actionPanel.startClip();
                }
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName name) {
                recordService = null;
            }
        };
        context.bindService(new Intent(context, com.belrazo.binder.ui.clip2.RecordService.class), recordConnection,
                android.content.Context.BIND_AUTO_CREATE);
    }

    private void pauseRecording() {
        if (clipPaused || recordService == null) {
            return;
        }
        recordService.pauseRecording();
        clipPaused = true;
        clipRecordedMillis += android.os.SystemClock.elapsedRealtime() - clipStartedAt;
        if (actionPanel != null) {
            actionPanel.lockDetail();
            actionPanel.pauseClip();
        }
    }

    private void resumeRecording() {
        if (!clipPaused || recordService == null) {
            return;
        }
        recordService.resumeRecording();
        clipPaused = false;
        clipStartedAt = android.os.SystemClock.elapsedRealtime();
        if (actionPanel != null) {
            actionPanel.unlockDetail();
            actionPanel.resumeClip();
        }
    }

    /** The toolbar's done: stops the recorder and opens the clip's share screen (ClipShareFragment). */
    private void stopRecording() {
        if (!clipPaused) {
            clipRecordedMillis += android.os.SystemClock.elapsedRealtime() - clipStartedAt;
        }
        clipRecording = false;
        stopClipCamera();
        if (recordService != null) {
            recordService.stopRecord();
        }
        if (recordConnection != null) {
            requireContext().getApplicationContext().unbindService(recordConnection);
            recordConnection = null;
            recordService = null;
        }
        if (actionPanel != null) {
            actionPanel.stopClip();
        }
        switchToAnnotationTray(false);

        Bundle args = new Bundle();
        args.putString("path", clipPath);
        args.putString("recordName", getString(R.string.Clip2) + ".mp4");
        args.putLong("duration", clipRecordedMillis);
        com.belrazo.binder.ui.vo.EntityVO entity = new com.belrazo.binder.ui.vo.EntityVO();
        entity.setObjectId(getArguments().getString("binderId"));
        args.putParcelable("entity", org.parceler.Parcels.wrap(entity));
        if (getArguments().getParcelable("folder") != null) {
            args.putParcelable("folder", getArguments().getParcelable("folder"));
        }
        com.belrazo.binder.ui.util.DimenUtil.startFragmentActivity(getHostActivity(),
                com.belrazo.binder.ui.common.MXStackActivity.class, clip.preview.ClipShareFragment.class, args);
        canClose();
    }
}
