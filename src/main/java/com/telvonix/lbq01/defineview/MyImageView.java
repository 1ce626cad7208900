/*
 * Declares an ImageView subclass that has only the inflation constructor, so layout XML can name
 * it; it adds no behaviour of its own.
 */
package com.telvonix.lbq01.defineview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The scan frame image inside the crop view of activity_scan_bar_code.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
