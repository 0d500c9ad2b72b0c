package qualavia.com.hrlib.util;

public abstract class ImageProcessing {

	/**
	 * Returns per-channel sums, not averages, and all zeros for null data.
	 */
	private static int[] accumulateRgb(byte[] data, int width, int height) {
		int rgbSum[] = new int[3];

		if (data == null)
			return new int[] { 0, 0, 0 };

		final int frameSize = width * height;

		int U = 0, V = 0;
		int yp = 0;
		int r = 0, g = 0, b = 0;

		for (int j = 0; j < height; j++) {
			// The interleaved V/U plane starts after width*height luma bytes, and each chroma row
			// serves two luma rows.
			int uvp = frameSize + (j >> 1) * width;

			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & data[yp]) - 16;
				if (y < 0) {
					y = 0;
				}
				// One V,U pair, V first, is read for every two pixels.
				if ((i & 1) == 0) {
					V = (0xff & data[uvp++]) - 128;
					U = (0xff & data[uvp++]) - 128;
				}

				int y1192 = 1192 * y;
				r = (y1192 + 1634 * V);
				g = (y1192 - 833 * V - 400 * U);
				b = (y1192 + 2066 * U);

				// 262143 is 2^18-1, so after the shifts below each channel lands in 0..255.
				r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
				g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
				b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

				int rgbpx = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

				rgbSum[0] += ((rgbpx >> 16) & 0xff);
				rgbSum[1] += ((rgbpx >> 8) & 0xff);
				rgbSum[2] += (rgbpx & 0xff);
			}
		}
		return rgbSum;
	}

	/**
	 * Decode Y, U, and V values on the YUV 420 buffer described as
	 * YCbCr_420_SP by Android
	 * 
	 * @param yuv
	 *            frame data in YUV 420 SP format
	 * @return average red, green and blue values over all pixels
	 */
	public static int[] decodeYUV420SPtoRedAvg(byte[] yuv, int width, int height) {
		int rgbSum[] = null;
		final int pixN = width * height;

		if (yuv == null) {
			return new int[] { 0, 0, 0 };
		}

		rgbSum = accumulateRgb(yuv, width, height);

		// The averages truncate by integer division. A width or height of zero throws
		// ArithmeticException.
		return new int[] { rgbSum[0] / pixN, rgbSum[1] / pixN,
				rgbSum[2] / pixN };
	}
}
