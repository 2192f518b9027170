// Stand-in for PhotoView's attacher (PhotoView 2 is not served): shows the picture whole; pinch zoom is
// not rebuilt.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public class PhotoViewAttacher {
	private final ImageView imageView;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	public void update() {
		// Only lays out and redraws again. PhotoView's update also resets its zoom matrix to the
		// current drawable.
		imageView.requestLayout();
		imageView.invalidate();
	}
}
