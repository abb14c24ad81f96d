package com.mivorio.dev704580.app802972;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can derive one dimension from the drawable's aspect ratio, optionally capped by
 * a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the mode attribute derives height from width, bit 2 width from height; value 3
		// sets both, meaning fit inside both bounds.
		heightFromWidth = (attributes.getInt(0, 0) & 1) == 1;
		widthFromHeight = (attributes.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor is used to cap the available size.
		parentId = attributes.getResourceId(2, -1);
		// A ratio of 1 on both axes turns the ancestor cap off, even when an ancestor id is set.
		widthRatio = attributes.getFloat(3, 1);
		heightRatio = attributes.getFloat(1, 1);
		// The typed array must be recycled once all values are read.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int padWidth = getPaddingLeft() + getPaddingRight();
		final int padHeight = getPaddingTop() + getPaddingBottom();
		
		// Available space excludes padding; padding is added back after scaling so the drawable
		// itself keeps its ratio.
		double availWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
		double availHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;
		// Walks up the view tree to the first ancestor with the matching id, stopping at the top
		// if none matches.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View)getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					final ViewGroup.LayoutParams parentLP = parent.getLayoutParams();
					if (parentLP != null) {
						final double parentWidth;
						// A fixed layout size is preferred; for match_parent or wrap_content it is
						// negative, so the last measured size is used instead.
						if (parentLP.width > 0) {
							// Example: ancestor width 400, ratio 0.5 and padding 20 give a cap of
							// 180.
							parentWidth = ((double)parentLP.width * widthRatio) - (double)padWidth;
						}else {
							parentWidth = ((double)parent.getMeasuredWidth() * widthRatio) - (double)padWidth;
						}
						final double parentHeight;
						if (parentLP.height > 0) {
							parentHeight = ((double)parentLP.height * heightRatio) - (double)padHeight;
						}else {
							parentHeight = ((double)parent.getMeasuredHeight() * heightRatio) - (double)padHeight;
						}
						
						// The cap only shrinks the space, and a cap of zero or less is ignored.
						if (parentWidth > 0 && availWidth > parentWidth) {
							availWidth = parentWidth;
						}
						if (parentHeight > 0 && availHeight > parentHeight) {
							availHeight = parentHeight;
						}
					}
					// Only the nearest matching ancestor is considered.
					break;
				}
				parent = (View)parent.getParent();
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				//-- fit inside specified width and height
				final double dw = (double)d.getIntrinsicWidth();
				final double dh = (double)d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, which would give a negative or
				// infinite scale.
				if (dw > 0 && dh > 0) {
					//-- get scale factor for width
					final double sw = wMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(availWidth / dw);
					//-- get scale factor for height
					final double sh = hMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(availHeight / dh);
					//-- get smaller of the two scales
					final double scale;
					// The smaller scale keeps the image inside both bounds. Example: 200x100
					// drawable in 300x300 gives sw 1.5 and sh 3, so 300x150.
					if (sw < sh) {
						scale = sw;
					}else if (!Double.isInfinite(sh)) {
						scale = sh;
					}else {
						scale = 1;
					}
					//-- scale width and height of image
					final int finalWidth = (int)((dw * scale) + 0.5) + padWidth;
					final int wSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
					final int finalHeight = (int)((dh * scale) + 0.5) + padHeight;
					final int hSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
					//-- allow base class to format the image to this specification
					super.onMeasure(wSpec, hSpec);
				}else {
					//-- we can't size image based on available space without knowing intrinsic image size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}else if (heightFromWidth) {
				//-- scale height based on width.
				final double dw = (double)d.getIntrinsicWidth();
				// Only the width is checked here; a height of -1 would give a negative height.
				if (dw > 0) {
					final double dh = (double)d.getIntrinsicHeight();
					// Example: available width 300 with a 200x100 drawable gives height 150 plus
					// padding.
					final int finalHeight = (int)(((availWidth * dh) / dw) + 0.5) + padHeight;
					final int hSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
					//-- allow base class to format the image to this specification
					super.onMeasure(widthMeasureSpec, hSpec);
				}else {
					//-- we can't size image based on available space without knowing intrinsic image size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}else if (widthFromHeight) {
				//-- scale width based on height
				final double dh = (double)d.getIntrinsicHeight();
				if (dh > 0) {
					final double dw = (double)d.getIntrinsicWidth();
					final int finalWidth = (int)(((availHeight * dw) / dh) + 0.5) + padWidth;
					final int wSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
					//-- allow base class to format the image to this specification
					super.onMeasure(wSpec, heightMeasureSpec);
				}else {
					//-- we can't size image based on available space without knowing intrinsic image size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}else {
				//-- no aspect ratio adjustment requested
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}else {
			//-- we can't size image based on available space without an image
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
