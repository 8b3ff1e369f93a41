/*
 * Runs the screen where the user draws a signature or initials, or taps one of four font styles to
 * render their name as the image. onCreate reads the arguments (initials mode, anonymous mode,
 * last font, temporary image) and builds the model and presenter. onCreateView wires the buttons
 * and tags each style with its font resource. onViewCreated restores the last font and attaches
 * the presenter, which calls showSignature to load any existing image. On save, a non-empty pad is
 * written through SignatureModel and either uploaded through the presenter or stored in AppConfig.
 * An empty pad either returns the previous path or, after Clear, deletes it. Every outcome
 * finishes the host activity with the path in "KEY_SIGN_FILE_PATH", except when a presenter delete
 * fails.
 */
package app.signature.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.mepsdk.R;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import config.AppConfig;
import core.AppContext;
import app.signature.model.SignatureModel;
import util.UserNames;

import java.io.File;

public class SignatureFragment extends PresenterFragment<SignatureContract> implements SignatureView, View.OnClickListener {

	private final static String TAG = SignatureFragment.class.getSimpleName();

	private View rootView;
	private SignaturePad signaturePad;
	private TextView styleView0;
	private TextView styleView1;
	private TextView styleView2;
	private TextView styleView3;
	private SignatureModel signatureModel;

	/**
	 * True when editing initials rather than a full signature; picks the AppConfig field and the
	 * presenter call used on save.
	 */
	private boolean initialEdit = false;
	private boolean anonymous;
	private int fontId;
	/**
	 * Kept so the previous rendered bitmap can be recycled before a new style is rendered.
	 */
	private Bitmap signatureBitmap;
	/**
	 * Text from the presenter, remembered only in the non-anonymous branch of showSignature; used
	 * as the fallback result path when saving an unchanged signature.
	 */
	private String typedName;
	private Uri tempSignatureUri;
	/**
	 * Set by Clear; decides whether saving an empty pad keeps the old image or deletes it.
	 */
	private boolean cleared = false;


	/**
	 * Drawing is disabled so a font rendering cannot be mixed with freehand strokes; only Clear
	 * enables it again.
	 */
	private void applyFontStyle(String text, Typeface typeface) {
		if (signatureBitmap != null) {
			signatureBitmap.recycle();
			signatureBitmap = null;
		}

		signatureBitmap = SignatureModel.renderTextBitmap(text, typeface);
		signaturePad.setEnabled(false);
		signaturePad.setSignatureBitmap(signatureBitmap);
	}

	/**
	 * A non-empty "full_name" argument overrides the profile name, and an empty profile name falls
	 * back to the display name.
	 */
	private String getDefaultName() {
		String name = ProfileInteractorImpl.getInstance().getCurrentUser().getName();
		if (TextUtils.isEmpty(name)) {
			name = UserNames.getDisplayName(ProfileInteractorImpl.getInstance().getCurrentUser());
		}

		if (getArguments() == null) {
			return name;
		} else {
			String full_name = getArguments().getString("full_name");
			return TextUtils.isEmpty(full_name) ? name : full_name;
		}
	}

	private int getLastFontId() {
		if (getArguments() == null) {
			return 0;
		} else {
			return getArguments().getInt("last_font_id", 0);
		}
	}

	private Uri getTempSignatureUri() {
		if (getArguments() == null) {
			return null;
		} else {
			return getArguments().getParcelable("temp_text_signature_uri");
		}
	}

	/**
	 * Writes the font resource id tagged on the first selected style; with no style selected, no
	 * "font_id" extra is added.
	 */
	private void putFontId(Intent data) {
		if (styleView0.isSelected()) {
			data.putExtra("font_id", (Integer)styleView0.getTag(R.id.style0));
		} else if (styleView1.isSelected()) {
			data.putExtra("font_id", (Integer)styleView1.getTag(R.id.style1));
		} else if (styleView2.isSelected()) {
			data.putExtra("font_id", (Integer)styleView2.getTag(R.id.style2));
		} else if (styleView3.isSelected()) {
			data.putExtra("font_id", (Integer)styleView3.getTag(R.id.style3));
		}
	}

	/**
	 * Passing -1 matches no style, so every style is deselected.
	 */
	private void selectStyle(@IdRes int styleViewId) {
		styleView0.setSelected(styleViewId == R.id.style0);
		styleView1.setSelected(styleViewId == R.id.style1);
		styleView2.setSelected(styleViewId == R.id.style2);
		styleView3.setSelected(styleViewId == R.id.style3);
	}

