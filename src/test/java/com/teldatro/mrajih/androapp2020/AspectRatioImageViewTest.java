/*
 * Checks how AspectRatioImageView sizes itself from its drawable's aspect ratio, its constrain
 * attribute and an optional reference view. measure() builds the view from raw attribute pairs and
 * gives it 5 pixels of padding on each side. It then nests the view in two full-size FrameLayouts
 * and returns the measured size as text, so each expected string can be traced by hand.
 */
package com.teldatro.mrajih.androapp2020;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static final String CONSTRAIN = String.valueOf(R.attr.constrain);

	private static Drawable sized(final int width, final int height)
	{
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return (drawable);
	}


	/**
	 * Measures the view, made from these attributes as a layout makes it, filling a parent measured
	 * at width by height; returns "width x height".
	 */
	private static String measure(final Drawable drawable, final int width, final int height, final String... attributes)
	{
		final AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		// Attributes come in pairs: a resource id as a decimal string, followed by its value.
		for (int i = 0; i < attributes.length; i += 2)
		{
			builder.addAttribute(Integer.parseInt(attributes[i]), attributes[i + 1]);
		}
		final AspectRatioImageView view = new AspectRatioImageView(Host.app(), builder.build());
		view.setImageDrawable(drawable);
		// The padding adds 10 to each measured side, and every expected size here includes it.
		view.setPadding(5, 5, 5, 5);
		final FrameLayout reference = new FrameLayout(Host.app());
		reference.setId(R.id.playlist);
		// These layout params give the reference a fixed 400x400 size, which differs from the size
		// it is measured at.
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		final FrameLayout parent = new FrameLayout(Host.app());
		reference.addView(parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		reference.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return (view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void takesTheDrawablesAspectRatioInTheOfferedSpace()
	{
		// An offer of 310x210 leaves 300x200 inside the padding. A 2:1 drawable fits at 300x150,
		// giving 310x160. A 1:2 drawable held to the height gets 100x200, giving 110x210.
		assertEquals("310x160", measure(sized(100, 50), 310, 210, CONSTRAIN, "width|height"));
		assertEquals("310x160", measure(sized(200, 100), 310, 210, CONSTRAIN, "width"));
		assertEquals("110x210", measure(sized(50, 100), 310, 210, CONSTRAIN, "height"));
	}


	@Test
	public void referenceViewCapsTheSizeByItsFixedSize()
	{
		// The reference's fixed 400 times the ratios caps the view at 200x300. Inside the padding,
		// 190 wide gives 95 high, so the result is 200x105. With only heightRatio 0.25 the cap is
		// 100 high: 90 inside gives 180 wide, so 190x100.
		assertEquals("200x105", measure(sized(100, 50), 800, 800, CONSTRAIN, "width|height",
				String.valueOf(R.attr.referenceView), "@id/playlist", String.valueOf(R.attr.widthRatio), "0.5",
				String.valueOf(R.attr.heightRatio), "0.75"));
		assertEquals("190x100", measure(sized(100, 50), 800, 800, CONSTRAIN, "width|height",
				String.valueOf(R.attr.referenceView), "@id/playlist", String.valueOf(R.attr.heightRatio), "0.25"));
	}


	@Test
	public void referenceViewThatIsNoAncestorLeavesTheOfferedSpaceInAWindow()
	{
		final AspectRatioImageView view = new AspectRatioImageView(Host.app(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.constrain, "width|height").addAttribute(R.attr.referenceView, "@id/refresh_spinner")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		view.setImageDrawable(sized(100, 50));
		final FrameLayout parent = new FrameLayout(Host.app());
		parent.addView(view);
		((WindowManager)Host.app().getSystemService(Context.WINDOW_SERVICE)).addView(parent, new WindowManager.LayoutParams());
		// There is no padding here, so the full 300 width gives the 2:1 drawable a height of 150.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}


	@Test
	public void withoutIntrinsicSizeItMeasuresAsAPlainImageView()
	{
		// A ColorDrawable has no intrinsic size and a null drawable has no size at all, so the
		// offered size is kept.
		assertEquals("310x210", measure(new ColorDrawable(), 310, 210, CONSTRAIN, "width|height"));
		assertEquals("310x210", measure(null, 310, 210, CONSTRAIN, "width|height"));
	}
}
