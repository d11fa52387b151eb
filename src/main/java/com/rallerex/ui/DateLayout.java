package com.rallerex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * Custom LinearLayout whose width is capped to a third of the screen width
 * (minus a 55dp margin).
 */

public class DateLayout extends LinearLayout {

	/**
	 * Static, so all instances share it: it holds the width from the most recent measure of any
	 * DateLayout, after capping.
	 */
	public static int width;

	/**
	 * Keeps the offered width unless it exceeds (screen width - 55dp) / 3, in which case it forces
	 * exactly that. Example: 1080px at 480dpi gives 55dp = 165px, so the cap is (1080-165)/3 =
	 * 305px.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The widthMeasureSpec is the total of LinearLayout
		width = MeasureSpec.getSize(widthMeasureSpec);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int allowedWidth = (screenWidth - convertDpToPixel(55)) / 3;

		// Cap the width to the allowed width and update the general width
		// accordingly

		if (width > allowedWidth) {

			width = allowedWidth;
			allowedWidth = MeasureSpec.makeMeasureSpec(allowedWidth,
					MeasureSpec.EXACTLY);
			super.onMeasure(allowedWidth, heightMeasureSpec);

		} else {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	private int convertDpToPixel(int dp) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160dpi is the dp baseline; the cast truncates any fraction.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	public DateLayout(Context context) {
		super(context);
	}

	public DateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
