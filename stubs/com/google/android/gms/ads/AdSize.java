// Stand-in for the Google Mobile Ads 11.x AdSize (not served): an ad size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
	private final int width;
	private final int height;

	/**
	 * Unlike the library, which throws for most negative sizes, any value is accepted.
	 */
	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getHeightInPixels(Context context) {
		return Math.round(height * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AdSize)) {
			return false;
		}
		AdSize other = (AdSize) o;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
