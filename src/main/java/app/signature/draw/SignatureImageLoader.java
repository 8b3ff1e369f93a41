package app.signature.draw;

import android.text.TextUtils;

import app.svg.SignatureFieldElement;

/**
 * This class manages a signature.
 */
public class SignatureImageLoader extends AbstractSignatureTool<SignatureFieldElement> {

    /**
     * An empty or null path counts as no signature and is reported to the source instead of being
     * set.
     */
    @Override
    protected void loadSignature() {
        String path = source.getSignaturePath();
        if (!TextUtils.isEmpty(path)) {
            setSignaturePath(path);
            invalidate();
        } else {
            source.onNoSignature();
        }
    }

    @Override
    protected SignatureFieldElement createElement() {
        return new SignatureFieldElement();
    }
}
