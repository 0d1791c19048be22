package com.lorridex.ngitungcintaDJ;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Scales its drawable to keep the drawable's aspect ratio, optionally capping the available size
 * by a ratio of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray styledAttrs =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the adjust mode: the height is derived from the width and the aspect ratio of
        // the drawable (both bits set: the drawable is fitted into the available size).
        adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1)
                == 1;
        // Bit 2 of the adjust mode: the width is derived from the height and the aspect ratio of
        // the drawable.
        adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2)
                == 2;
        // The view to which the current aspect ratio ImageView's width/height refers to.
        relativeToId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        // This is the ratio of this view's width with respect to the view to which the width/height refer to. (Eg: reference width 480, 80% width = 384)
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        // This is the ratio of this view's height with respect to the view to which the width/height refer to. (Eg: reference height 480, 80% height = 384)
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get total horizontal and vertical edge paddings to adjust the final size.
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Content size without padding; padding is added back when the exact spec is built, so the
        // padding is counted once.
        double fixedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double fixedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The ancestor search runs only when a reference id is set and at least one ratio differs
        // from 1; with both ratios at 1 the measure spec alone limits the size.
        if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Climb parents until we find the "relative to" view. Then we can adjust width
            // and height from this path.
            // We find the "relative to" view here (for when the view's given height is
            // percentage based).
            ViewParent target = getParent();
            // Only ancestors are searched, never siblings; if no ancestor has the id, the loop
            // ends at the root, whose parent is null or no View, and nothing is capped.
            while (true) {
                View parentView = (target instanceof View) ? (View) target : null;
                if (parentView == null) {
                    break;
                } else if (parentView.getId() == relativeToId) {
                    // We found it.

                    // First, see if it has layout params that we can use.
                    double referenceWidth = 0;
                    double referenceHeight = 0;
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout size wins over the measured size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the measured size,
                        // which may still be zero on a first pass.
                        referenceWidth = layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth();
                        referenceWidth = referenceWidth * widthRatio - paddingWidth;

                        referenceHeight = layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight();
                        referenceHeight = referenceHeight * heightRatio - paddingHeight;
                    }
                    // The ancestor size only narrows the spec size, never widens it, and a zero or
                    // negative result is ignored. Example: spec 500, ancestor 480 at ratio 0.8
                    // with no padding gives 384, so 384 is used.
                    if (referenceWidth > 0 && fixedWidth > referenceWidth) {
                        fixedWidth = referenceWidth;
                    }
                    if (referenceHeight > 0 && fixedHeight > referenceHeight) {
                        fixedHeight = referenceHeight;
                    }

                    break;
                }
                target = parentView.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as plain colors, report -1, so the
                // default measure is used.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else {
                    final double ratioW = fixedWidth / intrinsicWidth;
                    final double ratioH = fixedHeight / intrinsicHeight;

                    // The smaller scale fits both axes. Example: drawable 200x100 into 400x400
                    // gives ratioW 2 and ratioH 4, so the result is 400x200.
                    final double ratio = Math.min(Math.abs(ratioW), Math.abs(ratioH));
                    // Adding 0.5 before truncating rounds to the nearest pixel for non-negative
                    // values.
                    final int finalWidth = (int) (intrinsicWidth * ratio + 0.5);
                    final int finalHeight = (int) (intrinsicHeight * ratio + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec((finalWidth + paddingWidth), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((finalHeight + paddingHeight), MeasureSpec.EXACTLY));
                }

            } else if (adjustWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth <= 0)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else {
                    // The width spec is passed on unchanged and only the height is forced.
                    // Example: drawable 200x100 with content width 300 gives height 150.
                    int finalHeight = (int) (intrinsicHeight * fixedWidth / intrinsicWidth + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((finalHeight + paddingHeight), MeasureSpec.EXACTLY));
                }
            } else if (adjustHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight <= 0)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else {
                    // The height spec is passed on unchanged and only the width is forced.
                    // Example: drawable 200x100 with content height 50 gives width 100.
                    int finalWidth = (int) (intrinsicWidth * fixedHeight / intrinsicHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((finalWidth + paddingWidth), MeasureSpec.EXACTLY), heightMeasureSpec);
                }

            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
