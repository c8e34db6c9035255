/*
 * Shows one image in a borderless full-screen dialog. A LoadingImageView fetches the URL, with
 * detail_pic_loading given as its loading picture.
 */
package com.lenovo.weibo.avt;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.lewea.R;
import com.lenovo.weibo.ui.LoadingImageView;

/**
 * The picture at a URL on the whole screen (GIFs animate); a tap closes it.
 */
public class ImageZoomDialog extends Dialog {

	/**
	 * The constructor is private, so callers open the dialog through this method.
	 */
	public static void actionShow(Activity activity, String url) {
		new ImageZoomDialog(activity, url).show();
	}

	private ImageZoomDialog(Activity activity, String url) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		LoadingImageView imageView = new LoadingImageView(activity);
		// FIT_CENTER keeps the aspect ratio and fits the whole picture within the screen.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageURL(url, R.drawable.detail_pic_loading);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(imageView);
	}
}
