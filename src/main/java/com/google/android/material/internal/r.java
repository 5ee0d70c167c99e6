package com.google.android.material.internal;

import android.content.Context;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import c.a.b.b.l.e;
import c.a.b.b.l.g;

public class r {
   private float c;
   private e f;
   private final TextPaint a = new TextPaint(1);
   private final g b = new q(this);
   boolean d = true;
   WeakReference<a_2> e = new WeakReference<>(null);

   public r(a_2 delegate) {
      this.a(delegate);
   }

   private float a(CharSequence text) {
      return text == null ? 0.0F : this.a.measureText(text, 0, text.length());
   }

   public float a(String text) {
      if (!this.d) {
         return this.c;
      } else {
         float width = this.a((CharSequence) text);
         this.c = width;
         this.d = false;
         return this.c;
      }
   }

   public e a() {
      return this.f;
   }

   public void a(Context context) {
      this.f.b(context, this.a, this.b);
   }

   public void a(e appearance, Context context) {
      if (this.f != appearance) {
         this.f = appearance;
         if (appearance != null) {
            appearance.c(context, this.a, this.b);
            a_2 delegate = this.e.get();
            if (delegate != null) {
               this.a.drawableState = delegate.getState();
            }

            appearance.b(context, this.a, this.b);
            this.d = true;
         }

         a_2 delegate = this.e.get();
         if (delegate != null) {
            delegate.a();
            delegate.onStateChange(delegate.getState());
         }
      }

   }

   public void a(a_2 delegate) {
      this.e = new WeakReference<>(delegate);
   }

   public void a(boolean dirty) {
      this.d = dirty;
   }

   public TextPaint b() {
      return this.a;
   }

   public interface a_2 {
      boolean onStateChange(int[] state);

      void a();

      int[] getState();
   }
}