	/**
	 * fontId is matched against the font resource ids tagged in onCreateView; the default 0 from
	 * getLastFontId matches none and deselects all.
	 */
	private void selectLastFont() {
		if ((Integer) styleView0.getTag(R.id.style0) == fontId) {
			selectStyle(R.id.style0);
		} else if ((Integer) styleView1.getTag(R.id.style1) == fontId) {
			selectStyle(R.id.style1);
		} else if ((Integer) styleView2.getTag(R.id.style2) == fontId) {
			selectStyle(R.id.style2);
		} else if ((Integer) styleView3.getTag(R.id.style3) == fontId) {
			selectStyle(R.id.style3);
		} else {
			selectStyle(-1);
		}
	}

	/**
	 * The pad is disabled even when no file is given, so the user must press Clear before drawing.
	 */
	private void loadSignatureFile(String file) {
		signaturePad.setEnabled(false);
		if (!TextUtils.isEmpty(file)) {
			signaturePad.setSignatureBitmap(BitmapFactory.decodeFile(file));
		}
	}

	/**
	 * Checked in priority order. A temporary image from the arguments wins. In anonymous mode the
	 * text is loaded only when AppConfig holds a signature path. Otherwise, empty text does
	 * nothing, and non-empty text is remembered as typedName and loaded as a file path.
	 */
	@Override
	public void showSignature(String text) {
		if (tempSignatureUri != null) {
			loadSignatureFile(tempSignatureUri.getPath());
		} else if (anonymous) {
			if (TextUtils.isEmpty(AppConfig.getInstance().getSignaturePath())) {
				onEmptySignature();
			} else {
				loadSignatureFile(text);
			}
		} else if (TextUtils.isEmpty(text)) {
			onEmptySignature();
		} else {
			typedName = text;
			loadSignatureFile(text);
		}
	}

