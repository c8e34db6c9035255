/*
 * Shows an image from a URL and animates it when the downloaded file decodes as a GIF. setImageURL
 * shows an optional placeholder and asks ImageLoader for the cached file path. The callback for
 * that path runs on the main thread and starts a background thread that decodes the file and posts
 * a message to mHandler. The handler either starts a frame loop that reschedules itself once per
 * frame, or shows a static bitmap or the placeholder. The URL, path, decoder and frame index are
 * fields shared by these steps, and messages are dropped while the view is detached.
 */
package com.lenovo.weibo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lenovo.weibo.WeiboConfig;
import com.lenovo.weibo.utility.ImageCache;
import com.lenovo.weibo.utility.ImageLoader;
import com.lenovo.weibo.utility.ImageUtils;

public class LoadingImageView extends ImageView {
    /**
     * Placeholder resource; zero or below means no placeholder is shown.
     */
    private int mDefaultImgId = 0;
    private String mURL;
    private String mPath;
    private GifDecoder mGifDecoder;
    private int mCurFrameIndex;
    private static final int START_ANIM = 0;
    private static final int SHOW_NEXT_FRAME = 1;
    private static final int TRY_STATIC_IMAGE = 2;
    /**
     * Starts true so that messages are handled even before the first attach callback.
     */
    private boolean isAttachedToWindow = true;

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageURL(String url, int defaultImgId) {
        mURL = url;
        mDefaultImgId = defaultImgId;

        if (defaultImgId > 0) {
            setImageResource(defaultImgId);
        }

        // The result arrives in mImageCallbackEx; a later call replaces mURL, so results for
        // earlier URLs are ignored there.
        ImageLoader.loadImageAsync(getContext(), mURL, mImageCallbackEx);
    }

    ImageCache.ImageCallbackEx mImageCallbackEx = new ImageCache.ImageCallbackEx() {
        @Override
        public void onImageLoaded(String path, String url) {
            // The path is null when the file could not be fetched, and in that case the current
            // image stays.
            if (url.equals(mURL) && path != null) {
                mPath = path;
                // An earlier GIF's frames stop, so they do not replace the new image.
                mHandler.removeMessages(SHOW_NEXT_FRAME);
                new Thread(mDecoderThread).start();
            }
        }
    };

    /**
     * Decoding runs off the UI thread, on a new thread for each loaded image. Results go through
     * mHandler because the view may only be changed on the thread that owns it.
     */
    private Runnable mDecoderThread = new Runnable() {
        @Override
        public void run() {
            // The decoder is kept in a field so the handler can read frames from it once
            // START_ANIM arrives.
            mGifDecoder = new GifDecoder(mPath);
            if (mGifDecoder.parseOk()) {
                Message msg = mHandler.obtainMessage();
                msg.what = START_ANIM;
                mHandler.sendMessage(msg);
            } else {
                Bitmap rawBm = ImageUtils.getBitmapByPath(mPath);
                if (rawBm != null) {
                    rawBm = ImageUtils.reDrawBitMap(getContext(), rawBm);
                }
                Message msg = mHandler.obtainMessage();
                msg.what = TRY_STATIC_IMAGE;
                msg.obj = rawBm;
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Created with the default constructor, so it runs on the thread that built the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While detached, messages are dropped and no next frame is scheduled, so the
            // animation loop ends and is not restarted when the view is attached again.
            if (!isAttachedToWindow) {
                return;
            }
            switch (msg.what) {
            case START_ANIM:
                mCurFrameIndex = 0;
                setImageBitmap(mGifDecoder.getFrameBitmap(mCurFrameIndex));
                Message newMsg = mHandler.obtainMessage();
                newMsg.what = SHOW_NEXT_FRAME;
                long delay = mGifDecoder.getFrameDuration(mCurFrameIndex);
                // A frame duration below the configured minimum, such as 0, is raised to that
                // minimum so the loop always waits between frames.
                if (delay < WeiboConfig.getMinGifDuration()) {
                    delay = WeiboConfig.getMinGifDuration();
                }
                mHandler.sendMessageDelayed(newMsg,delay);

                break;
            case SHOW_NEXT_FRAME:
                mCurFrameIndex++;
                // After the last frame the index wraps to 0, so the GIF repeats; with 3 frames the
                // order is 0, 1, 2, 0, 1.
                if (mCurFrameIndex >= mGifDecoder.getTotalFrameCount()) {
                    mCurFrameIndex = 0;
                }
                setImageBitmap(mGifDecoder.getFrameBitmap(mCurFrameIndex));

                newMsg = mHandler.obtainMessage();
                newMsg.what = SHOW_NEXT_FRAME;
                delay = mGifDecoder.getFrameDuration(mCurFrameIndex);
                if (delay < WeiboConfig.getMinGifDuration()) {
                    delay = WeiboConfig.getMinGifDuration();
                }
                mHandler.sendMessageDelayed(newMsg,delay);
                break;

            case TRY_STATIC_IMAGE:
                Bitmap bm = (Bitmap) msg.obj;
                if (bm != null) {
                    setImageBitmap(bm);
                } else if (mDefaultImgId > 0) {
                    setImageResource(mDefaultImgId);
                }
                break;
            }
        }

    };

    @Override
    protected void onAttachedToWindow() {
        isAttachedToWindow = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        isAttachedToWindow = false;
        super.onDetachedFromWindow();
    }
}
