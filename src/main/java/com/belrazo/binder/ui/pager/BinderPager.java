/*
 * A ViewPager of page fragments that decides when a swipe may switch pages and reloads its page
 * list through a PagerPresenter. It intercepts a gesture only when switching is enabled and the
 * primary fragment is neither playing nor drawing. The touch must also start inside an edge strip,
 * or be a one-finger move past the touch slop on a page that allows switching. On attach to a
 * window it creates and attaches the presenter and registers on the default EventBus; on detach it
 * cleans up and unregisters. reloadPages replaces each file with its pages, passes the list to the
 * adapter, then tries to keep the current page or its file selected.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import app.callback.Callback;
import app.payload.Envelope;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BinderPager extends ViewPager implements PagerView {
    /**
     * Created in init, and again on attach if a detach has nulled it; each use checks for null
     * first.
     */
    protected PagerPresenter pageHelper;
    private static final String TAG = BinderPager.class.getSimpleName();

    /**
     * Both are in px: leftEdge is 25dp, and rightEdge is the screen width minus leftEdge. They are
     * recomputed on every configuration change.
     */
    private int leftEdge, rightEdge; // The touch edge to switch the page
    private Point touchDown = new Point(); // The touch down point
    private PagerView.Listener listener;
    private boolean pageSwitchEnabled = true; // Whether we could switch page
    /**
     * Set true by setCurrentItem(int) and setCurrentItemImmediately, set to the smoothScroll
     * argument by the two-argument form, and set false by disableAutoScroll on each touch down.
     */
    private boolean settingCurrentItem = true;
    private PageContainerListener containerListener;


    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        Log.d(TAG, "init(context) ");
        initTouchEdge(context);

        createHelper();
    }

    protected void createHelper() {
        pageHelper = new PagerPresenterImpl();
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; e.g. 25dp at density 1.5 is 37.5,
     * plus 0.5 gives 38.
     */
    protected int dpToPx(Context context, float dpi) {
        float scale = context.getResources().getDisplayMetrics().density;
        float pixels = (dpi * scale + 0.5f);
        return (int) pixels;
    }

    /**
     * Init the touch edges used to switch pages
     */
    protected void initTouchEdge(Context context) {
        // getScreenWidthPx returns dp, so it is converted back to px here. E.g. 1080 px at 480 dpi
        // is 360dp; at density 3.0 that gives 1080.5, truncated to 1080. leftEdge is then 75 and
        // rightEdge is 1005.
        int screenWidth = dpToPx(context, getScreenWidthPx(context));
        leftEdge = dpToPx(context, 25);
        rightEdge = screenWidth - leftEdge;

        Log.d(TAG, "initTouchEdge(), mLeftEdge={}px, mRightEdge={}px, screenWidth={}px",
                leftEdge, rightEdge, screenWidth);
    }

    /**
     * The result is in dp, not px: pixels / (densityDpi / 160). The metrics' width is used in every
     * rotation, so this is the width of the display in its current rotation.
     */
    protected int getScreenWidthPx(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            dm = context.getResources().getDisplayMetrics();
            return (int) (dm.widthPixels / (getScreenDensityDpi(context) / 160F));
        } else {
            dm = context.getResources().getDisplayMetrics();
            return (int) (dm.widthPixels / (getScreenDensityDpi(context) / 160F));
        }
    }

    protected int getScreenDensityDpi(Context context) {
        if (context == null) {
            // A null context yields 0 instead of throwing.
            return 0;
        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.densityDpi;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The edges depend on the screen width, so they are recomputed after a rotation or other
        // configuration change.
        initTouchEdge(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The helper is attached before bus registration. A helper nulled by
        // onDetachedFromWindow is created again here.
        if (pageHelper == null) {
            createHelper();
        }
        attachHelper();
        registerBus();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pageHelper != null) {
            // cleanup runs before detach, and the helper is then dropped so the next attach builds
            // a new one.
            pageHelper.cleanup();
            pageHelper.detach();
            pageHelper = null;
        }
        // Pairs with the registerBus call in onAttachedToWindow, so no events arrive while
        // detached.
        unregisterBus();
        super.onDetachedFromWindow();
    }

    /**
     * Returns <code>false</code> while page switching is disabled through
     * <code>pageSwitchEnabled</code> or while the primary fragment is playing or drawing,
     * so the touch events are left to the child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without a primary fragment, no touch is intercepted and the children get every event.
        if (getPrimaryFragment() == null) {
            return false;
        }

        if (!pageSwitchEnabled || getPrimaryFragment().isPlaying() || getPrimaryFragment().isDrawing()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each touch down sets settingCurrentItem to false through disableAutoScroll.
            disableAutoScroll();
            // Save the touch point
            touchDown.x = (int) event.getX();
            touchDown.y = (int) event.getY();

            // Start to switch page if the touch point edge to the screen.
            if ((touchDown.x < leftEdge) || (touchDown.x > rightEdge)) {
                // An edge touch is taken at once, unless the current page has type 20 or 60, in
                // which case hasPageSwitchBlocked is true and the touch is declined.
                return hasPageSwitchBlocked() == false;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Cleared so that a later move is not measured from this gesture's down point.
            touchDown.x = 0;
            touchDown.y = 0;
        }

        // canSwitchPage also rejects page types 20, 60 and 90 and a drawing primary fragment.
        // Rejected pages and multi-finger moves fall through to the ViewPager's own handling.
        if (event.getAction() == MotionEvent.ACTION_MOVE && canSwitchPage()) {
            // When it has more than 1 finger in the screen, it's not switching page.
            if (event.getPointerCount() == 1) {
                ViewConfiguration vc = ViewConfiguration.get(getContext());
                int touchSlop = vc.getScaledTouchSlop();
                // Ignore the event if the move distance is smaller than touch slop
                Point p2 = new Point((int) event.getX(), (int) event.getY());
                // Only horizontal distance counts. E.g. with a down at x=100 and a slop of 24, a
                // move to x=120 is not intercepted but a move to x=130 is.
                if (Math.abs(p2.x - touchDown.x) < touchSlop) {
                    // If the move distance is smaller the touch slop, return false,
                    // not switching page
                    return false;
                } else {
                    // If the move distance is bigger than touch slop, return true,
                    // switching page
                    return true;
                }
            }
        }
        // Exceptions from the ViewPager's own interception are printed, and the event is then not
        // intercepted.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Swallows an IllegalArgumentException thrown by the pager's touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            int action = event.getAction();
        }
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        // After a swallowed exception the event is still reported as consumed.
        return true;
    }

    public void setOnCorePagerListener(PagerView.Listener listener) {
        this.listener = listener;
    }

    public void setOnPageContainerListener(PageContainerListener listener) {
        this.containerListener = listener;
    }

    /**
     * Enable/Disable page switching
     *
     * @param flag
     *         true to enable, false to disable
     */
    public void setPageSwitchEnabled(boolean flag) {
        pageSwitchEnabled = flag;
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void selectItem(final EntityBase pageEntity) {
        Log.d(TAG, "jumpTo page=" + pageEntity);
        PageFragmentAdapter adapter = (PageFragmentAdapter) getAdapter();
        if (adapter != null) {
            // An entity not found in the adapter falls back to position 0.
            int pos = adapter.getPagePosition(pageEntity);
            if (pos == -1) {
                pos = 0;
            }

            setCurrentItem(pos, true);
            // A jump to position 0 always reports onPageChanged(0) here, whether or not the
            // current item actually moved.
            if (pos == 0 && listener != null) {
                listener.onPageChanged(0);
            }
        }
    }

    public void attachHelper() {
        if (pageHelper != null) {
            // The view's tag supplies the parameters only when it is a PagerParams; attachPager is
            // called in either case.
            Object obj = getTag();
            if (obj instanceof PagerParams) {
                pageHelper.attachView((PagerParams) obj);
            }
            pageHelper.attachPager(this);
        }
    }

    @Override
    public void setListItems(List<EntityBase> pages) {
        Log.d(TAG, "setListItems pages=" + pages);

        if (listener != null) {
            // The listener sees the full list before the adapter receives it.
            listener.onItemsLoaded(pages);
        }

        PageFragmentAdapter adapter = (PageFragmentAdapter) getAdapter();
        if (adapter != null) {
            adapter.setPages(pages);
        }
    }

    @Override
    public <T> void appendPages(List<T> pages) {
        // Only the first item is looked at, and only a BinderFile is reported; a null or empty
        // list does nothing.
        if (pages == null || pages.isEmpty()) {
            return;
        }
        T pageObj = pages.get(0);

        if (listener != null) {
            if (pageObj instanceof BinderFile) {
                listener.onFileSelected((BinderFile) pageObj);
            }
        }

    }

    @Override
    public <T> void updatePages(List<T> updatePages) {
        // The argument is not read; a full reload runs that tries to keep the current page.
        reloadPages(true);
    }

    @Override
    public <T> void replacePages(List<T> addedPages) {
        // isReloadEnabled returns false in this class, so the reload runs unless a subclass
        // overrides it to return true.
        if (isReloadEnabled() == false) {
            reloadPages(false);
        }

    }

    @Override
    public void clear() {
        reloadPages(false);
    }

    public void reload() {
        reloadPages(false);
    }

    /**
     * keepCurrent asks that the current page still be present after loading. If it is gone and the
     * listener agrees to close, the callback returns before any reselection or notification.
     */
    protected void reloadPages(boolean keepCurrent) {
        if (pageHelper != null) {
            // Captured before the asynchronous load so it can be found again in the new list; it
            // is null when the current index is out of range.
            final EntityBase currentPage = ((PageFragmentAdapter) BinderPager.this
                    .getAdapter()).getPageAt(BinderPager.this.getCurrentItem());

            pageHelper.loadPages(new Callback<List<EntityBase>>() {
                @Override
                public void onCompleted(List<EntityBase> items) {
                    List<EntityBase> pages = new ArrayList<EntityBase>();
                    // A file with pages is replaced by its pages in order, a file with no pages
                    // stays as one entry, and other entities pass through. E.g. [fileA(p1,p2),
                    // pageX, fileB()] becomes [p1, p2, pageX, fileB].
                    for (EntityBase item : items) {
                        if (item instanceof BinderFile) {
                            Log.d(TAG, "reload is file : " + item);

                            BinderFile file = (BinderFile) item;
                            List<PageEntity> items2 = new ArrayList<>(file.getPages());
                            if (items2 == null || items2.isEmpty()) {
                                pages.add(item);
                            } else {
                                Log.d(TAG, "reload is file : pages = " + items2);
                                pages.addAll(file.getPages());
                            }
                        } else {
                            Log.d(TAG, "reload is page : " + item);
                            pages.add(item);
                        }
                    }

                    Log.d(TAG, "reload 1 is page size : " + pages.size());
                    setListItems(pages);

                    // Starts as keepCurrent. It is cleared when the current entity, or the file it
                    // belongs to or holds, is found in the new list by reference or by id.
                    boolean deleteStatus = keepCurrent;
                    if (deleteStatus && currentPage != null) {
                        if (currentPage instanceof PageEntity) {
                            int pagesCount = pages.size();
                            for (int i = 0; i < pagesCount; i++) {
                                EntityBase item = pages.get(i);
                                if (item instanceof PageEntity) {
                                    if ((item == currentPage)
                                            || item.getId().equals(currentPage.getId())) {
                                        deleteStatus = false;
                                        break;
                                    }
                                } else if (item instanceof BinderFile) {
                                    // A file entry in the list counts as a match for a current
                                    // page that belongs to that file.
                                    BinderFile file = (BinderFile) ((PageEntity) currentPage)
                                            .getFile();
                                    if (file != null && ((item == file) // Pointer is same
                                            || item.getId().equals(file.getId()))) { // ID is same
                                        deleteStatus = false;
                                        break;
                                    }
                                }
                            }
                        } else if (currentPage instanceof BinderFile) {
                            int pagesCount = pages.size();
                            for (int i = 0; i < pagesCount; i++) {
                                EntityBase item = pages.get(i);
                                if (item instanceof BinderFile) {
                                    if ((item == currentPage)
                                            || item.getId().equals(currentPage.getId())) {
                                        deleteStatus = false;
                                        break;
                                    }
                                } else if (item instanceof PageEntity) {
                                    BinderFile file = ((PageEntity) item).getFile();
                                    if (file != null && ((currentPage == file) // Pointer is same
                                            || currentPage.getId().equals(file.getId()))) { // ID is same
                                        deleteStatus = false;
                                        break;
                                    }
                                }
                            }
                        }
                        // The current entity is gone. If canClose returns true the reload ends
                        // here; otherwise the flag is cleared and the normal reselection runs.
                        if (deleteStatus) {
                            if (listener != null && listener.canClose()) {
                                return;
                            }
                            deleteStatus = false;
                        }
                    }

                    // When keepCurrent is false the flag is false, so the previous entity is
                    // reselected if it is still listed.
                    if (currentPage != null && !deleteStatus) {
                        int position = ((PageFragmentAdapter) BinderPager.this.getAdapter())
                                .getPagePosition(currentPage);

                        // A file that was replaced by its pages is no longer in the list itself,
                        // so its first page is looked up instead.
                        if (position == -1 && currentPage instanceof BinderFile) {
                            PageEntity pageEntity = ((BinderFile) currentPage).getFirstPage();
                            if (pageEntity != null) {
                                position = ((PageFragmentAdapter) BinderPager.this.getAdapter())
                                        .getPagePosition(pageEntity);
                            }
                        }

                        if (position != -1) {
                            BinderPager.super.setCurrentItem(position, false);
                        }

                    }

                    if (listener != null) {
                        // The flag can still be true here only when keepCurrent was set and there
                        // was no current page; in that case an empty list triggers no callback.
                        if (!pages.isEmpty()) {
                            listener.onPageChanged(BinderPager.this.getCurrentItem());
                        } else if(!deleteStatus) {
                            listener.onFinished();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // canClose is consulted only for code 400 with this exact message; every error
                    // is logged.
                    if (listener != null && errorCode == 400 && "item object not found".equals(msg)) {
                        listener.canClose();
                    }
                    Log.e(TAG, "reload(), errorCode={}, message={}", errorCode, msg);
                }
            });
        }
    }

    @Override
    public void setCurrentItem(int item) {
        Log.d(TAG, "setCurrentItem position=" + item);
        super.setCurrentItem(item);
        settingCurrentItem = true;
    }

    public void setCurrentItemImmediately(int item) {
        Log.d(TAG, "setCurrentItem position=" + item);
        super.setCurrentItem(item, false);
        settingCurrentItem = true;
    }

    /**
     * smoothScroll is only stored in settingCurrentItem; the item is set through the one-argument
     * ViewPager call.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        Log.d(TAG, "setCurrentItem position=" + item + " changedByCode=" + smoothScroll);
        settingCurrentItem = smoothScroll;
        super.setCurrentItem(item);
    }

    /**
     * True when the current page has type 20 or 60; without an adapter nothing is blocked.
     */
    private boolean hasPageSwitchBlocked() {
        PageFragmentAdapter adapter = (PageFragmentAdapter) getAdapter();
        int currentItem = super.getCurrentItem();

        if (adapter != null) {
            boolean blocked;
            EntityBase page = adapter.getPageAt(currentItem);
            blocked = isFilePage(page);
            return blocked;
        }

        return false;
    }

    /**
     * Switching is refused on page types 20, 60 and 90 and while the primary fragment is drawing;
     * it is allowed when there is no adapter or no primary fragment.
     */
    protected boolean canSwitchPage() {
        PageFragmentAdapter adapter = (PageFragmentAdapter) getAdapter();
        int currentItem = super.getCurrentItem();

        if (adapter != null) {
            boolean blocked;
            EntityBase page = adapter.getPageAt(currentItem);
            blocked = isFilePage(page);
            if (blocked) {
                return false;
            }

            blocked = isSpecialPage(page);
            if (blocked) {
                return false;
            }

            PageFragment fragment = (PageFragment) adapter.getPrimaryFragment();
            if (fragment != null) {
                return !fragment.isDrawing();
            }
        }

        return true;
    }

    protected boolean isFilePage(EntityBase page) {
        if (page instanceof PageEntity) {
            int type = ((PageEntity) page).getPageType();
            return type == 20 || type == 60;
        }

        return false;
    }

    protected boolean isSpecialPage(EntityBase page) {
        if (page instanceof PageEntity) {
            int type = ((PageEntity) page).getPageType();
            return type == 90;
        }

        return false;
    }

    protected boolean isReloadEnabled() {
        // A subclass returning true makes replacePages skip its reload.
        return false;
    }

    protected PageFragment getPrimaryFragment() {
        Log.d(TAG, "getPrimaryFragment ");
        PageFragmentAdapter adapter = (PageFragmentAdapter) getAdapter();
        if (adapter != null) {
            return (PageFragment) adapter.getPrimaryFragment();
        }
        return null;
    }

    public void reloadHelper() {
        if (pageHelper != null) {
            pageHelper.load();
        }
    }

    public void setPageSwitchable(boolean pageSwitchable) {
        getPrimaryFragment().setDimmed(pageSwitchable);
    }

    public void disableAutoScroll() {
        settingCurrentItem = false;
    }

    protected void registerBus() {
        EventBus.getDefault().register(this);
    }

    protected void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(Envelope env) {
        // Kinds 501 to 504 map to the container listener's four callbacks, and other kinds are
        // ignored. The payload is cast to what each callback takes: a MotionEvent, a String, or a
        // map with url and fileName keys.
        switch (env.getKind()) {

            case 504:
                if (containerListener != null) {
                    containerListener.onDoubleTap((MotionEvent) env.payload);
                }
                break;

            case 501:
                if (containerListener != null) {
                    containerListener.onSingleTapConfirmed((MotionEvent) env.payload);
                }
                break;

            case 503:
                if (containerListener != null) {
                    containerListener.onTextSelected((String) env.payload);
                }
                break;

            case 502:
                if (containerListener != null) {
                    Map<String, String> payload = (Map<String, String>) env.payload;
                    containerListener.onOpenFile(payload.get("url"), payload.get("fileName"));
                }
                break;
        }
    }

    /**
     * Receives taps, text selections and open-file requests relayed from the event bus by
     * onSubscribeEvent.
     */
    public interface PageContainerListener {
        /**
         * Called on a confirmed single tap in the page container.
         */
        void onSingleTapConfirmed(MotionEvent event);

        /**
         * Called on a double tap in the page container.
         */
        void onDoubleTap(MotionEvent event);

        /**
         * Called with the selected text.
         */
        void onTextSelected(String text);

        /**
         * Called to open a file url with its file name.
         */
        void onOpenFile(String url, String fileName);
    }
}
