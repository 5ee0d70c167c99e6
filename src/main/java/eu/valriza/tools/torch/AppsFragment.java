/*
 * Shows a two-column grid of promoted apps read from a nested array resource. onCreateView
 * inflates the layout, and initViews builds the item list once per fragment instance before
 * setupGrid attaches an ImageGridAdapter, spacing and a GridScrollListener. The adapter receives
 * the handler, and a message with what == 1 carrying a GridItem opens that app's store page and
 * records the time in preferences.
 */
package eu.valriza.tools.torch;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

import eu.valriza.tools.torch.adapter.ImageGridAdapter;
import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.parcel.GridItem;
import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.TimeUtils;

public class AppsFragment extends Fragment {

    GridView gridView;
    /**
     * Raw rows from loadTypedArrayData: column 0 is an int, columns 1 to 3 are resource ids.
     */
    private int[][] resourceData;
    private ArrayList<GridItem> items = new ArrayList<GridItem>();
    private ImageGridAdapter adapter = null;

    /**
     * Bound to the looper of the thread that constructs the fragment; the adapter posts item
     * clicks to it.
     */
    Handler handler = new Handler(new AppsFragment.StoreMessageHandler());

    class StoreMessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Other codes and null payloads are consumed with no action, since true is returned in
            // every case.
            if (msg.what == 1) {
                if (msg.obj != null) {
                    GridItem item = (GridItem) msg.obj;
                    // The URL is the store base string followed by the string at the item's
                    // packageNameResId.
                    String storePageUrl = getResources().getString(R.string.tf_www_play_google_com) + getResources().getString(item.packageNameResId);
                    AppUtils.openWebPage(getActivity().getApplicationContext(), storePageUrl);
                    AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());
                    prefs.setLong(AppPreferences.lastAlarmSync, TimeUtils.currentTimeMillis());
                }
            }
            return true;
        }
    }

    private void setScrollListener(GridView gridView) {
        GridScrollListener scrollListener = new GridScrollListener(this);
        gridView.setOnScrollListener(scrollListener);
    }

    private void loadItems() {
        // Clearing first keeps a repeated call from duplicating entries.
        items.clear();

        resourceData = loadTypedArrayData(getActivity().getApplicationContext(), R.array.array_apps2);

        for (int i = 0; i < resourceData.length; i++) {
            // The four columns map in order to the GridItem arguments; the image starts null, and
            // GridScrollListener later asks the adapter to load it.
            GridItem gridItem = new GridItem(resourceData[i][0], resourceData[i][1], resourceData[i][2], resourceData[i][3], null);
            items.add(gridItem);
        }
    }

    /**
     * Empty hook run before the adapter is created, for subclasses to adjust items or settings.
     */
    protected void onBeforeSetup() {

    }

    protected void setupGrid() {
        try {
            onBeforeSetup();
            adapter = new ImageGridAdapter(getActivity().getApplicationContext(), R.layout.item_gridview_promoting, items, handler);
            gridView.setAdapter(adapter);
            // 8 dp converted to pixels for the screen density, e.g. 16 px at density 2.0; used for
            // padding and both spacings.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            gridView.setNumColumns(2);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setPadding(padding, padding, padding, padding);
            gridView.setHorizontalSpacing(padding);
            gridView.setVerticalSpacing(padding);
            gridView.setSelection(1);
            setScrollListener(gridView);
        } catch (Exception e) {
        }
    }

    protected void initViews(View view, Bundle savedInstanceState) {
        try {
            gridView = (GridView) view.findViewById(R.id.amfa_gv_main);
            // Items live in the fragment, so a recreated view reuses them instead of reading the
            // resources again.
            if (items.size() == 0) {
                loadItems();
            }
            setupGrid();
        } catch (Exception e) {
        }
    }

    public int[][] loadTypedArrayData(Context context, int arrayResourceId) {
        // Zero or negative values are not valid resource ids, so null is returned at once.
        if (arrayResourceId <= 0) {
            return null;
        }
        Resources resources;
        TypedArray appEntries;
        int entryCount;
        int[][] data;
        try {
            resources = context.getResources();
            appEntries = resources.obtainTypedArray(arrayResourceId);
            entryCount = appEntries.length();
            // Every row gets four slots; slots that are never read stay 0.
            data = new int[entryCount][4];
        } catch (Exception e) {
            return null;
        }
        try {
            for (int i = 0; i < entryCount; i++) {
                // Each outer entry is itself an array resource, read by index: 0 as an int, 1 to 3
                // as resource ids, with 0 when absent.
                int id = appEntries.getResourceId(i, 0);
                TypedArray entry = resources.obtainTypedArray(id);
                data[i][0] = entry.getInt(0, 0);
                data[i][1] = entry.getResourceId(1, 0);
                data[i][2] = entry.getResourceId(2, 0);
                data[i][3] = entry.getResourceId(3, 0);
                // TypedArray instances are pooled, so each one is recycled as soon as it has been
                // read.
                entry.recycle();
            }
            appEntries.recycle();
        } catch (Exception e) {
        }
        // On a failure part-way the rows read so far are still returned
        return data;
    }

    /**
     * Empty hook called from onPause after the superclass call.
     */
    protected void onPauseHook() {

    }

    public AppsFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apps, container, false);
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseHook();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
