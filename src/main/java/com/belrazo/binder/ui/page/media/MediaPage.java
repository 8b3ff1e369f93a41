package com.belrazo.binder.ui.page.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import app.payload.Envelope;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.core.R;
import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class MediaPage extends BasePageView implements MediaView, View.OnClickListener {
    private BackgroundLayer backgroundLayer;
    private ActionLayer actionLayer;

    private ImageButton playButton;
    private MediaPresenter presenter;

    public MediaPage(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {
        backgroundLayer = super.findViewById(R.id.background);
        actionLayer = super.findViewById(R.id.top);
        playButton = super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        presenter = new MediaPresenterImpl();
    }

    @Override
    public void onPageUpdated(PageEntity pageEntity, int action, long ts) {
        if (pageEntity == null || currentElement == null) {
            return;
        }
        if (pageEntity != currentElement && !TextUtils.equals(pageEntity.getId(), currentElement.getId())) {
            return;
        }
        if (presenter != null) {
            presenter.handleEvent(pageEntity, action, ts);
        }
    }

    @Override
    public void showMessage(String message) {
        if (backgroundLayer != null) {
            backgroundLayer.setImageURI(Uri.parse(message));
        }
    }

    @Override
    public void openExternal(String message) {
        Envelope envelope = Envelope.createWithPayload(this, 503, message);
        EventBus.getDefault().post(envelope);
    }

    @Override
    public void setProgress(int download, int total) {
        if (actionLayer != null) {
            actionLayer.updateProgress(download, total);
        }
    }

    @Override
    public void openFile(String url, String name) {
        Map<String, String> payload = new HashMap<>();
        payload.put("url", url);
        payload.put("fileName", name);
        Envelope envelope = Envelope.createWithPayload(this, 502, payload);
        EventBus.getDefault().post(envelope);
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null) {
            actionLayer.hideProgress();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Object tag = super.getTag();
        if (tag instanceof PageEntity) {
            currentElement = (PageEntity) tag;
            presenter.bind(currentElement);
        } else if (tag instanceof BinderFile) {
            BinderFile binderFile = (BinderFile) tag;
            PageEntity pageEntity = binderFile.getFirstPage();
            if (pageEntity != null) {
                currentElement = pageEntity;
                presenter.bind(currentElement);
            }
        }

        presenter.attachView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.cleanup();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_play) {
            if (presenter != null) {
                presenter.play();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (!visible) {
            presenter.handleEvent(currentElement, 0, System.currentTimeMillis());
        }
    }

    @Override
    public void showProgress() {
        if (actionLayer != null) {
            actionLayer.showProgress();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_media_page;
    }
}
