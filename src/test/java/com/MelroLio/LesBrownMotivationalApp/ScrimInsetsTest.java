/*
 * Checks, under Robolectric's native graphics, that both scrim inset layouts paint their inset
 * foreground colour into the strips that system-window insets leave, and keep the content area
 * transparent. Each test builds a layout from an attribute set that sets the inset foreground to
 * opaque red. It hands the layout insets through fitSystemWindows, renders it into a bitmap with
 * draw, and samples pixels with assertStrips. The insets must arrive before drawing; the last test
 * draws without them and expects the top strip to stay transparent.
 */
package com.MelroLio.LesBrownMotivationalApp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built by hand rather than inflated from XML, so the only attribute the layouts read is
     * insetForeground, set to opaque red.
     */
    private final AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.insetForeground, "#ffff0000").build();

    /** Lays the view out at 100x200 with insets left 10, top 20, right 30, bottom 40 and draws it. */
    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // Measuring alone sets no bounds; layout places the view at 0,0 to 100,200, so bitmap
        // pixel coordinates equal view coordinates.
        view.layout(0, 0, 100, 200);
        // A new ARGB_8888 bitmap is fully transparent, so any pixel the view leaves unpainted
        // reads back as 0.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * With insets 10, 20, 30, 40 on a 100x200 view, the strips are y<20, y>=160 (200-40), x<10 and
     * x>=70 (100-30). Each sample sits inside one strip and away from the corners, and (50,100)
     * lies in the content rectangle.
     */
    private static void assertStrips(Bitmap b) {
        assertEquals(Color.RED, b.getPixel(50, 10));   // top
        assertEquals(Color.RED, b.getPixel(50, 170));  // bottom
        assertEquals(Color.RED, b.getPixel(5, 100));   // left
        assertEquals(Color.RED, b.getPixel(80, 100));  // right
        assertEquals(0, b.getPixel(50, 100));          // content
    }

    @Test
    public void frameLayoutPaintsInsetStrips() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, attrs);
        // The insets must be handed over before draw; until then the layout paints no strips, as
        // the last test shows.
        layout.fitSystemWindows(new Rect(10, 20, 30, 40));
        assertStrips(draw(layout));
    }

    @Test
    public void linearLayoutPaintsInsetStrips() {
        ScrimInsetsLinearLayout layout = new ScrimInsetsLinearLayout(context, attrs);
        layout.fitSystemWindows(new Rect(10, 20, 30, 40));
        assertStrips(draw(layout));
    }

    @Test
    public void nothingPaintedBeforeInsetsArrive() {
        // With no fitSystemWindows call, the top-strip point (50,10) stays transparent even though
        // a foreground colour is set.
        assertEquals(0, draw(new ScrimInsetsFrameLayout(context, attrs)).getPixel(50, 10));
    }
}
