package com.belrazo.binder.ui.page.media;

import android.os.Handler;
import android.text.TextUtils;

import app.payload.Envelope;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import org.greenrobot.eventbus.EventBus;
import org.apache.commons.lang3.StringUtils;

public class MediaPresenterImpl implements MediaPresenter {
    private PageEntity file;
    private String url;
    private MediaView view;

    private boolean playing = false;

    @Override
    public void handleEvent(PageEntity pageEntity, int current, long ts) {
        if (pageEntity == null || file == null) {
            return;
        }
        if (pageEntity != file && !TextUtils.equals(pageEntity.getId(), file.getId())) {
            return;
        }

        // the first play command starts playback without broadcasting the event
        if (current == 10) {
            if (!playing) {
                playing = true;
                play();
                return;
            }
        } else if (current == 0) {
            playing = false;
        }

        Envelope envelope = Envelope.createPaged(ts, 505, current, 0);
        EventBus.getDefault().post(envelope);
    }

    @Override
    public void attachView(MediaView view) {
        if (file == null) {
            throw new IllegalStateException();
        }
        this.view = view;
        if (StringUtils.isEmpty(url)) {
            loadMedia();
        } else {
            view.showMessage(url);
        }
    }

    private void loadMedia() {
        view.showProgress();
        file.initBackgroundPath(new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String property, String value) {
                if (TextUtils.isEmpty(value)) {
                    // retry until the path is available, while a view is attached
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MediaPresenterImpl.this.view != null) {
                                loadMedia();
                            }
                        }
                    }, 1000);
                } else {
                    url = value;
                    if (MediaPresenterImpl.this.view != null) {
                        MediaPresenterImpl.this.view.hideProgress();
                        MediaPresenterImpl.this.view.showMessage(value);
                    }
                }
            }

            @Override
            public void onProgress(String property, long download, long total) {
                if (MediaPresenterImpl.this.view != null) {
                    MediaPresenterImpl.this.view.setProgress((int) download, (int) total);
                }
            }

            @Override
            public void onError(String property, int error, String message) {
                if (MediaPresenterImpl.this.view != null) {
                    MediaPresenterImpl.this.view.hideProgress();
                }
            }
        });
    }

    @Override
    public void play() {
        if (file == null) {
            return;
        }

        String url = file.getVectorUrl();
        int type = file.getPageType();
        switch (type) {
            case 30:
            case 70:
                view.openFile(url, file.getVectorResourceName());
                break;
            case 40:
                view.openExternal(url);
                break;
        }

    }

    @Override
    public void bind(PageEntity pageEntity) {
        file = pageEntity;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    @Override
    public void release() {
        playing = false;
    }
}
