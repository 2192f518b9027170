/*
 * Date, or date-and-time, picker dialog with one NumberPicker per Calendar field, kept between a
 * start and an end timestamp. The shared Calendar selected holds the current choice: readPickers
 * copies the columns into it, and refresh clamps it to the range and rebuilds each column's bounds
 * from it. The setters for precise time and wrap-around take effect at the next refresh, so they
 * must be called before show; setCancelable and setCanShowAnim act on the dialog directly.
 */
package com.torderia.utils.widget.datepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import cn.aldelio.slowHot.R;

import java.util.Calendar;

/**
 * 日期（可带时分）选择弹窗，只能选择起止时间之间的时刻
 */
public class CustomDatePicker {

	/**
	 * Receives the chosen time in milliseconds when OK is pressed.
	 */
	public interface Callback {
		void onTimeSelected(long timestamp);
	}

	/**
	 * Column order: year, month, day, hour, minute; the date columns are indexes 0 to 2.
	 */
	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
			Calendar.MINUTE };

	private final long startTime, endTime;
	/**
	 * Shared current choice, always between startTime and endTime once refresh has run.
	 */
	private final Calendar selected = Calendar.getInstance();
	private final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
	private final AlertDialog dialog;
	private boolean canShowPreciseTime = true;
	private boolean scrollLoop = true;

	public CustomDatePicker(Context context, final Callback callback, long startTimestamp, long endTimestamp) {
		startTime = startTimestamp;
		endTime = endTimestamp;
		LinearLayout layout = new LinearLayout(context);
		// Every column change is read back at once, so dependent columns narrow or widen
		// immediately.
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				readPickers();
			}
		};
		for (int i = 0; i < FIELDS.length; i++) {
			pickers[i] = new NumberPicker(context);
			pickers[i].setOnValueChangedListener(listener);
			// Width 0 with weight 1 gives the five columns equal widths.
			layout.addView(pickers[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		dialog = new AlertDialog.Builder(context).setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the columns again so the value passed to the callback matches what
						// is on screen.
						readPickers();
						callback.onTimeSelected(selected.getTimeInMillis());
					}
				}).setNegativeButton("取消", null).create();
	}

	/**
	 * 以给定日期（格式同DateFormatUtils）为初始值显示；无法解析时从开始时间起
	 */
	public void show(String dateStr) {
		// Parses with or without the time part depending on canShowPreciseTime.
		long time = DateFormatUtils.str2Long(dateStr, canShowPreciseTime);
		// An unparseable date (-1) starts from startTime; a parsed time outside the range is
		// clamped by refresh.
		selected.setTimeInMillis(time < 0 ? startTime : time);
		refresh();
		dialog.show();
	}

	/**
	 * 按各列的值取日期；月份变化时日不超过该月天数
	 */
	private void readPickers() {
		// The day is saved before year and month change because setting them can shift the
		// Calendar's day.
		int day = pickers[2].getValue();
		// Moving to day 1 first keeps a change from the 31st into a shorter month from rolling
		// into the next month.
		selected.set(Calendar.DAY_OF_MONTH, 1);
		selected.set(Calendar.YEAR, pickers[0].getValue());
		selected.set(Calendar.MONTH, pickers[1].getValue() - 1);
		// Caps the saved day at the new month's length: day 31 moved to February 2023 becomes the
		// 28th.
		selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
		selected.set(Calendar.HOUR_OF_DAY, pickers[3].getValue());
		selected.set(Calendar.MINUTE, pickers[4].getValue());
		refresh();
	}

	private void refresh() {
		// Clamps the choice to [startTime, endTime] before any bounds are worked out.
		selected.setTimeInMillis(Math.min(Math.max(selected.getTimeInMillis(), startTime), endTime));
		Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
		start.setTimeInMillis(startTime);
		end.setTimeInMillis(endTime);
		// A column takes the start's (or end's) value as its limit only while every earlier column
		// equals the start's (or end's); after the first difference the Calendar's own limits
		// apply.
		boolean atStart = true, atEnd = true;
		for (int i = 0; i < FIELDS.length; i++) {
			// Calendar months run from 0, so month values get +1 for display and readPickers
			// subtracts 1.
			int field = FIELDS[i], offset = field == Calendar.MONTH ? 1 : 0;
			// With start 2020-03-15 and year 2020 chosen, the month column starts at 3; with year
			// 2021 it starts at 1.
			pickers[i].setMinValue((atStart ? start.get(field) : selected.getActualMinimum(field)) + offset);
			pickers[i].setMaxValue((atEnd ? end.get(field) : selected.getActualMaximum(field)) + offset);
			pickers[i].setValue(selected.get(field) + offset);
			pickers[i].setWrapSelectorWheel(scrollLoop);
			// Without precise time, only the three date columns are shown.
			pickers[i].setVisibility(i < 3 || canShowPreciseTime ? View.VISIBLE : View.GONE);
			// Updated after the column is set, so the flags affect only the later columns.
			atStart &= selected.get(field) == start.get(field);
			atEnd &= selected.get(field) == end.get(field);
		}
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void setCanShowPreciseTime(boolean canShowPreciseTime) {
		this.canShowPreciseTime = canShowPreciseTime;
	}

	public void setScrollLoop(boolean scrollLoop) {
		this.scrollLoop = scrollLoop;
	}

	/**
	 * 是否带弹出动画
	 */
	public void setCanShowAnim(boolean canShowAnim) {
		// A window animation style of 0 means none.
		dialog.getWindow().setWindowAnimations(canShowAnim ? R.style.popup_window_anim : 0);
	}
}
