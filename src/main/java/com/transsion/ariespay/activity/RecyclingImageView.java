/*
 * An ImageView with only the XML-inflation constructor, so it is created from layouts; ImageLoader
 * uses its tag to record which URL the view currently wants.
 */
package com.transsion.ariespay.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The view ImageLoader shows icons in; list rows reuse it for another URL.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
