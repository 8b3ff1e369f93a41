package fetcher;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;

import request.ThumbnailLoader;

/**
 * Glide fetcher for a {@link ThumbnailLoader}; the loader's errors become load failures.
 */
public class BaseShape implements DataFetcher<InputStream> {

    private final ThumbnailLoader loader;

    public BaseShape(ThumbnailLoader loader) {
        this.loader = loader;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
        try {
            loader.loadThumbnail((fileUrl, errorCode, msg) ->
                    callback.onLoadFailed(new IOException("thumbnail " + errorCode + ": " + msg)));
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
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
