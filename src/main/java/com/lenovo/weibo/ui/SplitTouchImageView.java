/*
 * Shows a tall image as several vertical strips drawn one under another. splitBitmap cuts a bitmap
 * into strips at most MAX_BITMAP_HEIGHT pixels high. setSplitImageBitmaps switches drawing to
 * those strips, and setImageBitmap switches back to normal ImageView drawing.
 */
package com.lenovo.weibo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SplitTouchImageView extends ImageView {

    private static final int MAX_BITMAP_HEIGHT = 1024;

    private boolean isSplited = false;

    private Bitmap[] bitmapArryy;

    public SplitTouchImageView(Context context) {
        super(context);
    }

    public SplitTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Any plain bitmap ends split mode, so onDraw takes the normal drawing path.
        isSplited = false;
        super.setImageBitmap(bitmap);
    }

    public void setSplitImageBitmaps(Bitmap[] bitmapArray) {
        isSplited = true;
        bitmapArryy = bitmapArray;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isSplited) {
            super.onDraw(canvas);
            return;
        }

        if (bitmapArryy == null) {
            return;
        }

        int bitmapCount = bitmapArryy.length;
        int height = 0;
        for (int i = 0; i < bitmapCount; i++) {
            Matrix matrix = new Matrix();
            matrix.postConcat(getImageMatrix());
            float tmpValues[] = new float[9];
            getImageMatrix().getValues(tmpValues);
            // Each strip starts where the earlier ones end: at a scale of 0.5, the second strip
            // moves down 1024 × 0.5 = 512 pixels. The horizontal scale is used for this vertical
            // offset, so the strips line up when both axes scale equally.
            matrix.postTranslate(0, height * tmpValues[Matrix.MSCALE_X]);
            canvas.drawBitmap(bitmapArryy[i], matrix, null);
            height += bitmapArryy[i].getHeight();
        }
    }

    public static Bitmap[] splitBitmap(Bitmap bitmap) {
        Bitmap[] ret = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Rounds up: a height of 2500 gives 3 strips of 1024, 1024 and 452 rows.
            int bitmapCount = height % MAX_BITMAP_HEIGHT == 0 ? height / MAX_BITMAP_HEIGHT : height
                / MAX_BITMAP_HEIGHT + 1;
            // Returns null for a null bitmap or a height of at most 1024, so callers must then
            // show the bitmap whole.
            if (bitmapCount > 1) {
                ret = new Bitmap[bitmapCount];
                for (int i = 0; i < bitmapCount; i++) {
                    int partHeight = MAX_BITMAP_HEIGHT;
                    if (i == bitmapCount - 1) {
                        partHeight = height - i * MAX_BITMAP_HEIGHT;
                    }
                    ret[i] = Bitmap.createBitmap(bitmap, 0, i * MAX_BITMAP_HEIGHT, width,
                        partHeight);
                }
            }
        }
        return ret;
    }
}
