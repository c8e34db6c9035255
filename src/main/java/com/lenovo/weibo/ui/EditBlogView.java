/*
 * An EditText subclass that adds no behavior; each constructor passes its arguments unchanged to
 * the matching EditText constructor.
 */
package com.lenovo.weibo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditBlogView extends EditText {
	public EditBlogView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public EditBlogView(Context context) {
		super(context);
	}

	public EditBlogView(Context context, AttributeSet attr, int defstyle) {
		super(context, attr, defstyle);
	}
}