	@Override
	public void onClick(View l) {
		int id = l.getId();
		if (id == R.id.btn_cancel) {
			dismiss();
		} else if (id == R.id.btn_save) {
			saveSignature();
		} else if (id == R.id.btn_clear) {
			// Clearing re-enables drawing and deselects all fonts, so a later save counts as drawn
			// (type 20), or as a deletion if left empty.
			cleared = true;
			signaturePad.setEnabled(true);
			selectStyle(-1);
			signaturePad.clear();
		} else if (id == R.id.style0) {
			selectStyle(id);
			applyFontStyle(styleView0.getText().toString(), styleView0.getTypeface());
		} else if (id == R.id.style1) {
			selectStyle(id);
			applyFontStyle(styleView1.getText().toString(), styleView1.getTypeface());
		} else if (id == R.id.style2) {
			selectStyle(id);
			applyFontStyle(styleView2.getText().toString(), styleView2.getTypeface());
		} else if (id == R.id.style3) {
			selectStyle(id);
			applyFontStyle(styleView3.getText().toString(), styleView3.getTypeface());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.getArguments() != null && this.getArguments().getBoolean("KEY_IS_INITIAL_EDIT", false)) {
			this.initialEdit = true;
		}

		if (this.getArguments() != null && this.getArguments().getBoolean("isAnonymous", false)) {
			this.anonymous = true;
			// Anonymous mode is also recorded globally, because the presenter and the initials
			// branch of saveSignature read it from AppConfig.
			AppConfig.getInstance().setAnonymous(true);
		}

		// The temporary image is read only on first creation; after a recreation it stays null and
		// the presenter's choice is shown instead.
		if (savedInstanceState == null) {
			this.tempSignatureUri = this.getTempSignatureUri();
		}

		this.fontId = this.getLastFontId();
		// Built once per onCreate, so the target file name, with its timestamp, stays fixed while
		// the fragment lives.
		signatureModel = new SignatureModel(AppContext.getCacheDirPath(), initialEdit);
		presenter = new SignaturePresenter();
		// setData must run before attachView in onViewCreated, because attachView uses the model
		// and mode set here.
		presenter.setData(initialEdit);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_signature, container, false);
		rootView.findViewById(R.id.btn_clear).setOnClickListener(this);
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_save).setOnClickListener(this);
		signaturePad = rootView.findViewById(R.id.signature_pad);
		signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onStartSigning() {
			}

			@Override
			public void onSigned() {
			}

			@Override
			public void onClear() {
			}
		});

		String defaultName = getDefaultName();
		styleView0 = rootView.findViewById(R.id.style0);
		// The tag holds the font resource id that putFontId returns and selectLastFont compares
		// against fontId.
		styleView0.setTag(R.id.style0, R.font.vibur_regular);
		styleView0.setTypeface(ResourcesCompat.getFont(getContext(), R.font.vibur_regular));
		styleView0.setOnClickListener(this);
		if (!TextUtils.isEmpty(defaultName))
			styleView0.setText(defaultName);

		styleView1 = rootView.findViewById(R.id.style1);
		styleView1.setTag(R.id.style1, R.font.grandhotel_regular);
		styleView1.setTypeface(ResourcesCompat.getFont(getContext(), R.font.grandhotel_regular));
		styleView1.setOnClickListener(this);
		if (!TextUtils.isEmpty(defaultName))
			styleView1.setText(defaultName);

		styleView2 = rootView.findViewById(R.id.style2);
		styleView2.setTag(R.id.style2, R.font.cookie_regular);
		styleView2.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cookie_regular));
		styleView2.setOnClickListener(this);
		if (!TextUtils.isEmpty(defaultName))
			styleView2.setText(defaultName);

		styleView3 = rootView.findViewById(R.id.style3);
		styleView3.setTag(R.id.style3, R.font.delius_regular);
		styleView3.setTypeface(ResourcesCompat.getFont(getContext(), R.font.delius_regular));
		styleView3.setOnClickListener(this);
		if (!TextUtils.isEmpty(defaultName))
			styleView3.setText(defaultName);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The last font is selected before the presenter may load an image, so the selection stays
		// even though nothing is rendered for it.
		selectLastFont();
		presenter.attachView(this);
	}

	/**
	 * A non-empty pad is saved and exported first. An empty pad falls to the keep-or-delete
	 * branches below.
	 */
	protected void saveSignature() {
		if (!signaturePad.isEmpty()) {
			signatureModel.saveSignatureImage(signaturePad.getTransparentSignatureBitmap());
			String signaturePath = signatureModel.exportSignatureFile();
			if (!TextUtils.isEmpty(signaturePath)) {
				File signatureFile = new File(signaturePath);
				// RESULT_OK is set only when the exported file exists, but dismiss runs
				// regardless, so a failed copy closes the screen without that result.
				if (signatureFile.isFile() && signatureFile.exists()) {
					if (initialEdit) {
						// The initials branch tests the global AppConfig flag, while the signature
						// branch below tests this fragment's anonymous field.
						if (AppConfig.getInstance().isAnonymous()) {
							AppConfig.getInstance().setInitialsPath(signaturePath);
						} else {
							presenter.updateUserInitials(signaturePath);
						}
					} else {
						if (anonymous) {
							AppConfig.getInstance().setSignaturePath(signaturePath);
						} else {
							// Type 10 marks a rendered font style and 20 a freehand drawing.
							presenter.updateUserSignature(signaturePath, hasFontSelected() ? 10 : 20);
						}
					}

					Intent data = new Intent();
					data.putExtra("KEY_SIGN_FILE_PATH", signaturePath);
					putFontId(data);
					getHostActivity().setResult(Activity.RESULT_OK, data);
				}
			}

			dismiss();
		} else {
			Intent data = new Intent();
			// Not cleared: the stored initials or signature path is returned unchanged. For a
			// signature, typedName is used when no path is stored.
			if (!cleared) {
				String path;
				if (initialEdit) {
					path = AppConfig.getInstance().getInitialsPath();
				} else {
					path = AppConfig.getInstance().getSignaturePath();
					if (TextUtils.isEmpty(path)) {
						path = typedName;
					}
				}
				data.putExtra("KEY_SIGN_FILE_PATH", path);
				getHostActivity().setResult(Activity.RESULT_OK, data);
				dismiss();
			} else if (!anonymous) {
				Callback<Void> completion = new Callback<Void>() {
					@Override
					public void onCompleted(Void aVoid) {
						if (initialEdit) {
							AppConfig.getInstance().setInitialsPath(null);
						} else {
							AppConfig.getInstance().setSignaturePath(null);
						}

						data.putExtra("KEY_SIGN_FILE_PATH", "");
						getHostActivity().setResult(Activity.RESULT_OK, data);
						SignatureFragment.this.dismiss();
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
					}
				};
				if (initialEdit) {
					presenter.deleteInitials(completion);
				} else {
					presenter.deleteSignature(completion);
				}
			} else {
				// After Clear in anonymous mode there is nothing to delete remotely, so the stored
				// path is dropped at once.
				if (initialEdit) {
					AppConfig.getInstance().setInitialsPath(null);
				} else {
					AppConfig.getInstance().setSignaturePath(null);
				}

				data.putExtra("KEY_SIGN_FILE_PATH", "");
				getHostActivity().setResult(Activity.RESULT_OK, data);
				dismiss();
			}
		}
	}

	private boolean hasFontSelected() {
		return styleView0.isSelected() || styleView1.isSelected() || styleView2.isSelected() || styleView3.isSelected();
	}

	private void onEmptySignature() {
	}

	/**
	 * Every exit path ends here by finishing the host activity.
	 */
	protected void dismiss() {
		getHostActivity().finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
