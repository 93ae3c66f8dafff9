package com.wellevex.lib.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Preview view of the Camera2 back end. It measures itself to the preview's aspect ratio, scaled
 * so that it covers the full-screen size, and centres itself on it; what overflows is cropped by
 * the container.
 */
public class AutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    private int mFullScreenWidth = 0;
    private int mFullScreenHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    public void setFullScreenSize(int width, int height) {
        mFullScreenWidth = width;
        mFullScreenHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = mFullScreenWidth > 0 ? mFullScreenWidth : MeasureSpec.getSize(widthMeasureSpec);
        int height = mFullScreenHeight > 0 ? mFullScreenHeight : MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0 || width == 0 || height == 0) {
            return;
        }
        // A screen relatively wider than the ratio keeps its width and overflows in height, and
        // the other way round.
        int measuredWidth;
        int measuredHeight;
        if (width * mRatioHeight >= height * mRatioWidth) {
            measuredWidth = width;
            measuredHeight = width * mRatioHeight / mRatioWidth;
        } else {
            measuredWidth = height * mRatioWidth / mRatioHeight;
            measuredHeight = height;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
        setTranslationX((width - measuredWidth) / 2);
        setTranslationY((height - measuredHeight) / 2);
    }
}
