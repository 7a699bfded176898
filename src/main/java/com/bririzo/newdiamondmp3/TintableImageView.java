package com.bririzo.newdiamondmp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image can be tinted with a ColorStateList, set from XML
 * attributes or through code. The tint is reapplied whenever the drawable
 * state changes.
 */
public class TintableImageView extends ImageView {

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// SRC_IN is set before loading attributes so applyTint has a mode when the XML supplies a
		// tint.
		this.tintMode = PorterDuff.Mode.SRC_IN;
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.tintMode = PorterDuff.Mode.SRC_IN;
		loadAttributes(context, attrs, defStyle);
	}

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode;

	private void applyTint() {
		if (tintList != null) {
			// States the list does not cover fall back to transparent, which under SRC_IN makes
			// the image invisible.
			super.setColorFilter(tintList.getColorForState(getDrawableState(),
					Color.TRANSPARENT), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs,
                                int defStyle) {
		try {
			if (context != null) {

				TintTypedArray styledAttributes = TintTypedArray
						.obtainStyledAttributes(context, attrs,
								R.styleable.TintableImageView, defStyle, 0);

				int color = styledAttributes.getResourceId(
						R.styleable.TintableImageView_tint_list, 0);

				// A resource id is resolved through AppCompatResources; otherwise the attribute is
				// read as an inline color list.
				if (color != 0) {
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, color);
				} else {
					tintList = styledAttributes
							.getColorStateList(R.styleable.TintableImageView_tint_list);
				}

				styledAttributes.recycle();
				applyTint();
			}
		} catch (Resources.NotFoundException e) {
			// Just ignore
		}
	}

	/**
	 * Sets the ColorStateList used to tint the image and the mode with which
	 * it is applied. Passing null clears the color filter.
	 */
	public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {

		this.tintList = tintList;
		this.tintMode = tintMode;

		if (this.tintList != null) {
			// The mode passed here replaces the stored mode, so a null mode reaches setColorFilter
			// as null.
			super.setColorFilter(this.tintList.getColorForState(
					getDrawableState(), Color.TRANSPARENT), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists need reapplying, since a plain list gives the same color in every
		// state.
		if (tintList != null && tintList.isStateful()) {
			// Set the state based on the current state.
			applyTint();
		}
	}

}
