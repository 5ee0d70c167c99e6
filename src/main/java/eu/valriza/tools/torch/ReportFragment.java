/*
 * Shows a report log in a fragment. onCreateView inflates the layout, and setupViews binds the
 * data and footer views, attaches refresh, copy and clear listeners to three frame buttons, then
 * loads the report once. refreshReport rereads the log for the main-activity source and shows its
 * text.
 */
package eu.valriza.tools.torch;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.ReportLogger;

public class ReportFragment extends Fragment {

    TextView dataView;
    private TextView footView;

    /**
     * Builds a new logger on each call, so the view matches the log as stored now; the footer
     * shows L with the line count and S with the text length in characters.
     */
    final void refreshReport()
    {
        ReportLogger rl = new ReportLogger(getActivity(), ReportLogger.ReportSource.RSS_MAIN_ACTIVITY);
        String repText = rl.getReportText();
        int lineCount = rl.getCount();
        footView.setText("L="+AppUtils.intToString(lineCount)+" S="+AppUtils.intToString(repText.length()));
        dataView.setText(repText);
    }

    void copyToClipboard(Context c, String text)
    {
        ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    protected void setupViews(View v, Bundle savedInstanceState) {
        try {

            dataView = (TextView) v.findViewById(R.id.amfr_tv_data);

            FrameLayout loadBtn = (FrameLayout) v.findViewById(R.id.amfr_fl_load_report);
            loadBtn.setOnClickListener(new RefreshClickListener(this));
            FrameLayout copyBtn = (FrameLayout) v.findViewById(R.id.amfr_fl_copy);
            copyBtn.setOnClickListener(new CopyReportClickListener(this));
            FrameLayout clearBtn = (FrameLayout) v.findViewById(R.id.amfr_fl_clear);
            clearBtn.setOnClickListener(new ClearReportClickListener(this));

            footView = (TextView) v.findViewById(R.id.amfr_tv_foot);

            // Must come after footView is found, because refreshReport writes to it; any failure
            // above is caught, leaving setup incomplete.
            refreshReport();

        } catch (Exception e) {
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Not attached to the parent here, because the fragment framework adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_report, parent, false);

        setupViews(view, savedInstanceState);

        return view;
    }
}
