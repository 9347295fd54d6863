/*
 * Stand-in for the MagicIndicator tab-strip library (not served by any registry): a line along
 * the bottom of the strip with a triangle rising from it under the current title, sliding with
 * the pager.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class TriangularPagerIndicator extends View implements IPagerIndicator {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final float density;
	private List<View> titleViews = new ArrayList<>();
	private int position;
	private float positionOffset;

	public TriangularPagerIndicator(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		paint.setColor(Color.WHITE);
	}

	public void setLineColor(int lineColor) {
		paint.setColor(lineColor);
		invalidate();
	}

	@Override
	public void onPageScrolled(List<View> titleViews, int position, float positionOffset) {
		this.titleViews = titleViews;
		this.position = position;
		this.positionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This stub fixes the line at 2 dp and the triangle at 14 dp wide and 8 dp high. The
		// library's TriangularPagerIndicator lets the app set these with setLineHeight,
		// setTriangleWidth and setTriangleHeight.
		float lineHeight = 2 * density;
		float triangleWidth = 14 * density;
		float triangleHeight = 8 * density;
		float bottom = getHeight();
		canvas.drawRect(0, bottom - lineHeight, getWidth(), bottom, paint);
		if (position < 0 || position >= titleViews.size()) {
			return;
		}
		float center = centerOf(titleViews.get(position));
		if (position + 1 < titleViews.size()) {
			center += (centerOf(titleViews.get(position + 1)) - center) * positionOffset;
		}
		path.reset();
		path.moveTo(center - triangleWidth / 2, bottom - lineHeight);
		path.lineTo(center + triangleWidth / 2, bottom - lineHeight);
		path.lineTo(center, bottom - lineHeight - triangleHeight);
		path.close();
		canvas.drawPath(path, paint);
	}

	private static float centerOf(View view) {
		return (view.getLeft() + view.getRight()) / 2f;
	}
}
