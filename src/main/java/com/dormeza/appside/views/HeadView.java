/*
 * A RelativeLayout that holds one vertically centred image and moves that image sideways through
 * its left margin as the view is shifted by a given offset. The sidebar tab size is read once at
 * construction and decides when positioning applies.
 */
package com.dormeza.appside.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dormeza.appside.R;

public class HeadView extends RelativeLayout {
    public static final String TAG = HeadView.class.getSimpleName();
    private ImageView image;
    private int sidebarSize;

    public HeadView(Context context) {
        super(context);
        init(context);
    }

    public HeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public HeadView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        sidebarSize = getResources().getDimensionPixelSize(R.dimen.sidebar_tab_size);
        image = new ImageView(context);
        // The image must be added before its layout params are read, since the RelativeLayout
        // supplies them on add.
        addView(image);
        RelativeLayout.LayoutParams imageParams = (LayoutParams) image.getLayoutParams();
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        image.setLayoutParams(imageParams);
    }

    public int getSidebarSize() {
        return sidebarSize;
    }

    public void setPosition(int xPositionOffset) {
        // Skips positioning while the view is narrower than the sidebar tab, for example before
        // layout when the width is still 0.
        if(getWidth() < sidebarSize) return;

        int margin = xPositionOffset;
        if (margin < 0) {
            // negative offsets move the image out faster the further the view is shifted
            double scale = (float) margin / getWidth() * 1.9;
            margin = (int) ((getWidth()
                    - image.getWidth() + margin * scale) / 2.0);
        } else {
            margin = (getWidth() - image.getWidth()) / 2;
        }

        LayoutParams layoutParams = (LayoutParams) image.getLayoutParams();
        layoutParams.setMargins(margin, 0, 0, 0);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setImageResource(int drawableResId) {
        image.setImageResource(drawableResId);
    }
}
