package app.sign;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;

import java.util.ArrayList;
import java.util.List;

import app.util.UserNameUtil;

/**
 * Texts about the signing of a signature file shown in feed messages.
 */
public final class ElementTypes {

    private ElementTypes() {
    }

    /** The names of the signees of the feed's signature file, comma separated ("" without a file). */
    public static String getSignatureSummary(BinderFeed feed) {
        SignatureFile file = feed == null ? null : feed.getFeedSignatureFile();
        if (file == null) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (SignatureRequest signee : file.getSignees()) {
            UserBase actor = signee.getActor();
            String name = actor == null ? null : UserNameUtil.getDisplayName(actor);
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        return TextUtils.join(", ", names);
    }
}
