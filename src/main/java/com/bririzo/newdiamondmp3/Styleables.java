package com.bririzo.newdiamondmp3;

/**
 * The attribute arrays the custom views read, each in the index order its view reads it.
 */
final class Styleables {

	static final class AspectRatioStyleable {
		// 0: adjust flags, 1: reference view id, 2: width ratio, 3: height ratio
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		// 0: tint
		static final int[] TintableImageView = R.styleable.TintableImageView;
		// 0: duration
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
