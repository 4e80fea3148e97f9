/*
 * Sizes an ImageView so the image keeps its drawable's intrinsic aspect ratio within the space it
 * is offered. The constructor reads the XML attributes once into final fields: which axes to
 * constrain, an optional ancestor id and two scale ratios. During measurement, the available width
 * and height minus padding may first be capped by a scaled size of that ancestor. The constrained
 * axis or axes are then turned into EXACTLY measure specs before ImageView's own onMeasure runs.
 */
package com.teldatro.mrajih.androapp2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Both flags come from the single "constrain" value: 1 sets width only, 2 sets height only, 3
	 * sets both, and the default 0 sets neither, which leaves plain ImageView measurement.
	 */
	private final boolean constrainWidth;
	private final boolean constrainHeight;
	private final int referenceViewId;
	/**
	 * Both ratios default to 1, and when both are exactly 1 the reference view is never searched
	 * for, even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}


	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Example: constrain=3 gives 3&1 == 1 and 3&2 == 2, so both flags are true.
		constrainWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1);
		constrainHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2);
		// View.NO_ID means no reference view, which skips the ancestor search.
		referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Recycling must come after the last read from the TypedArray.
		attributes.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		double maxImgWidth;
		double maxImgHeight;

		// Padding is removed so the scaling works on the content area, and it is added back when
		// the new sizes are built.
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();

		maxImgWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingX);
		maxImgHeight = (MeasureSpec.getSize(heightMeasureSpec) - paddingY);

		if (referenceViewId != View.NO_ID)
		{
			// apply width and height ratios to dimensions of arbitrary reference view

			if ((widthRatio != 1.0D) || (heightRatio != 1.0D))
			{
				// Walks up from the direct parent through View ancestors and stops at the first
				// match or at the first parent that is not a View.
				View refView = (getParent() instanceof View) ? (View)getParent() : null;
				while (refView != null)
				{
					if (refView.getId() == referenceViewId)
					{
						double refViewWidth = -1;
						double refViewHeight = -1;

						// if layout params are configured to constrain width and/or height, use that amount
						// otherwise use the measured width and/or height of the reference view
						final ViewGroup.LayoutParams refViewLayoutParams = refView.getLayoutParams();
						if (refViewLayoutParams != null)
						{
							// A fixed positive layout width is preferred; MATCH_PARENT and
							// WRAP_CONTENT are negative, so they fall back to the measured width.
							// Example: width 400, ratio 0.5, padding 20 gives 180.
							refViewWidth = (refViewLayoutParams.width > 0) ? refViewLayoutParams.width : refView.getMeasuredWidth();
							refViewWidth *= widthRatio;
							refViewWidth -= paddingX;
						}

						if (refViewLayoutParams != null)
						{
							refViewHeight = (refViewLayoutParams.height > 0) ? refViewLayoutParams.height * heightRatio : refView.getMeasuredHeight() * heightRatio;
							refViewHeight -= paddingY;
						}

						// A cap applies only when the result is positive, and it can only shrink
						// the available size, never enlarge it.
						if (refViewWidth > 0)
						{
							maxImgWidth = (maxImgWidth > refViewWidth) ? refViewWidth : maxImgWidth;
						}

						if (refViewHeight > 0)
						{
							maxImgHeight = (maxImgHeight > refViewHeight) ? refViewHeight : maxImgHeight;
						}
						break;
					}

					refView = (refView.getParent() instanceof View) ? (View)refView.getParent() : null;
				}
			}
		}

		Drawable imageDrawable = getDrawable();
		if (imageDrawable != null)
		{
			if (constrainWidth && constrainHeight)
			{
				final double actualImgWidth = imageDrawable.getIntrinsicWidth();
				final double actualImgHeight = imageDrawable.getIntrinsicHeight();

				if ((actualImgWidth > 0) && (actualImgHeight > 0))
				{
					// The smaller factor makes both sides fit. Example: 300x300 available and a
					// 600x400 image give ratioX 0.5 and ratioY 0.75, so 0.5, which yields 300x200
					// plus padding.
					final double ratioX = Math.abs(maxImgWidth / actualImgWidth);
					final double ratioY = Math.abs(maxImgHeight / actualImgHeight);
					final double imgRatio = Math.min(ratioX, ratioY);
					// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
					// sizes.
					final int newWidth = paddingX + (int)(0.5D + (actualImgWidth * imgRatio));
					final int newHeight = paddingY + (int)(0.5D + (actualImgHeight * imgRatio));
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
					return;
				}
				else
				{
					// Drawables with no intrinsic size report -1, so they get default measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (constrainWidth)
			{
				final double actualImgWidth = imageDrawable.getIntrinsicWidth();
				final double actualImgHeight = imageDrawable.getIntrinsicHeight();

				if (actualImgWidth > 0)
				{
					// Only the height is forced; the width spec passes through. Example: 200
					// available and a 100x50 image give a factor of 2, so the height is 100 plus
					// paddingY.
					final double imgRatio = maxImgWidth / actualImgWidth;
					final int newHeight = paddingY + (int)(0.5D + (actualImgHeight * imgRatio));
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
					return;
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (constrainHeight)
			{
				final double actualImgWidth = imageDrawable.getIntrinsicWidth();
				final double actualImgHeight = imageDrawable.getIntrinsicHeight();

				if (actualImgHeight > 0)
				{
					// Mirrors the width case: the height spec is kept and the width follows the
					// image's ratio.
					final double imgRatio = maxImgHeight / actualImgHeight;
					final int newWidth = paddingX + (int)(0.5D + (actualImgWidth * imgRatio));
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		else
		{
			// With no drawable there is no ratio to keep.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	}
}
