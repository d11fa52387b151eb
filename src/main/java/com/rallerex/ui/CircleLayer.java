/*
 * Draws a translucent filled circle with a solid outline, both in the title blue, centered on the
 * screen with a radius of 40% of the screen width. The center is recomputed on each draw and
 * exposed through the getters.
 */
package com.rallerex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rallerex.main.R;
import com.rallerex.util.SkyUtil;

public class CircleLayer extends View {

	
	/**
	 * Set only in onDraw, so both getters return 0 until the first draw has run.
	 */
	private int mCircleCenterX;
	public int getCircleCenterX() {
		return mCircleCenterX;
	}

	public int getCircleCenterY() {
		return mCircleCenterY;
	}


	private int mCircleCenterY;
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Context context;


	public CircleLayer(Context context, AttributeSet attrs) {
		
		super(context, attrs);

		this.context = context;
	}

	@Override
	protected void onDraw(final Canvas canvas) {

		super.onDraw(canvas);

		// Get screen dimensions
		
		float screenWidth = SkyUtil.getScreenWidth(context);

		float screenHeight = SkyUtil.getScreenHeight(context);

		// Set paint values

		fillPaint.setColor(getResources().getColor(
				R.color.rallerex_blue_title));

		// Alpha 100 of 255 applies to the fill only; the outline keeps the color's own alpha.
		fillPaint.setAlpha(100);

		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint.setColor(getResources().getColor(
				R.color.rallerex_blue_title));

		strokePaint.setStyle(Paint.Style.STROKE);

		// Calculate radius based on screen size
		float radius = (float) (screenWidth * 0.4);

		// Uses screen size, not this view's size: on a 1080x1920 screen the center is (540, 960)
		// and the radius is 432.
		mCircleCenterX = (int)(screenWidth / 2);

		mCircleCenterY = (int) (screenHeight / 2);

		// Draw the circle
		
			canvas.drawCircle(mCircleCenterX, mCircleCenterY, radius,
					fillPaint);
			canvas.drawCircle(mCircleCenterX, mCircleCenterY, radius,
					strokePaint);


	
		
		invalidate();
	}

}
