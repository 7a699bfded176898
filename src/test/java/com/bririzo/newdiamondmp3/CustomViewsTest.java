/*
 * Checks three custom views built in code from Robolectric attribute sets. AspectRatioImageView's
 * measured size is checked with and without an ancestor of its reference id. TintableImageView's
 * color filter is checked per drawable state. SlidingPanel's fade is checked to end as GONE after
 * its XML duration.
 */
package com.bririzo.newdiamondmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	/**
	 * JUnit builds a new instance per test, so each test gets a freshly set-up activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aspectRatioImageViewFitsTheDrawableIntoItsShareOfTheReferenceAncestor() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "height|width")
				.addAttribute(R.attr.reference_view, "@id/recycler")
				.addAttribute(R.attr.width_ratio, "0.5")
				.addAttribute(R.attr.height_ratio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		GradientDrawable drawable = new GradientDrawable();
		// A 100x50 intrinsic size, a 2:1 drawable.
		drawable.setSize(100, 50);
		view.setImageDrawable(drawable);
		// The reference is the view's grandparent, with inner between them, so finding it takes
		// more than one step up.
		FrameLayout reference = new FrameLayout(activity);
		reference.setId(R.id.recycler);
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(activity);
		reference.addView(inner);
		inner.addView(view);

		// AT_MOST 1000 on both sides leaves room well beyond the limits the reference imposes.
		int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		view.measure(spec, spec);

		// Half of the 400px ancestor limits both sides to 200; the 2:1 drawable then gives 200x100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// On screen with no ancestor of that id, the walk ends at the root: the spec's limits hold.
		reference.setId(View.NO_ID);
		activity.setContentView(reference);
		view.measure(spec, spec);
		// With no reference, width takes the spec's 1000 and the 2:1 ratio gives height 1000 / 2 =
		// 500.
		assertEquals(1000, view.getMeasuredWidth());
		assertEquals(500, view.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsForEachState() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint_list, "@android:color/primary_text_dark")
				.build();
		TintableImageView view = new TintableImageView(activity, attrs);
		view.setImageDrawable(new GradientDrawable());
		// The same list the view was given, read here to compute the color expected for each
		// state.
		ColorStateList list = activity.getResources().getColorStateList(android.R.color.primary_text_dark, null);
		view.setEnabled(false);
		int disabled = list.getColorForState(view.getDrawableState(), 0);
		// PorterDuffColorFilter equality compares color and mode, so the filter must be SRC_IN
		// with the disabled color.
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setEnabled(true);
		int enabled = list.getColorForState(view.getDrawableState(), 0);
		// The two states must give different colors, or the check after enabling would prove
		// nothing.
		assertNotEquals(disabled, enabled);
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		// A null list removes the filter entirely.
		view.setTintList(null, PorterDuff.Mode.SRC_IN);
		assertNull(view.getColorFilter());
	}

	@Test
	public void slidingPanelFadesOverItsDurationAndEndsGone() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.duration, "5000")
				.build();
		SlidingPanel panel = new SlidingPanel(activity, attrs);
		// Read before the panel is attached, so the measured span includes everything from
		// attaching on.
		long start = SystemClock.uptimeMillis();
		activity.setContentView(panel);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// The looper's clock runs through the fade frame by frame: it ends after the XML duration.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, panel.getVisibility());
		long elapsed = SystemClock.uptimeMillis() - start;
		// The window allows up to a second beyond the duration for the frames the looper steps
		// through.
		assertTrue("fade took " + elapsed, elapsed >= 5000 && elapsed < 6000);
	}
}
