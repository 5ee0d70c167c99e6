/*
 * Binds a list of GridItem entries to grid cells and loads their thumbnails in the background.
 * getView reuses or inflates a row and tags its views with the position. When the item has no
 * drawable yet, getView queues a ThumbnailTask on a single-thread executor. The task decodes a
 * downsampled bitmap through decodeWithRetry and decodeScaled, stores it on the item and posts it
 * to an ImageHandler, which shows it only if the view still carries that position. A touch
 * listener on each thumbnail turns a short, nearly still press into a click and reports it to the
 * handler given to the constructor.
 */
package eu.valriza.tools.torch.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valriza.tools.torch.R;
import eu.valriza.tools.torch.parcel.GridItem;
import eu.valriza.tools.torch.parcel.IndexedBitmap;
import eu.valriza.tools.torch.tools.TimeUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageGridAdapter extends BaseAdapter {
    /**
     * Longest press that still counts as a click, compared with the difference of two
     * TimeUtils.currentTimeMillis readings in ItemTouchListener.
     */
    private final int clickTimeout = 400;
    /**
     * Movement between down and up on either axis must stay strictly below this many pixels for a
     * click.
     */
    private final int clickSlop = 10;
    private Context context;
    private int layoutRes;
    private ArrayList<GridItem> items;
    private LayoutInflater inflater;
    private ThreadPoolExecutor executor;
    Resources resources;
    /**
     * Receives the click reports from notifyHandler; this is the caller's handler, not a per-row
     * ImageHandler.
     */
    private Handler handler = null;
    /**
     * Down point and lastTouchTime belong to the adapter, so every ItemTouchListener shares them
     * and only one gesture is tracked at a time.
     */
    PointF downPoint = new PointF();
    private long lastTouchTime;
    /**
     * When true, getView shows only what is already on each item and queues no thumbnail work.
     */
    public boolean thumbnailsDisabled = false;

    public ImageGridAdapter(Context context, int layoutResource, ArrayList<GridItem> objects, Handler handler) {
        super();
        this.context = context;
        this.layoutRes = layoutResource;
        this.items = objects;
        this.resources = this.context.getResources();
        this.handler = handler;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One thread means thumbnail tasks run one at a time, in the order they were queued.
        // The thread ends after a second without tasks, so an adapter that is dropped leaves none.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }


    /**
     * Fills what with type, arg1 with position and arg2 with repeatCount; only type 1 also carries
     * the item in obj, and the single caller sends type 1 with a repeat count of 0.
     */
    private void notifyHandler(int type, int position, int repeatCount, GridItem item) {
        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.arg1 = position;
        msg.arg2 = repeatCount;
        if (type == 1)
            msg.obj = item;
        handler.sendMessage(msg);
    }

    /**
     * Doubles from 1 until half of either dimension divided by the sample size fits the request,
     * so the decoded image stays larger than the request on both axes. Example: 400x300 asked for
     * 100x100 gives halves 200 and 150; at 1 neither fits, at 2 the height 75 is at most 100, so 2
     * is returned and the decode is 200x150. An image already within the bounds gets 1.
     */
    public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int halfHeight;
        int halfWidth;
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            halfHeight = height / 2;
            halfWidth = width / 2;
            while (true) {
                if (halfHeight / inSampleSize <= reqHeight || halfWidth / inSampleSize <= reqWidth) {
                    break;
                }
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The first pass, with inJustDecodeBounds, only fills outWidth and outHeight, so the sample
     * size can be chosen without allocating pixels. The second pass decodes at that power-of-two
     * reduction. The aspect ratio is kept unless scaleToExactSize forces an exact reqWidth by
     * reqHeight copy.
     */
    public Bitmap decodeScaled(Resources resources, int resId, int reqWidth, int reqHeight, boolean scaleToExactSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap result = BitmapFactory.decodeResource(resources, resId, options);
        if (result != null && scaleToExactSize)
            result = Bitmap.createScaledBitmap(result, reqWidth, reqHeight, false);
        return result;
    }

    /**
     * Shrinks the target after each OutOfMemoryError: the divisor becomes divider * 2 * failures,
     * so with divider 1 the tries use 1, 2, 4 and 6. A fourth error ends the loop with a null
     * bitmap. On success, index holds the divisor that worked. If every attempt runs out of
     * memory, index stays at 1.
     */
    public IndexedBitmap decodeWithRetry(Resources resources, int resId, int divider, int reqWidth, int reqHeight, String type) {
        IndexedBitmap result = new IndexedBitmap(1, null);
        int repeat = 4;
        int index = 0;
        int denom = divider;
        // on out-of-memory the target size is reduced and decoding is tried again
        while (repeat > 0) {
            boolean retry = false;
            try {
                if (result.bitmap == null)
                    result.bitmap = decodeScaled(resources, resId, reqWidth / denom, reqHeight / denom, false);
                result.index = denom;
                repeat = 0;
            } catch (OutOfMemoryError e) {
                repeat--;
                index++;
                denom = divider * 2 * index;
                retry = true;
            } catch (Exception e) {
                // other failures are retried at the same size
            }
            if (retry) {
                try {
                    if (result.bitmap != null) {
                        result.bitmap.recycle();
                        result.bitmap = null;
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Handler's no-argument constructor binds each new ImageHandler to the calling thread's
     * looper, so the bitmap comes back on the thread that ran getView.
     */
    public void loadThumbnail(int pos, ImageView iv, GridItem item) {
        Handler imageHandler = new ImageHandler(pos, iv);
        ThumbnailTask task = new ThumbnailTask(this, item, imageHandler);
        executor.execute(task);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * convertView is reused only when its tag is a ViewHolder; otherwise a new row is inflated
     * without a parent. Every call retags both views with the current position, and that is what
     * lets ImageHandler drop results meant for a row that has since been rebound. Any exception or
     * OutOfMemoryError is printed, and the row built so far is returned, which may be null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        try {
            ViewHolder holder = null;
            if (null != convertView) {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            GridItem item = items.get(position);
            if (holder == null) {
                row = inflater.inflate(layoutRes, null);
                ImageView iv = (ImageView) row.findViewById(R.id.i_igv_iv_imageview);
                iv.setTag(position);
                TextView tv = (TextView) row.findViewById(R.id.i_igv_tv_name);
                tv.setTag(position);
                holder = new ViewHolder(iv, tv, false, item);
                row.setTag(holder);
            }
            // Until a task stores a drawable on the item, every bind of that position queues
            // another task.
            if (item.drawable == null && !thumbnailsDisabled) {
                try {
                    loadThumbnail(position, holder.thumbnail, item);
                } catch (OutOfMemoryError | Exception e) {
                }
            }
            holder.thumbnail.setTag(position);
            // A null drawable clears a reused row until the background result arrives.
            holder.thumbnail.setImageDrawable(item.drawable);
            // A new listener is attached on every bind; all of them share the adapter's gesture
            // fields.
            holder.thumbnail.setOnTouchListener(new ItemTouchListener());
            holder.label.setTag(position);
            holder.label.setText(context.getResources().getString(item.nameResId));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    public class ViewHolder {
        public ImageView thumbnail;
        public TextView label;
        public GridItem item;

        public ViewHolder(ImageView image, TextView text, Boolean selected, GridItem _item) {
            thumbnail = image;
            label = text;
            item = _item;
        }
    }

    /**
     * Applies a decoded bitmap to its ImageView on the looper of the thread that created it. If
     * the view's tag no longer equals the position this handler was built for, the view now shows
     * another item and the message is dropped. A missing tag and a null bitmap are ignored too.
     */
    public static class ImageHandler extends Handler {
        private int position;
        private ImageView imageView;

        public ImageHandler(int pos, ImageView iv) {
            super();
            position = pos;
            imageView = iv;
        }

        @Override
        public void handleMessage(Message message) {
            try {
                if ((Integer) imageView.getTag() != position)
                    return;
                if (message.obj != null) {
                    Bitmap bmp = (Bitmap) message.obj;
                    imageView.setImageBitmap(bmp);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Returns false for every event, so the view's own touch handling still runs after this
     * listener.
     */
    public class ItemTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                PointF pt = new PointF(event.getX(), event.getY());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchTime = TimeUtils.currentTimeMillis();
                        downPoint.set(pt);
                        // Clearing first stops a press animation still running from an earlier
                        // touch, so the new one starts from its beginning.
                        Animation viewAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_item_grid_down);
                        if (v != null) {
                            try {
                                v.clearAnimation();
                            } catch (Exception e) {
                            }
                        }
                        v.startAnimation(viewAnimation);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (v != null)
                            v.clearAnimation();
                        break;
                    // A quick press that moves 4 px across and 12 px down is not a click, because
                    // 12 is not below clickSlop.
                    case MotionEvent.ACTION_UP:
                        long delta = TimeUtils.currentTimeMillis() - lastTouchTime;
                        int deltaX = (int) Math.abs(pt.x - downPoint.x);
                        int deltaY = (int) Math.abs(pt.y - downPoint.y);
                        if (v != null)
                            try {
                                v.clearAnimation();
                            } catch (Exception e) {
                            }
                        if (delta < clickTimeout && deltaX < clickSlop &&
                                deltaY < clickSlop) {
                            v.performClick();
                            // The tag set in getView maps the view back to its index in items.
                            int pos = (int) v.getTag();
                            GridItem item = items.get(pos);
                            notifyHandler(1, pos, 0, item);
                        }
                        break;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

}
