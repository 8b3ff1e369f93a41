package app.barcode;

import java.util.List;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/*
 * Holds the searched bit matrix together with
 * the vertices of the barcodes found in it
 *
 *
 */
public final class DetectionResult {

	private final BitMatrix bitMatrix;
	private final List<ResultPoint[]> points;

	/**
	 * Points are in the coordinates of bits, which may be a copy of the scanned matrix rotated by
	 * 180 degrees.
	 */
	public DetectionResult(BitMatrix bits,
			List<ResultPoint[]> points) {
		this.bitMatrix = bits;
		this.points = points;
	}

	public BitMatrix getBitMatrix() {
		return bitMatrix;
	}

	public List<ResultPoint[]>  getPoints() {
		return points;
	}
}
