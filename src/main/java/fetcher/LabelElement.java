package fetcher;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Glide fetcher of a page's thumbnail: the downloaded thumbnail file, fetched first when the page
 * has none yet.
 */
public class LabelElement implements DataFetcher<InputStream> {

    private final PageEntity page;
    private InputStream stream;
    private volatile boolean cancelled;

    public LabelElement(PageEntity page) {
        this.page = page;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
        String path = page.getThumbnailPath();
        if (path != null && new File(path).isFile()) {
            open(path, callback);
            return;
        }
        page.initThumbnailPath(new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String id, String value) {
                if (!cancelled) {
                    open(value, callback);
                }
            }

            @Override
            public void onError(String id, int errorCode, String errorMessage) {
                callback.onLoadFailed(new IOException("thumbnail " + errorCode + ": " + errorMessage));
            }
        });
    }

    private void open(String path, DataCallback<? super InputStream> callback) {
        try {
            stream = new FileInputStream(path);
            callback.onDataReady(stream);
        } catch (FileNotFoundException e) {
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }
}
