/*
 * Pull-to-refresh layout built on the support library's SwipeRefreshLayout, adding only a choice
 * of the spinner colour from a fixed table.
 */
package com.torderia.utils.widget.list.pulllist;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 下拉刷新，由支持库的SwipeRefreshLayout完成
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

	private static final int[] STYLE_COLORS = { 0xffff971d, 0xff4caf50, 0xff2196f3, 0xff9c27b0, 0xffe91e63 };

	/**
	 * Same contract as SwipeRefreshLayout.OnRefreshListener.
	 */
	public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
	}

	public PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 刷新圈的颜色样式
	 */
	public void setRefreshStyle(int style) {
		// The style wraps around the table: style 7 or -7 gives index 2, the third colour.
		setColorSchemeColors(STYLE_COLORS[Math.abs(style) % STYLE_COLORS.length]);
	}
}
