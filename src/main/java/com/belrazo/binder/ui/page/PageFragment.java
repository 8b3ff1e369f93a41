/*
 * Hosts one binder page in a fragment and forwards the pager's annotation, playback, drawing and
 * lifecycle calls to a page view built for that page's type. newInstance packs the entity into the
 * arguments as a parcelable id and name. onCreate rebuilds a BinderFile or BinderPage from them,
 * and then onCreateView picks the page type and asks the page factory for a container. Almost
 * every public method is a null-guarded pass-through, so calls made before the view exists, or
 * after the factory returned no container, are ignored. In sign mode a PagePresenterImpl is
 * created in onCreate and attached in onViewCreated, and its to-do changes come back through
 * PageDataListener to the SignToolCallbacks.
 */
package com.belrazo.binder.ui.page;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.editor.ElementType2;
import app.annotation.TextTagData;
import app.callback.Callback;
import app.sign.SignToolCallbacks;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pager.CoreFileVO;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.util.Log;

import java.util.List;

public class PageFragment extends Fragment implements PageDataListener {
    private static final String TAG = PageFragment.class.getSimpleName();

    /**
     * Rebuilt in onCreate from the arguments with only an id and object id; stays null when the
     * arguments hold neither VO type.
     */
    private EntityBase entity;
    /**
     * Page view made by the factory when the fragment's view is created; null before that or when
     * the factory returns none, which is why nearly every method checks it first.
     */
    public BasePageView pageContainer;

    /**
     * Exists only in sign mode: created in onCreate, given this fragment as its view in
     * onViewCreated, and released in onDestroy.
     */
    private PagePresenter presenter;

    /**
     * Kept here so that a container created later still receives it; onCreate also reads it to
     * decide whether a presenter is made.
     */
    private SignToolCallbacks pageControl;

    /**
     * The entity's object id travels in the VO's name field, and onCreate reads it back the same
     * way. An entity that is neither a BinderFile nor a PageEntity leaves no "entity" argument, so
     * the fragment ends up with a null entity and the default page type.
     */
    public static PageFragment newInstance(@NonNull EntityBase entity, int index) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("position", index);
        if (entity instanceof BinderFile) {
            CoreFileVO vo = new CoreFileVO();
            vo.setId(entity.getId());
            vo.setName(entity.getObjectId());
            args.putParcelable("entity", vo);
        } else if (entity instanceof PageEntity) {
            CorePageVO vo = new CorePageVO();
            vo.setId(entity.getId());
            vo.setName(entity.getObjectId());
            args.putParcelable("entity", vo);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate has already run at this point, so entity is set when the page type is chosen.
        return createRootView2();
    }

