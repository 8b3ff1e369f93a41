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
 * E-sign element kinds, and texts about the signing of a signature file shown in feed messages.
 */
public final class ElementTypes {

    private ElementTypes() {
    }

    /**
     * The svg tag type of the signature element (ImagePageContainer / PageElementPresenter add and
     * sign it through the signature path).
     */
    public static final int SIGNATURE = 100;

    /**
     * The e-sign field elements, told apart by their hit padding (app.svg): the signature field
     * (SignatureFieldElement, 30), the text field (TextShape, 80) and the check field
     * (SignElement2, 100).
     */
    private static final int SIGNATURE_FIELD = 30;
    private static final int TEXT_FIELD = 80;
    private static final int CHECK_FIELD = 100;

    public static boolean isSignature(int svgTagType) {
        return svgTagType == SIGNATURE;
    }

    public static boolean isSignatureType(int type) {
        return type == SIGNATURE_FIELD || type == TEXT_FIELD || type == CHECK_FIELD;
    }

    /**
     * Sign fields keep a frame the user can move and resize while editing.
     */
    public static boolean hasEditableFrame(int hitPadding) {
        return isSignatureType(hitPadding);
    }

    /**
     * The text field has a fixed box: its font shrinks until the text fits (TextShape).
     */
    public static boolean isFixedSizeType(int hitPadding) {
        return hitPadding == TEXT_FIELD;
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
