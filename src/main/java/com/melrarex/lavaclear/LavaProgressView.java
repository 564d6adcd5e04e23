/*
 * Draws one stroked ring arc that starts at 12 o'clock and runs clockwise, with a sweep of
 * progress/max times 360 degrees. The drawing area and stroke width come from integer resources.
 * setMax must be called before setProgress; ClearButton passes total memory as max and used memory
 * as progress.
 */
package com.melrarex.lavaclear;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LavaProgressView extends View {
	/**
	 * Sweep in degrees; it draws a half ring until setProgress is first called.
	 */
	private float fArcNum=180;
	private float density=1.5f;
	private int circleColor=Color.WHITE;
	private float max;
	private int borderWidth=7;

	private float areaWidth=280;
	private float areaHeight=280;
	
	public LavaProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public LavaProgressView(Context context) {
		super(context);
		init(context);
	}
	
	public float getDensity() {
		return density;
	}

	public void setDensity(float density) {
		this.density = density;
	}
	private void init(Context context){
		// The resource values replace the field defaults and are used directly as pixels.
		borderWidth=context.getResources().getInteger(R.integer.lava_progress_view_border_width);
		areaWidth=context.getResources().getInteger(R.integer.lava_progress_view_area_width);
		areaHeight=context.getResources().getInteger(R.integer.lava_progress_view_area_height);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(6.5f,6f);
		Paint p=new Paint();
		p.setColor(circleColor);
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(borderWidth);
		RectF rect = new RectF(0, 0, areaWidth, areaHeight);
		// A start angle of -90 puts the arc at the top; with useCenter false only the outline is
		// stroked and no radii to the centre are drawn.
		canvas.drawArc(rect, -90, fArcNum, false, p);
		canvas.restore();
	}
	public void setProgress(float num){
		// Example: max 2048 and num 512 give 512/2048*360 = 90 degrees, a quarter ring; invalidate
		// schedules a redraw with the new sweep.
		this.fArcNum=num/max*360;
		this.invalidate();
	}
	
	public float getfArcNum() {
		return fArcNum;
	}

	public float getMax() {
		return max;
	}

	public void setMax(float max) {
		this.max = max;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}
	
	
	
}
