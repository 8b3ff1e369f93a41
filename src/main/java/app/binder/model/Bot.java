/*
 * Holds a bot's name and url as set by its caller, and resolves the url through
 * ProfileInteractorImpl's tag lookup into resolvedUrl.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.EntityBase;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import util.StringUtils;

public class Bot extends EntityBase {

    private String name;
    private String url;
    private String resolvedUrl;

    @Override
    public String toString() {
        return "Bot{" +
                "mName='" + name + '\'' +
                ", mUrl='" + url + '\'' +
                '}';
    }

    /**
     * Returns whatever resolvedUrl holds when the call returns. The lookup's callback stores its
     * result there, and an error leaves the field unchanged. With an empty url no lookup runs, and
     * the field keeps its previous value, which starts as null.
     */
    public String getResolvedUrl() {
        if (!StringUtils.isEmpty(url)) {
            ProfileInteractorImpl.getInstance().fetchTagValue(url, new Callback<String>() {
                @Override
                public void onCompleted(String s) {
                    resolvedUrl = s;
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }
        return resolvedUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
