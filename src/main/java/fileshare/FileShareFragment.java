/*
 * Hosts a pager of shared file pages for the active meeting session and relays what happens in it
 * to a FileShareCallback. The host gives the object id, page id, file share mode and listener
 * through the setters before the view is built. onCreateView then creates the pager, a
 * FilePagerAdapter and a Binder2 for that object id, and hands this fragment to the adapter as its
 * SignToolCallbacks, so page tool calls arrive here and are either forwarded to the listener or
 * ignored. onDestroyView clears the view tree and drops the listener, so setListener must be
 * called again for a new view.
 */
package fileshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.meet2.MeetChatView;
import app.binder.model.CommentPosition;
import app.editor.ElementType2;
import app.annotation.TextTagData;
import com.belrazo.binder.ui.util.DimenUtil;
import meet.session.MeetSessionManager;
import app.sign.SignToolCallbacks;
import app.sign.StringCallback;
import app.binder.model.BinderElement;
import app.svg.SvgElement;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PagerParams;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.Date;
import java.util.List;

public class FileShareFragment extends Fragment implements SignToolCallbacks {
    private static final String TAG = FileShareFragment.class.getSimpleName();

    /**
     * Bundle keys for the three values kept across recreation by onSaveInstanceState and onCreate.
     */
    private static final String ARG_OBJECT_ID = "objectId";
    private static final String ARG_PAGE_ID = "pageId";
    private static final String ARG_MODE = "is_file_share";

    protected String objectId;
    protected String pageId;
    protected BinderPager pagerView;
    protected PagerParams pagerController;
    protected FilePagerAdapter pagerAdapter;
    protected View rootView;
    private boolean isFileShare;
    /**
     * Copied to the pager in onCreateView and checked by onOpenFile before a page action is
     * reported; false until setSwitchEnabled is called.
     */
    private boolean pageSwitchable = false;
    /**
     * Each use checks for null, so events that arrive before setListener or after onDestroyView
     * are dropped.
     */
    private FileShareCallback listener;

    /**
     * Recursively strips a view tree before it is discarded: detaches each background drawable's
     * callback so the drawable stops referring to the view, clears ImageView images, and empties
     * each ViewGroup after first clearing its children; a null view ends the recursion.
     */
    private void clearViews(View view) {
        if (view == null) {
            return;
        }

        Drawable d = view.getBackground();
        if (d != null) {
            d.setCallback(null);
        }

        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            iv.setImageDrawable(null);
        }

