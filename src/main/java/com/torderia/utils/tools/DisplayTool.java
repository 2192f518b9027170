/*
 * Loads a remote picture into an ImageView with Glide, using the default head drawable as
 * placeholder, as error image and when there is no URL.
 */
package com.torderia.utils.tools;

import android.content.Context;
import android.widget.ImageView;

import cn.aldelio.slowHot.R;

import com.bumptech.glide.Glide;

/**
 * 图片显示；圆形由控件（CircleImageView）负责
 */
public class DisplayTool {

	/**
	 * 加载网络图片，地址为空或加载失败时显示默认头像
	 */
	public static void loadRoundImage(Context context, String url, ImageView imageView) {
		// Null or empty URLs never reach Glide; the default head is set at once.
		if (url == null || url.length() == 0) {
			imageView.setImageResource(R.drawable.ic_default_head);
			return;
		}
		Glide.with(context).load(url).placeholder(R.drawable.ic_default_head).error(R.drawable.ic_default_head)
				.dontAnimate().into(imageView);
	}
}
