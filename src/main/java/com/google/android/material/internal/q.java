package com.google.android.material.internal;

import android.graphics.Typeface;

import c.a.b.b.l.g;

class q extends g {
   final r a;

   q(r helper) {
      this.a = helper;
   }

   public void a(int reason) {
      // Marks the cached text width stale, then notifies the delegate if still reachable.
      this.a.d = true;
      r.a_2 delegate = this.a.e.get();
      if (delegate != null) {
         delegate.a();
      }

   }

   public void a(Typeface typeface, boolean synchronous) {
      // Only asynchronous typeface results trigger the stale mark and notification.
      if (!synchronous) {
         this.a.d = true;
         r.a_2 delegate = this.a.e.get();
         if (delegate != null) {
            delegate.a();
         }
      }

   }
}
