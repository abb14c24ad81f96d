/*
 * Measures AspectRatioImageView in its modes against a 200x100 drawable, checking the sizes it
 * settles on for exact and open specs and under a sized ancestor.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A view inflated from these attributes, holding a 200x100 drawable. */
	private AspectRatioImageView view(String mode, String widthRatio) {
		// parentId names the content view, which only the last test supplies as an ancestor.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, mode)
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Test
	public void heightFollowsWidthByTheDrawableRatioPlusPadding() {
		AspectRatioImageView view = view("heightFromWidth", "1");
		view.setPadding(10, 10, 10, 10);
		measure(view, 300, 1000);
		assertEquals(300, view.getMeasuredWidth());
		// A width of 300 less 20 padding leaves 280; half of that is 140, and adding the 20
		// padding gives 160.
		assertEquals(160, view.getMeasuredHeight());
	}

	@Test
	public void widthFollowsHeight() {
		AspectRatioImageView view = view("widthFromHeight", "1");
		measure(view, 1000, 100);
		// A height of 100 at the drawable's 2:1 ratio gives a width of 200, under the 1000
		// allowed.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void bothModesFitInsideTheBounds() {
		AspectRatioImageView view = view("heightFromWidth|widthFromHeight", "1");
		measure(view, 300, 300);
		assertEquals(300, view.getMeasuredWidth());
		// Led by width, 300 gives a height of 150, which fits; led by height, 300 would need a
		// width of 600, so the width wins.
		assertEquals(150, view.getMeasuredHeight());

		// In a vertical scroll the height is left open, so the width alone bounds the image.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void matchingAncestorCapsTheAvailableSize() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = view("heightFromWidth", "0.5");
		ancestor.addView(view);
		measure(view, 300, 1000);
		// 100 is the height of a 200-wide 2:1 image, 200 being the ancestor's 400 times the 0.5
		// ratio, which is smaller than the 300 offered.
		assertEquals(100, view.getMeasuredHeight());
	}
}
