/*
 * Popup window built through its Builder: create inflates the layout, sizes the window, applies
 * animation, outside touch and a transparent background, then hands the inflated view to the
 * listener so it can wire up child views before the popup is returned. The popup is created but
 * not shown.
 */
package com.torderia.utils.widget.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 通用弹窗：Builder设置布局、大小、动画和子控件事件
 */
public class CommonPopupWindow extends PopupWindow {

	public interface ViewInterface {
		void getChildView(View view, int layoutResId);
	}

	private CommonPopupWindow(View contentView, int width, int height) {
		// The last argument makes the popup focusable, so it takes key and touch focus while open.
		super(contentView, width, height, true);
	}

	public static class Builder {
		private final Context context;
		private int layoutResId;
		/**
		 * Width and height stay 0 unless setWidthAndHeight is called, and are passed to
		 * PopupWindow unchanged.
		 */
		private int width;
		private int height;
		/**
		 * -1 leaves PopupWindow's default animation in place when setAnimationStyle is never
		 * called.
		 */
		private int animationStyle = -1;
		private ViewInterface listener;
		private boolean outsideTouchable;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setView(int layoutResId) {
			this.layoutResId = layoutResId;
			return this;
		}

		public Builder setWidthAndHeight(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder setAnimationStyle(int animationStyle) {
			this.animationStyle = animationStyle;
			return this;
		}

		public Builder setViewOnclickListener(ViewInterface listener) {
			this.listener = listener;
			return this;
		}

		public Builder setOutsideTouchable(boolean outsideTouchable) {
			this.outsideTouchable = outsideTouchable;
			return this;
		}

		public CommonPopupWindow create() {
			// Inflated without a parent, so the layout's root layout parameters are not applied;
			// the popup size comes from width and height.
			View view = LayoutInflater.from(context).inflate(layoutResId, null);
			CommonPopupWindow popup = new CommonPopupWindow(view, width, height);
			popup.setAnimationStyle(animationStyle);
			popup.setOutsideTouchable(outsideTouchable);
			// A transparent background drawable, under the content.
			popup.setBackgroundDrawable(new ColorDrawable(0));
			if (listener != null) {
				// Called after the window is built and with the same view instance, so listeners
				// set here act on the popup's content.
				listener.getChildView(view, layoutResId);
			}
			return popup;
		}
	}
}
