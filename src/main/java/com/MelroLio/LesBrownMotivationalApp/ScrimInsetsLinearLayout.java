/*
 * LinearLayout that paints a drawable over the window insets given to fitSystemWindows, as four
 * edge strips drawn on top of its children. It keeps the latest insets and turns drawing on only
 * when a drawable is set. It attaches the drawable's callback while the view is in a window.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
  /**
   * Painted over the top, bottom and side insets.
   */
  private Drawable insetForeground;

  /**
   * Stays null until fitSystemWindows runs, so no strip is drawn earlier.
   */
  private Rect insets;
  /**
   * Shared by all four strips so draw allocates nothing.
   */
  private Rect bounds = new Rect();

  /**
   * Kept but never called; the interface has no methods.
   */
  private InsetsCallback callback;
  public interface InsetsCallback {
  }

  public ScrimInsetsLinearLayout(Context context,
                                 AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context,
                                 AttributeSet attrs,
                                 int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs, defStyle);
  }

  /**
   * Uses the same styleable and insetForeground attribute as ScrimInsetsFrameLayout, so both
   * layouts are configured with one XML attribute; drawing stays off until insets arrive.
   */
  private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
    TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
        defStyle, 0);
    if (arr == null) {
      return;
    }
    insetForeground = arr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    arr.recycle();

    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    // Children are drawn first and the strips on top of them.
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null && insetForeground != null) {
      int sc = canvas.save();
      // Shifting by the scroll offset pins the strips to the visible edges rather than to the
      // scrolled content.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      bounds.set(0, 0, width, insets.top);
      insetForeground.setBounds(bounds);
      insetForeground.draw(canvas);

      // Bottom
      bounds.set(0, height - insets.bottom, width, height);
      insetForeground.setBounds(bounds);
      insetForeground.draw(canvas);

      // Left
      bounds.set(0, insets.top, insets.left, height - insets.bottom);
      insetForeground.setBounds(bounds);
      insetForeground.draw(canvas);

      // Right
      bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      insetForeground.setBounds(bounds);
      insetForeground.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A private copy, so later edits to the caller's Rect leave these insets alone.
    this.insets = new Rect(insets);
    // Drawing is re-enabled only when a drawable exists to paint.
    setWillNotDraw(insetForeground == null);
    ViewCompat.postInvalidateOnAnimation(this);
    // Returning true consumes the insets, so they are not passed on to the children.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (insetForeground != null) {
      // Lets the drawable request redraws of this view while attached; the callback is cleared on
      // detach to drop that link.
      insetForeground.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (insetForeground != null) {
      insetForeground.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback callback) {
    this.callback = callback;
  }
}
