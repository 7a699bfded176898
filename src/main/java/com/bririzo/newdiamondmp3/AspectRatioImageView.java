/*
 * Sizes an ImageView to keep its drawable's aspect ratio within the space it is given, and can
 * first cap that space at a fraction of an ancestor view's size. The constructor reads the adjust
 * flags, the ancestor id and two ratios from XML attributes. onMeasure turns the measure specs
 * into content limits, lowers them from the ancestor, then passes EXACTLY specs built from the
 * drawable's intrinsic size to ImageView's own measure. Any case it cannot compute falls back to
 * the incoming specs.
 */
package com.bririzo.newdiamondmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
	extends ImageView
{
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	/**
	 * View.NO_ID when the attribute is absent, which turns off the ancestor cap.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1.0, and the cap only runs when at least one of them differs from
	 * 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defaultStyle) {
		super(context, attrs, defaultStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
		// Bit 1 of the adjust flags turns on height adjustment and bit 2 turns on width
		// adjustment, so a value of 3 sets both.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_reference_view, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1.0f);
		a.recycle();
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// The limits are content sizes, with padding taken off here and added back to every spec
		// built below.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		double rw, rh;

		// Limit the available size to a fraction of an ancestor view's size
		if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parents until a view with the reference id is found; if none matches,
			// the limits stay as the measure spec gave them. The walk ends at the root, whose
			// parent is not a View.
			View referenceView = (getParent() instanceof View) ? (View)getParent() : null;

			while (referenceView != null) {
				if (referenceView.getId() == referenceViewId) {
					final ViewGroup.LayoutParams lParams = referenceView.getLayoutParams();

					if (lParams != null) {
						// A positive layout width is a fixed size and is used directly.
						// MATCH_PARENT, WRAP_CONTENT or 0 fall back to the ancestor's last
						// measured width. For example, width 400, ratio 0.5 and padding 20 give rw
						// = 180.
						if (lParams.width > 0)
							rw = lParams.width * widthRatio - horizontalPadding;
						else
							rw = referenceView.getMeasuredWidth() * widthRatio - horizontalPadding;
						if (lParams.height > 0)
							rh = lParams.height * heightRatio - verticalPadding;
						else
							rh = referenceView.getMeasuredHeight() * heightRatio - verticalPadding;
						// The cap can only lower a limit, and a result of zero or less is ignored.
						if (rh > 0.0 && maxHeight > rh)
							maxHeight = rh;
						if (rw > 0.0 && maxWidth > rw)
							maxWidth = rw;
					}
					// The nearest ancestor with the id wins, even when its layout params are null.
					break;
				}
				referenceView = (referenceView.getParent() instanceof View) ? (View)referenceView.getParent() : null;
			};
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if (adjustHeight && adjustWidth) {
				rw = d.getIntrinsicWidth();
				rh = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they skip scaling and keep the
				// given specs.
				if (rw > 0.0 && rh > 0.0) {
					// Taking the smaller fit keeps both sides inside the limits. A 200x100
					// drawable in 300x300 gives min(1.5, 3) = 1.5 and becomes 300x150; adding 0.5
					// before the cast rounds to the nearest pixel.
					double ratio = Math.min(Math.abs(maxWidth / rw), Math.abs(maxHeight / rh));

					rw = rw * ratio;
					rh = rh * ratio;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(rw + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(rh + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
					);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustHeight) {
				rw = d.getIntrinsicWidth();
				if (rw > 0.0) {
					// Keeps the width spec and derives the height from maxWidth. With maxWidth 300
					// and a 200x100 drawable, the height is 150 plus the vertical padding.
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(maxWidth * d.getIntrinsicHeight() / rw + 0.5) + verticalPadding,
						MeasureSpec.EXACTLY)
					);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustWidth) {
				rh = d.getIntrinsicHeight();
				if (rh > 0.0) {
					// The mirror of the height case: the width is derived from maxHeight and the
					// drawable's width-to-height ratio.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(maxHeight * d.getIntrinsicWidth() / rh + 0.5) + horizontalPadding,
						MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
