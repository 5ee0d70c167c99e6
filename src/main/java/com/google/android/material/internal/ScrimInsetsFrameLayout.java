package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import b.g.i.I;
import b.g.i.y;

import c.a.b.b.i_2;
import c.a.b.b.j_2;

/**
 * Draws a foreground drawable as bands over the inset edges held in b_4, on top of the children.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
   Drawable insetForeground;
   Rect b_4;
   private Rect c_4;

   public ScrimInsetsFrameLayout(Context context) {
      this(context, null);
   }

   public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      // Allocated once and reused for every band in draw, so drawing allocates no Rect per frame.
      this.c_4 = new Rect();
      TypedArray array = s.a(context, attrs, j_2.ScrimInsetsFrameLayout, defStyleAttr, i_2.Widget_Design_ScrimInsetsFrameLayout);
      this.insetForeground = array.getDrawable(j_2.ScrimInsetsFrameLayout_insetForeground);
      array.recycle();
      this.setWillNotDraw(true);
      y.a(this, new m(this));
   }

   protected void a(I insets) {
      throw null;
   }

   // Paints the foreground drawable over the top, bottom, left and right insets.
   public void draw(Canvas canvas) {
      super.draw(canvas);
      int width = this.getWidth();
      int height = this.getHeight();
      // Nothing is painted until both an inset rect and a foreground drawable exist.
      if (this.b_4 != null && this.insetForeground != null) {
         int saveCount = canvas.save();
         // Undoes the scroll offset so the bands stay on the view's edges rather than moving with
         // scrolled content.
         canvas.translate(this.getScrollX(), this.getScrollY());
         // With width 1080, height 1920, top 63 and bottom 126, the top band is (0,0,1080,63) and
         // the bottom band (0,1794,1080,1920).
         this.c_4.set(0, 0, width, this.b_4.top);
         this.insetForeground.setBounds(this.c_4);
         this.insetForeground.draw(canvas);
         this.c_4.set(0, height - this.b_4.bottom, width, height);
         this.insetForeground.setBounds(this.c_4);
         this.insetForeground.draw(canvas);
         // Side bands run only between the top and bottom bands, so corners are not painted twice.
         this.c_4.set(0, this.b_4.top, this.b_4.left, height - this.b_4.bottom);
         this.insetForeground.setBounds(this.c_4);
         this.insetForeground.draw(canvas);
         this.c_4.set(width - this.b_4.right, this.b_4.top, width, height - this.b_4.bottom);
         this.insetForeground.setBounds(this.c_4);
         this.insetForeground.draw(canvas);
         // Drops the translation so later drawing on this canvas is unaffected.
         canvas.restoreToCount(saveCount);
      }
   }

   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      Drawable foreground = this.insetForeground;
      if (foreground != null) {
         // The drawable can invalidate this view only while attached.
         foreground.setCallback(this);
      }

   }

   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      Drawable foreground = this.insetForeground;
      if (foreground != null) {
         // Clears the callback so the drawable no longer refers to this view once detached.
         foreground.setCallback(null);
      }

   }
}