        if (view instanceof AdapterView) {
            // AdapterView does not support removeAllViews()
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // The count is read once and children are removed only after the loop, so the indexes
            // stay valid while recursing.
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                clearViews(vg.getChildAt(i));
            }
            vg.removeAllViews();
        }
    }

    private void clearListener() {
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Yields the current session's file presenting provider, or null with no session; callers look
     * it up again on each use.
     */
    private MeetChatView getShareManager() {
        if (MeetSessionManager.getInstance().getSession() == null) {
            return null;
        }
        return MeetSessionManager.getInstance().getSession().getFilePresentingProvider();
    }

    protected int getLayoutResId() {
        return R.layout.fragment_filesharing_view;
    }

    /**
     * The notify methods act on the adapter's primary fragment, the page currently shown, via
     * finishDrawing, seekTo or addPageAnnotation, and do nothing before the view is built because
     * pagerAdapter is null then.
     */
    public void notifyPageRefresh(PageEntity page) {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            fragment.finishDrawing();
        }
    }

    public void notifyPageRangeChanged(PageEntity page, long startTime, long endTime) {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            fragment.seekTo(startTime, endTime);
        }
    }

    public void notifyPageItemChanged(PageEntity page, int position, long itemId) {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            fragment.addPageAnnotation(page, position, itemId);
        }
    }

    /**
     * -1 means the pager view does not exist yet.
     */
    protected int getCurrentPageIndex() {
        return pagerView != null ? pagerView.getCurrentItem() : -1;
    }

    /**
     * Reads the entity at the pager's current index from the adapter; null when the adapter isn't
     * built.
     */
    public EntityBase getCurrentPage() {
        final int position = getCurrentPageIndex();
        return pagerAdapter != null ? pagerAdapter.getPageAt(position) : null;
    }

    /**
     * The primary fragment is one made by FilePagerAdapter.getItem, a PageItemFragment for each
     * found page.
     */
    public PageFragment getPageFragment() {
        if (pagerAdapter == null) {
            return null;
        }
        return (PageFragment) pagerAdapter.getPrimaryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getString(ARG_OBJECT_ID);
            pageId = savedInstanceState.getString(ARG_PAGE_ID);
            isFileShare = savedInstanceState.getBoolean(ARG_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        pagerView = (BinderPager) rootView.findViewById(R.id.pager);
        // Applies the flag stored by setSwitchEnabled, which may have been called before this view
        // existed.
        pagerView.setPageSwitchEnabled(pageSwitchable);
        pagerView.setOffscreenPageLimit(0);
        pagerAdapter = new FilePagerAdapter(getChildFragmentManager(), this);
        pagerController = new PagerParams();
        // A Binder2 for objectId is stored in PagerParams as the pager's tag before the adapter is
        // attached, so objectId must already be set through setObjectId or restored in onCreate.
        Binder2 binder = new Binder2();
        binder.setObjectId(objectId);
        pagerController.setBinder(binder);
        pagerView.setTag(pagerController);
        pagerView.setAdapter(pagerAdapter);
        // Core pager events are not acted on: onFinished only logs, and canClose always answers
        // false.
        final PagerView.Listener corePagerListener = new PagerView.Listener() {
            @Override
            public void onItemsLoaded(List<EntityBase> list) {

            }

            @Override
            public void onFileSelected(BinderFile file) {

            }

            @Override
            public void onPageChanged(int index) {

            }

            @Override
            public void onFinished() {
                Log.w(TAG, "notifyPagerEmpty");
            }

            @Override
            public boolean canClose() {
                return false;
            }
        };

        pagerView.setOnCorePagerListener(corePagerListener);
        pagerView.setOnPageContainerListener(new BinderPager.PageContainerListener() {
            @Override
            public void onTextSelected(String text) {
                // requireActivity throws IllegalStateException if the fragment is detached when
                // text is selected.
                DimenUtil.openLink(requireActivity(), text);
            }

            @Override
            public void onOpenFile(String link, String filename) {
                // After the file is shown, the listener gets action 10 with parameter 0 for the
                // stored pageId, but only while page switching is enabled.
                DimenUtil.viewFile(requireActivity(), Uri.parse(link));
                if (pageSwitchable && listener != null) {
                    listener.onPageAction(pageId, 10, 0L);
                }
            }

            @Override
            public void onSingleTapConfirmed(MotionEvent event) {

            }

            @Override
            public void onDoubleTap(MotionEvent event) {

            }
        });

        pagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The entity at the selected position is cast to PageEntity before it reaches the
                // listener.
                PageEntity page = (PageEntity) pagerAdapter.getPageAt(position);
                if (listener != null) {
                    listener.onPageSelected(page);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // isFileShare must be set before the view is created for this registration to happen;
        // onDestroyView removes it.
        if (isFileShare && getShareManager() != null) {
            getShareManager().addChatListener(this);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Views and the listener are cleared before super.onDestroyView; the chat listener is
        // removed last, and only when file share mode is on and a session still exists.
        clearViews(rootView);
        clearListener();
        super.onDestroyView();
        if (isFileShare && getShareManager() != null) {
            getShareManager().removeChatListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_OBJECT_ID, objectId);
        outState.putString(ARG_PAGE_ID, pageId);
        outState.putBoolean(ARG_MODE, isFileShare);
    }

    /**
     * The setters only store values; objectId and the file share mode take effect at the next
     * onCreateView, and pageId is read when a file is opened.
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setFileShare(boolean fileShare) {
        this.isFileShare = fileShare;
    }

    public void setListener(FileShareCallback listener) {
        this.listener = listener;
    }

    /**
     * Changes the live pager when there is one and stores the flag for a later onCreateView and
     * for onOpenFile.
     */
    public void setSwitchEnabled(boolean enabled) {
        if (pagerView != null) {
            pagerView.setPageSwitchEnabled(enabled);
        }
        pageSwitchable = enabled;
    }

    /**
     * Unlike getCurrentPage, this asks the listener instead of reading the pager; null with no
     * listener.
     */
    public PageEntity getCurrentEntity() {
        if (listener != null) {
            return listener.getCurrentPage();
        }
        return null;
    }

    @Override
    public void onImageToolSelected() {
        if (listener != null) {
            listener.onNavigateBack();
        }
    }

    @Override
    public void onFontChanged(StringCallback callback, final String text) {

    }

    @Override
    public void onSave() {
    }

    /**
     * Query callbacks answer with fixed values: no file is supported, the signature never counts
     * as empty, and heights and branding color are 0.
     */
    @Override
    public boolean isFileSupported(String uri) {
        return false;
    }

    @Override
    public boolean isSignatureEmpty() {
        return false;
    }

    @Override
    public void onSignatureCleared() {

    }

    @Override
    public void setSignBarEnabled(boolean enabled) {

    }

    @Override
    public void setSignBarPosition(float x, float y) {

    }

    /**
     * Only the rect, type and completed flag reach onShapeDrawn; the color is not passed on.
     */
    @Override
    public void addShape(RectF rectF, ElementType2 type, boolean completed, int color) {
        if (listener != null) {
            listener.onShapeDrawn(rectF, type, completed);
        }
    }

    @Override
    public void setShapeDrawTool(ElementType2 type) {

    }

    @Override
    public void startShapeDraw(TextTagData data, float textSize, float baseFactor) {

    }

    @Override
    public void updateSignArea(boolean visible, RectF rectF) {
        // Reports the sign area's visibility and bounds as the selection rect.
        if (listener != null) {
            listener.onSelectionRectChanged(visible, rectF);
        }
    }

    @Override
    public void hideSignBar() {
        if (listener != null) {
            // Hiding the sign bar reaches the listener as a save request.
            listener.onSaveRequested();
        }
    }

    @Override
    public void addTextBox(String text, float color, float opacity, Integer fontSize, float x, Integer y, float z, Typeface font) {

    }

    @Override
    public void addSignature(BinderFile file) {

    }

    @Override
    public void resetTool() {

    }

    @Override
    public void finishEditing() {

    }

    @Override
    public void clearSignature() {

    }

    @Override
    public void showMessage(String errorMessage) {

    }

    @Override
    public void showUploadProgress(String uploadId, long uploadedBytes, long totalBytes) {

    }

    @Override
    public void setFontSize(Integer fontSize, float alignment) {

    }

    @Override
    public void dismissSignPad() {
        if (listener != null) {
            listener.onPanelDismissed();
        }
    }

    @Override
    public void deleteSelected() {

    }

    /**
     * Undo and redo enabled states go straight to the listener.
     */
    @Override
    public void setRedoEnabled(boolean enabled) {
        if (listener != null) {
            listener.onRedoStateChanged(enabled);
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (listener != null) {
            listener.onUndoStateChanged(enabled);
        }
    }

    @Override
    public void clearElementSelection(String text) {
        // The text given when a selection is cleared is delivered as a listener message.
        if (listener != null) {
            listener.onMessage(text);
        }
    }

    @Override
    public void setAnnotationStyle(BinderElement element) {

    }

    @Override
    public void refreshView() {

    }

    @Override
    public void addTextAnnotation(String itemId, String url, String link, long size, String text, String color) {

    }

    @Override
    public void showBubbleTag(BubbleTagData data) {
        // Adding a bubble tag maps to onBubbleTagAdded, removing one to onBubbleTagAction.
        if (listener != null) {
            listener.onBubbleTagAdded(data);
        }
    }

    @Override
    public void onLaserPointerMoved(String pageId, int startTime, int endTime) {
        if (listener != null) {
            // Uses the pageId argument, not the field; the int times are widened to long.
            listener.onRangeSelected(pageId, startTime, endTime);
        }
    }

    @Override
    public void onStrokeAdded(SvgElement stroke) {

    }

    @Override
    public float getToolBarHeight() {
        return 0;
    }

    /**
     * Reads the stored signature path from the application's private shared preferences, null when
     * the key was never written; requireActivity throws when the fragment is detached.
     */
    @Override
    public String getSignaturePath() {
        final Context context = requireActivity();
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getString("KEY_SIGNATURE_PATH", null);
        }
        return null;
    }

    @Override
    public void removeBubbleTag(BubbleTagData data) {
        if (listener != null) {
            listener.onBubbleTagAction(data);
        }
    }

    @Override
    public int getBrandingColor() {
        return 0;
    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public void setPageListener(CommentPosition position) {

    }

    @Override
    public String getInitialsPath() {
        // Initials path and date formatting give callers null.
        return null;
    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    @Override
    public void hideKeyboard() {

    }
}
