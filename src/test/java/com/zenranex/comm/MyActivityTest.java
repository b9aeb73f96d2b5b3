/*
 * Checks the overlays the game activity lays over its views, plus the GL view's touch handling.
 * The web page and the text box share one linear layout, which is placed into the shared frame
 * layout. Each test builds a fresh activity and inspects its public fields directly. The shared
 * layout stays attached while either overlay shows and leaves the frame layout only once both are
 * hidden.
 */
package com.zenranex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.zenranex.ymz.simple.cht.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
	private GameActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Test
	public void webPageIsShownCentredOnceAndHidden() {
		// With these arguments the page is expected at left margin 300 and top margin 250.
		activity.showWebPage(400, 300, 200, 100, "http://billing.example/notice.html");
		assertSame(activity.lLayout, activity.wv.getParent());
		assertSame(MyActivity.framelayout, activity.lLayout.getParent());
		LinearLayout.LayoutParams pa = (LinearLayout.LayoutParams) activity.wv.getLayoutParams();
		assertEquals(300, pa.leftMargin);
		assertEquals(250, pa.topMargin);
		assertEquals("http://billing.example/notice.html", shadowOf(activity.wv).getLastLoadedUrl());

		// A second show while the page is up loads nothing new; the first address stays the last
		// one loaded.
		activity.showWebPage(100, 100, 50, 50, "http://billing.example/other.html");
		assertEquals("http://billing.example/notice.html", shadowOf(activity.wv).getLastLoadedUrl());

		// Hiding the only overlay detaches both the web view and the shared layout.
		activity.hideWebPage();
		assertNull(activity.wv.getParent());
		assertNull(activity.lLayout.getParent());
	}

	@Test
	public void textBoxTakesItsStyleAndGivesBackTheText() {
		// The last three arguments set the text colour as red, green and blue, so 255, 0, 0 gives
		// red. The 3 becomes the line limit.
		activity.showTextView(400, 300, 200, 100, 3, "Arial", 18, 255, 0, 0);
		assertSame(activity.lLayout, activity.text.getParent());
		assertEquals(3, activity.text.getMaxLines());
		assertEquals(Color.RED, activity.text.getCurrentTextColor());
		assertEquals(300, ((LinearLayout.LayoutParams) activity.text.getLayoutParams()).leftMargin);

		// Whatever text is on the view is what getTextViewText returns.
		activity.text.setText("你好");
		assertEquals("你好", activity.getTextViewText());

		activity.hideTextView();
		assertNull(activity.text.getParent());
		assertNull(activity.lLayout.getParent());
	}

	@Test
	public void bothOverlaysShowTogetherAndHideInEitherOrder() {
		activity.showWebPage(400, 300, 200, 100, "http://billing.example/a.html");
		activity.showTextView(400, 300, 200, 100, 3, "Arial", 18, 0, 0, 0);
		// Both overlays sit in the same layout as its two children.
		assertEquals(2, activity.lLayout.getChildCount());

		// Hiding one overlay leaves the layout attached for the other. The page can be shown again
		// with a new address after a hide.
		activity.hideWebPage();
		assertSame(activity.lLayout, activity.text.getParent());
		assertSame(MyActivity.framelayout, activity.lLayout.getParent());
		activity.showWebPage(400, 300, 200, 100, "http://billing.example/b.html");
		assertEquals("http://billing.example/b.html", shadowOf(activity.wv).getLastLoadedUrl());

		activity.hideTextView();
		assertSame(activity.lLayout, activity.wv.getParent());
		assertSame(MyActivity.framelayout, activity.lLayout.getParent());
		activity.hideWebPage();
		assertNull(activity.lLayout.getParent());
	}

	@Test
	public void glViewRefusesMultiTouch() {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// A move with two pointers is rejected, while a single-pointer down is accepted.
		MotionEvent two = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		assertFalse(activity.mGLView.onTouchEvent(two));

		MotionEvent one = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		assertTrue(activity.mGLView.onTouchEvent(one));
	}
}
