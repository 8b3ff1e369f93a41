/*
 * Manages the image files behind one signature or initials edit. The constructor fixes a target
 * file name. saveSignatureImage writes a drawn bitmap to a timestamped PNG and copies it onto that
 * name. exportSignatureFile then copies the target to a new random name and returns that name.
 * Saving must come before exporting, since export reads the file that saving fills. Copy failures
 * are only logged, so export returns its path even when nothing was copied. renderTextBitmap
 * separately draws text in a typeface onto a bitmap sized to fit it.
 */
package app.signature.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SignatureModel {
	private String namePrefix;
	/**
	 * Target name built once in the constructor; both save and export go through it.
	 */
	private String imageFile;

	public SignatureModel(String namePrefix, boolean isInitialEdit) {
		this.namePrefix = namePrefix;
		StringBuffer key = new StringBuffer();
		key.append(namePrefix).append("_");
		if (!TextUtils.isEmpty(LoggerProvider.getInstance().getUserId())) {
			key.append(LoggerProvider.getInstance().getUserId()).append("_");
		}
		// The user id part is skipped when empty. For prefix "p", user "u" and time 1000 the name
		// is "p_u_1000_sign.png"; with no user it is "p_1000_sign.png".
		imageFile = key.append(System.currentTimeMillis()).append(isInitialEdit ? "_initials.png" : "_sign.png").toString();
		Log.i("SignatureModel", "SignatureModel: mSignatureImgFile={}", imageFile);
	}

	/**
	 * Wraps the copy so an IOException is logged and swallowed; callers get no sign of failure.
	 */
	private void copyFile(String sourcePathFile, String targetPathFile) {
		try {
			FileUtilsCompat.copyFile(new File(sourcePathFile), new File(targetPathFile));
		} catch (IOException e) {
			Log.e("SignatureModel", "Error when copy file.", e);
		}
	}


	/**
	 * The text is drawn left-aligned at 120 px in black. The bitmap is just wide enough for the
	 * measured text and tall enough for ascent plus descent.
	 */
	public static Bitmap renderTextBitmap(String text, Typeface typeface) {
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(120);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setTypeface(typeface);
		float baseline = -mPaint.ascent(); // ascent() is negative
		int width = (int) (mPaint.measureText(text) + 0.5f); // round
		// Height spans from the top of the ascent to the bottom of the descent, rounded like the
		// width. For example, 96.3 + 28.4 + 0.5 truncates to 125.
		int height = (int) (baseline + mPaint.descent() + 0.5f);
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(text, 0, baseline, mPaint);
		return image;
	}



	public String exportSignatureFile() {
		// The prefix and the random UUID are joined with no separator. Each export therefore gets
		// a fresh name, and earlier exports are never overwritten.
		String cacheImagePhotoPath = namePrefix + UUID.randomUUID() + ".png";
		copyFile(imageFile, cacheImagePhotoPath);
		return cacheImagePhotoPath;
	}

	public void saveSignatureImage(Bitmap bitmap) {
		if (bitmap != null) {
			Log.i("SignatureModel", "saveSignatureImage: ");
			// Every save writes a new intermediate file named by the current time; the fixed
			// target name is filled only by the copy below.
			String path = namePrefix + System.currentTimeMillis() + ".png";
			File photofile = new File(path);
			try {
				if (!photofile.exists()) {
					photofile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photofile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// The bitmap is recycled here, so callers must not use it after this call.
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			// copy to the signature temp file
			copyToSignatureFile(path);
		}
	}

	private void copyToSignatureFile( String sourcePathFile) {
		copyFile(sourcePathFile, imageFile);
	}

}
