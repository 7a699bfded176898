/*
 * Loads a fade animation from resources and gives it a duration taken from the styled duration
 * attribute. It starts the animation the first time the panel is attached to a window and sets the
 * panel to GONE when the animation ends. SavedState writes the parent state and then one int to a
 * Parcel, and reads them back in the same order.
 */
package com.bririzo.newdiamondmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A panel with a configurable duration and a fade animation; it hides itself
 * once the animation ends.
 */
public class SlidingPanel extends LinearLayout {

	static class SavedState extends View.BaseSavedState {

		int value;

		private SavedState(Parcel source) {
			// The parent state is read before value, matching the order in writeToParcel, so the
			// int is taken from the right place in the Parcel.
			super(source);
			this.value = source.readInt();

		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(this.value);
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild SavedState instances from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SlidingPanel.SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	private int duration = 300;
	private boolean hidden;

	private Animation fadeAnimation;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.hidden = false;
		this.fadeAnimation = null;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is absent, matching the field default.
		this.duration = a.getInt(R.styleable.SlidingPanel_duration,
				300);
		a.recycle();
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// Replaces whatever duration the animation resource declares, so the XML attribute on the
		// panel decides how long the fade takes.
		this.fadeAnimation.setDuration(this.duration);
		// animationListener is already assigned here, because field initializers run after super()
		// and before the rest of the constructor body.
		this.fadeAnimation.setAnimationListener(animationListener);
	}

	/**
	 * The panel fades out once, when it is first shown.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching the panel again, for example after it is removed and re-added, does not
		// restart the fade, because hidden is already true.
		if (!this.hidden) {
			this.hidden = true;
			startAnimation(this.fadeAnimation);
		}
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE also removes the panel from layout, so the views around it take over its space.
			SlidingPanel.this.setVisibility(View.GONE);

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	};
}
