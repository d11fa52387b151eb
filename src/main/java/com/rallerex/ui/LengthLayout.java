package com.rallerex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * Custom LinearLayout which is always measured with the same width,
 * equal to 1/3 of the screen width minus a 55dp margin.
 */

public class LengthLayout extends LinearLayout {
	
	/**
	 * Static and shared by all instances; it records the width the parent offered, not the forced
	 * width.
	 */
	public static int width;
	
	/**
	 * Always forces an exact width of (screen width - 55dp) / 3, whatever the parent offers.
	 * Example: 720px at 320dpi gives 55dp = 110px, so the width is (720-110)/3 = 203px.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The widthMeasureSpec is the total of LinearLayout
		width = MeasureSpec.getSize(widthMeasureSpec) ;
		
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		int screenWidth = dm.widthPixels; 
		int allowedWidth = MeasureSpec.makeMeasureSpec((screenWidth - convertDpToPixel(55)) / 3, MeasureSpec.EXACTLY);


		super.onMeasure(allowedWidth, heightMeasureSpec);

	}

	private int convertDpToPixel(int dp) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	public LengthLayout(Context context) {
		super(context);
	}

	public LengthLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
