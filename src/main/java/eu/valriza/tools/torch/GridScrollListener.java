/*
 * Pauses thumbnail loading while the apps grid scrolls and fills in missing thumbnails once it
 * stops.
 */
package eu.valriza.tools.torch;

import android.widget.AbsListView;
import android.widget.ImageView;

import eu.valriza.tools.torch.adapter.ImageGridAdapter;

class GridScrollListener implements AbsListView.OnScrollListener {

    final AppsFragment owner;

    GridScrollListener(AppsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            final ImageGridAdapter adapter = (ImageGridAdapter) owner.gridView.getAdapter();
            // Any non-idle state, touch scroll or fling, turns thumbnails off in the adapter.
            if(scrollState != SCROLL_STATE_IDLE){
                adapter.thumbnailsDisabled = true;
            } else {
                adapter.thumbnailsDisabled = false;
                int count = view.getChildCount();
                // Only visible rows tagged with a ViewHolder and still lacking an image are
                // loaded; i is the child index on screen, not the adapter position.
                for (int i = 0; i < count; i++) {
                    Object tag = view.getChildAt(i).getTag();
                    if (tag == null)
                        continue;
                    ImageGridAdapter.ViewHolder holder = (ImageGridAdapter.ViewHolder) tag;
                    ImageView thumbnail = holder.thumbnail;
                    if (holder.item.image == null) {
                        adapter.loadThumbnail(i, thumbnail, holder.item);
                    }
                }
                // Redraws the grid once thumbnails are enabled again.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }
}
