/*
 * A custom View that draws a month calendar straight onto the canvas. The month field holds the
 * first day of the month shown. lastMonth and nextMonth move it and request a new layout because
 * the number of week rows (4 to 6) changes the measured height. onMeasure and onDraw both derive
 * their geometry from the width and weekRows(). onDraw formats each day with
 * DateUtils.dateFormat() to look it up in marks, so callers must build mark keys with that same
 * format. Marks persist across month changes, and adding a date again replaces its flag.
 */
package com.bralevo.shiwan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.bralevo.shiwan.util.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sign-in calendar: one month in a 7-column grid (Sunday first) under a row of week-day
 * names. It starts at the current month. Marked days, keyed by DateUtils.dateFormat() text, are
 * drawn on a coloured circle: filled for flag 0, a ring for any other flag.
 */
public class SignCalendar extends View {

	private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

	private static final int MARK_COLOR = Color.parseColor("#FB5426");

	private static final int DAY_COLOR = Color.parseColor("#222727");

	private static final int WEEK_COLOR = Color.parseColor("#999999");

	/** The first day of the month shown. */
	private final Calendar month = Calendar.getInstance();

	/**
	 * Maps a formatted date to its flag. Flag 0 draws a filled circle and any other flag draws a
	 * ring.
	 */
	private final Map<String, Integer> marks = new HashMap<String, Integer>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SignCalendar(Context context) {
		this(context, null);
	}

	public SignCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Pinning the day to 1 makes DAY_OF_WEEK give the month's first weekday for firstColumn.
		// Day 1 exists in every month, so adding months never shifts it.
		month.set(Calendar.DAY_OF_MONTH, 1);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
		markPaint.setColor(MARK_COLOR);
		// The ring's stroke is 1 dp in pixels.
		markPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public int getCalendarYear() {
		return month.get(Calendar.YEAR);
	}

	/** The month shown, 1 for January. */
	public int getCalendarMonth() {
		return month.get(Calendar.MONTH) + 1;
	}

	public void lastMonth() {
		// Calendar.add carries into the year, so January minus one month gives December of the
		// previous year.
		month.add(Calendar.MONTH, -1);
		requestLayout();
		invalidate();
	}

	public void nextMonth() {
		month.add(Calendar.MONTH, 1);
		requestLayout();
		invalidate();
	}

	/**
	 * The list is read once and not kept. A null list throws NullPointerException.
	 */
	public void addMarks(List<String> dates, int flag) {
		for (String date : dates) {
			marks.put(date, flag);
		}
		invalidate();
	}

	private int firstColumn() {
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so this gives column 0 to 6. Sunday is
		// always the first column, whatever the locale's first day of the week.
		return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private int weekRows() {
		// This is ceiling division. A month starting on Saturday (column 6) with 31 days needs (6
		// + 31 + 6) / 7 = 6 rows, and a 28-day month starting on Sunday needs 4.
		return (firstColumn() + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width constraint, each column gets 48 dp.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (7 * 48 * getResources().getDisplayMetrics().density)
				: MeasureSpec.getSize(widthMeasureSpec);
		// Rows are three quarters as high as a column is wide; one more row holds the week days.
		float rowHeight = (width - getPaddingLeft() - getPaddingRight()) / 7f * 0.75f;
		// Example: a 360 px width with no padding gives a row height of about 38.6 px, so 5 week
		// rows plus the day-name row make 231 px.
		int height = (int) ((weekRows() + 1) * rowHeight) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int rows = weekRows();
		float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
		// The row height is recomputed from the actual height, so rows stretch if the parent gives
		// a different height than measured.
		float rowHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / (rows + 1f);
		float radius = Math.min(cellWidth, rowHeight) * 0.4f;
		// ascent() is negative, so this offset moves the baseline to centre the text vertically on
		// y.
		float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2;

		textPaint.setColor(WEEK_COLOR);
		for (int column = 0; column < 7; column++) {
			canvas.drawText(WEEK_DAYS[column], getPaddingLeft() + (column + 0.5f) * cellWidth,
					getPaddingTop() + 0.5f * rowHeight + textOffset, textPaint);
		}

		DateFormat format = DateUtils.dateFormat();
		String today = format.format(new Date());
		// A clone is used so that month stays on day 1.
		Calendar day = (Calendar) month.clone();
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int number = 1; number <= days; number++) {
			day.set(Calendar.DAY_OF_MONTH, number);
			// For a month starting on Wednesday (column 3), day 1 sits in cell 3 and day 5 in cell
			// 7, which is row 1, column 0.
			int cell = firstColumn() + number - 1;
			float x = getPaddingLeft() + (cell % 7 + 0.5f) * cellWidth;
			// The 1.5 skips the day-name row and centres the text in its row.
			float y = getPaddingTop() + (cell / 7 + 1.5f) * rowHeight;
			String date = format.format(day.getTime());
			Integer flag = marks.get(date);
			if (flag != null) {
				markPaint.setStyle(flag == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawCircle(x, y, radius, markPaint);
				textPaint.setColor(flag == 0 ? Color.WHITE : MARK_COLOR);
			} else {
				// An unmarked today is drawn in the mark colour. A marked today takes its mark's
				// style instead.
				textPaint.setColor(date.equals(today) ? MARK_COLOR : DAY_COLOR);
			}
			canvas.drawText(String.valueOf(number), x, y + textOffset, textPaint);
		}
	}
}
