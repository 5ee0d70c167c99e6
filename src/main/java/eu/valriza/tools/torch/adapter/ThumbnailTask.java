/*
 * Loads one grid thumbnail off the UI thread for ImageGridAdapter. run sizes the target from the
 * small-bitmap dimensions reduced by screen density and decodes it through the adapter's
 * decodeWithRetry. It stores the result as the item's drawable, so later binds skip loading, and
 * posts the bitmap to the ImageHandler given at construction.
 */
package eu.valriza.tools.torch.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import eu.valriza.tools.torch.R;
import eu.valriza.tools.torch.parcel.GridItem;
import eu.valriza.tools.torch.parcel.IndexedBitmap;

class ThumbnailTask implements Runnable {
    final ImageGridAdapter adapter;
    final GridItem item;
    final Handler handler;

    ThumbnailTask(ImageGridAdapter adapter, GridItem item, Handler handler) {
        this.adapter = adapter;
        this.item = item;
        this.handler = handler;
    }

    /**
     * Every failure, OutOfMemoryError included, is swallowed. A message is sent only when a bitmap
     * was decoded; otherwise the view keeps what it already shows.
     */
    @Override
    public void run() {
        Bitmap bm = null;
        IndexedBitmap ib = null;
        try {
            int width = adapter.resources.getDimensionPixelSize(R.dimen.bitmap_density_small_width);
            int height = adapter.resources.getDimensionPixelSize(R.dimen.bitmap_density_small_height);
            DisplayMetrics metrics = adapter.resources.getDisplayMetrics();
            // The density is truncated to an int before dividing, and at least 1. For example, 96 px
            // at density 2.625 divides by 2 and gives 48; below density 1 nothing is divided.
            width = width / Math.max(1, (int) metrics.density);
            height = height / Math.max(1, (int) metrics.density);
            // Divider 1 makes the first attempt use the computed size unchanged.
            ib = adapter.decodeWithRetry(adapter.resources, item.imageResId, 1, width, height, "");
            bm = ib.bitmap;
            BitmapDrawable drawable = new BitmapDrawable(adapter.resources, bm);
            item.drawable = drawable;
        } catch (OutOfMemoryError | Exception e) {
        }
        try {
            if (!(bm == null)) {
                Message message = new Message();
                message.obj = bm;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
        }
    }
}