    private View createRootView2() {
        RelativeLayout fragmentPageLayout = new RelativeLayout(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fragmentPageLayout.setLayoutParams(params);

        // fallback page type when it cannot be taken from the entity
        int pageType = 1;
        if (entity instanceof PageEntity) {
            Log.i(TAG, "createRootView(), it is a page.");
            pageType = ((PageEntity)entity).getPageType();
        } else if (entity instanceof BinderFile) {
            Log.i(TAG, "createRootView(), it is a file.");
            // A file takes its page type from its first page; when getFirstPage returns null the
            // fallback value of 1 stays.
            PageEntity page = ((BinderFile)entity).getFirstPage();
            if (page != null) {
                pageType = page.getPageType();
            }
        }

        Log.i(TAG, "createRootView(), page type = " + pageType);

        // createPageContainer is overridable and may return null; in that case the empty layout is
        // returned so the fragment still has a root view.
        pageContainer = createPageContainer(pageType);
        if (pageContainer == null) {
            Log.e(TAG, "createRootView mPageContainer is null!");
            return fragmentPageLayout;
        }

        // Hands over a pageControl that was set before the view existed; later changes arrive
        // through setPageControl.
        pageContainer.setPageControl(pageControl);
        // The entity rides on the container as its view tag.
        pageContainer.setTag(entity);

        fragmentPageLayout.addView(pageContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return fragmentPageLayout;
    }

    public void clearContainer() {
        if (pageContainer != null) {
            pageContainer.clearContainer();
        }
    }

    public ElementType2 getAnnotationTool() {
        // Null when there is no container, so callers must cope with a missing tool.
        return pageContainer != null ? pageContainer.getAnnotationTool() : null;
    }

    public String getCurrentElementId() {
        return pageContainer != null ? pageContainer.getCurrentElementId() : null;
    }

    /**
     * With no container the caller's array is left as it was.
     */
    public void getLocationOnScreen(int[] location) {
        if (pageContainer != null) {
            pageContainer.getLocationOnScreen(location);
        }
    }

    @Override
    public void onItemsAdded(List<BinderFeed> todoList) {
        // Both listener methods ignore the list and only tell pageControl that to-dos changed; the
        // local copy keeps the null check and the call on the same reference.
        SignToolCallbacks callbacks = pageControl;
        if (callbacks != null) {
            callbacks.onTodosChanged();
        }
    }

    @Override
    public void onItemsUpdated(List<BinderFeed> todoList) {
        SignToolCallbacks callbacks = pageControl;
        if (callbacks != null) {
            callbacks.onTodosChanged();
        }
    }

    public int getPosition() {
        // Returns -1 when the fragment has no arguments or no stored position, as with a fragment
        // not built by newInstance.
        return getArguments() == null ? -1 : getArguments().getInt("position", -1);
    }

    public void pauseContent() {
        if (pageContainer != null) {
            pageContainer.pauseContent();
        }
    }

    /**
     * Like isReady and isDrawing, reports false while no container exists.
     */
    public boolean isPlaying() {
        return pageContainer != null ? pageContainer.isPlaying() : false;
    }

    public boolean isReady() {
        return pageContainer != null ? pageContainer.isReady() : false;
    }

    public boolean isDrawing() {
        return pageContainer != null ? pageContainer.isDrawing() : false;
    }

    public void seekTo(long elapsedTime, long duration) {
        if (pageContainer != null) {
            pageContainer.seekTo(elapsedTime, duration);
        }
    }

    public void releaseContent() {
        if (pageContainer != null) {
            pageContainer.releaseContent();
        }
    }

    public void addBubbleTag(BubbleTagData bubbleTagData) {
        if (pageContainer != null) {
            pageContainer.addBubbleTag(bubbleTagData);
        }
    }

    public void selectElement(String eid) {
        if (pageContainer != null) {
            pageContainer.onElementSelected(eid);
        }
    }

    public void addPageAnnotation(PageEntity entity, int signerStatus, long todoId) {
        if (pageContainer != null) {
            pageContainer.addPageAnnotation(entity, signerStatus, todoId);
        }
    }

    public void clearSelection() {
        if (pageContainer != null) {
            pageContainer.clearSelection();
        }
    }

    public void removeElement(String eid) {
        if (pageContainer != null) {
            pageContainer.removeElement(eid);
        }
    }

    public void selectAnnotationTool(ElementType2 annotationTool) {
        // The tool is set only when it differs from the current one, except for Image, which is
        // set again on every call. For example, choosing Text twice sets it once, while choosing
        // Image twice sets it twice.
        if (pageContainer != null && (pageContainer.getAnnotationTool() != annotationTool || annotationTool == ElementType2.Image)) {
            pageContainer.setAnnotationTool(annotationTool);
        }

        // Each selection of Text or AudioBubble resets the text style to fixed defaults (font size
        // 50, no font family), even when the tool was already active. With no container,
        // setTextTagData drops the style.
        if (annotationTool == ElementType2.Text ||
                annotationTool == ElementType2.AudioBubble) {

            // set style info
            TextTagData textTagData = new TextTagData();
            textTagData.fillColor = 0xff000000;
            textTagData.fontFamily = null;
            textTagData.fontSize = 50;
            setTextTagData(textTagData);
        }
    }

    public void setAnnotationColor(int color) {
        if (pageContainer != null) {
            pageContainer.setColor(color);
        }
    }

    public void setPageControl(SignToolCallbacks pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        // The value is stored before it is forwarded, so a container created later in
        // createRootView2 also gets it. It must be set before onCreate for sign mode to create a
        // presenter.
        this.pageControl = pageControl;
        if (pageContainer != null) {
            pageContainer.setPageControl(pageControl);
        }
    }

    public void setPositionCommentEnabled(boolean enabled) {
        if (pageContainer != null) {
            pageContainer.setPositionCommentEnable(enabled);
        }
    }

    public void setPrimaryEnabled(boolean primary) {
        if (pageContainer != null) {
            pageContainer.setPrimary(primary);
        }
    }

    public void setAnnotationStrokeWidth(float width) {
        if (pageContainer != null) {
            pageContainer.setStrokeWidth(width);
        }
    }

    public void setTextTagData(TextTagData textTagData) {
        if (pageContainer != null) {
            pageContainer.setTextTagData(textTagData);
        }
    }

    public void clearAnnotations() {
        if (pageContainer != null) {
            pageContainer.clearAnnotations();
        }
    }

    public void undoAnnotation() {
        if (pageContainer != null) {
            pageContainer.undoAnnotation();
        }
    }

    public void redoAnnotation() {
        if (pageContainer != null) {
            pageContainer.redoAnnotation();
        }
    }

    public void setDrawingEnabled(boolean enabled) {
        if (pageContainer != null) {
            pageContainer.setDrawingEnabled(enabled);
        }
    }

    /** The picked image goes to the page's image tool. */
    public void addImage(String path) {
        // Only an image page container accepts images; for any other container, or none, the path
        // is dropped.
        if (pageContainer instanceof ImagePageContainer) {
            ((ImagePageContainer) pageContainer).addImage(path);
        }
    }

    public void setCurrentElement(String eid) {
        if (pageContainer != null) {
            pageContainer.setCurrentElementId(eid);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pageContainer != null) {
            pageContainer.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments that newInstance sets; the stored VO type decides whether a
        // BinderFile or a BinderPage is rebuilt.
        Parcelable parcelable = getArguments().getParcelable("entity");
        if (parcelable instanceof CoreFileVO) {
            entity = new BinderFile();
            entity.setId(((CoreFileVO) parcelable).getId());
            entity.setObjectId(((CoreFileVO) parcelable).getName());
        } else if (parcelable instanceof CorePageVO) {
            // a file's page: the page containers take it as a BinderPage
            entity = new BinderPage();
            entity.setId(((CorePageVO) parcelable).getId());
            entity.setObjectId(((CorePageVO) parcelable).getName());
        }

        // Sign mode is checked only here, so the presenter exists only when setPageControl ran
        // before onCreate and reported sign mode.
        if (pageControl != null && pageControl.isSignMode()) {
            presenter = new PagePresenterImpl();
            ((PagePresenterImpl)presenter).setEntity(entity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is released here rather than in onDestroyView, so it outlives a recreated
        // view and is attached again in onViewCreated.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        if (pageContainer != null) {
            pageContainer.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This only detaches the listener; the presenter's data source and loader stay alive until
        // onDestroy.
        if (presenter != null) {
            presenter.onViewDestroyed();
        }
        Log.w(TAG, "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pageContainer != null) {
            pageContainer.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageContainer != null) {
            pageContainer.onResume();
            // Re-sends the current visibility hint, which may have been set before the container
            // existed and so never reached it.
            pageContainer.setUserVisibleHint(getUserVisibleHint());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching makes this fragment the presenter's listener and starts its tag-info fetch.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    public void addPoint(int id, float x, float y, float time, float pressure) {
        if (pageContainer != null) {
            pageContainer.addPoint(id, x, y, time, pressure);
        }
    }

    public void undo() {
        if (pageContainer != null) {
            pageContainer.undo();
        }
    }

    public void finishDrawing() {
        if (pageContainer != null) {
            pageContainer.finishDrawing();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (pageContainer != null) {
            pageContainer.setUserVisibleHint(isVisibleToUser);
        }
    }

    public void clearContent() {
        if (pageContainer != null) {
            pageContainer.clearContent();
        }
    }

    public void setDimmed(boolean dimmed) {
        if (pageContainer != null) {
            // A dimmed page is drawn at half opacity and an undimmed one fully opaque.
            pageContainer.setAlpha(dimmed ? 0.5f : 1.0f);
        }
    }

    public void setEditable(boolean editable) {
        if (pageContainer != null) {
            pageContainer.setEditable(editable);
        }
    }

    public void lockPage() {
        if (pageContainer != null) {
            pageContainer.lockPage();
        }
    }

    public void unlockPage() {
        if (pageContainer != null) {
            pageContainer.unlockPage();
        }
    }

    public void refreshContent() {
        if (pageContainer != null) {
            pageContainer.refreshContent();
        }
    }

    /**
     * With no container the callback is never invoked, so a caller waiting on it gets no reply.
     */
    public void saveAnnotations(Callback<Void> savedCallback) {
        if (pageContainer != null) {
            pageContainer.saveAnnotations(savedCallback);
        }
    }

    public EntityBase getEntity() {
        return entity;
    }

    public BasePageView getPageContainer() {
        return pageContainer;
    }

    protected BasePageView createPageContainer(int pageType) {
        // Subclasses can override this to build another container; it uses getContext, so it only
        // works while the fragment is attached.
        return PageFactoryProvider.getFactory().createPage(getContext(), pageType);
    }

    public boolean isLocationPage() {
        // Page kinds are told apart by the container's class, so both checks return false while no
        // container exists.
        return pageContainer instanceof com.belrazo.binder.ui.page.location.BaseLocationPage;
    }

    public boolean isWebPage() {
        return pageContainer instanceof com.belrazo.binder.ui.page.web.WebPageView;
    }

    public void onFileUpdated(BinderFile file) {
        if (pageContainer != null) {
            pageContainer.onDataChanged(file);
        }
    }

}
