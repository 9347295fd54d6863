/*
 * Stand-in for the MagicIndicator tab-strip library (not served by any registry): a text title
 * whose colour goes from the normal to the selected colour as it becomes selected.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class ColorTransitionPagerTitleView extends TextView implements IPagerTitleView {

	private final ArgbEvaluator evaluator = new ArgbEvaluator();
	private int normalColor;
	private int selectedColor;
	private float fraction;

	public ColorTransitionPagerTitleView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setSingleLine();
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
	}

	public void setNormalColor(int normalColor) {
		this.normalColor = normalColor;
		onSelectedFraction(fraction);
	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
		onSelectedFraction(fraction);
	}

	@Override
	public void onSelectedFraction(float fraction) {
		this.fraction = fraction;
		setTextColor((Integer) evaluator.evaluate(fraction, normalColor, selectedColor));
	}
}
