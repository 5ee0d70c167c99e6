/*
 * Builds the About screen text and wires its five link buttons. populateInfo gathers app and
 * platform details, the last stored record from RecordLoader and a description array, then formats
 * them through a resource template into one TextView. Each button gets a small listener holding
 * this fragment, which reads the activity and resources from it on click. Any exception ends the
 * setup silently, so later views may be left without text or listeners.
 */
package eu.valriza.tools.torch;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.RecordLoader;

public class InfoFragment extends Fragment {

    protected void populateInfo(View view, Bundle savedInstanceState) {
        try {
            String info = "";
            String appName = getResources().getString(R.string.d_app_name_demo);
            String appPackageName = AppUtils.getPackageInfoValue(getActivity(), 1);
            String appVersionName = AppUtils.getPackageInfoValue(getActivity(), 2);
            String appVersionCode = AppUtils.getPackageInfoValue(getActivity(), 3);
            String androidLevel = AppUtils.intToString(Build.VERSION.SDK_INT);
            String androidVersionName = Build.VERSION.RELEASE;

            AppPreferences prefs = new AppPreferences(getActivity());
            RecordLoader.StoredRecord record = null;
            // A failed record load leaves record null, so a dash is shown instead of stopping the
            // screen.
            try {
                RecordLoader _recordLoader = new RecordLoader(prefs);
                record = _recordLoader.loadRecord();
            } catch (Exception exx) {

            }
            String recordInfo = "-";
            if (record != null) {
                // savedTime is multiplied by 60000, so it is read as minutes since the epoch; for
                // example 2 becomes 120000 ms.
                recordInfo = DateFormat.format("yyyy-MM-dd", record.savedTime * 60000L).toString() + " (" + AppUtils.longToString(record.elapsedTime) + ")";
            }

            String template = getResources().getString(R.string.ai_info_header);
            // The template takes six values in order: name, package, version with code, a fixed
            // build date, Android version with API level, and record info.
            String content = String.format(template, appName, appPackageName, appVersionName + " (" + appVersionCode + ")", "2018-11-28", androidVersionName + " (" + androidLevel + ")", recordInfo);
            // Parts split on '#' are joined by the line separator with none after the last, so
            // "A#B" becomes A, newline, B; split drops trailing empty parts.
            String[] lines = content.split("#");
            if (lines.length > 0) {
                for (int i = 0; i < lines.length; i++) {
                    info += (i < lines.length - 1) ? lines[i] + System.getProperty("line.separator") : lines[i];
                }
            }
            String[] descriptionLines = getResources().getStringArray(R.array.array_application_description);
            String description = "";
            if (descriptionLines.length > 0) {
                // Unlike the header, every description line, the last included, ends with a
                // separator.
                for (int i = 0; i < descriptionLines.length; i++) {
                    description += descriptionLines[i] + System.getProperty("line.separator");
                }
            }
            final TextView infoTextView = (TextView) view.findViewById(R.id.amfi_tv_data);
            // Two separators leave one blank line between header and description.
            infoTextView.setText(info + System.getProperty("line.separator") + System.getProperty("line.separator") + description);

            final FrameLayout checkVersionFrameLayout = (FrameLayout) view.findViewById(R.id.amfi_fl_check_version);
            checkVersionFrameLayout.setOnClickListener(new CheckVersionClickListener(this));

            final FrameLayout rateFrameLayout = (FrameLayout) view.findViewById(R.id.amfi_fl_rate);
            rateFrameLayout.setOnClickListener(new RateClickListener(this));

            final FrameLayout websiteFrameLayout = (FrameLayout) view.findViewById(R.id.amfi_fl_our_www);
            websiteFrameLayout.setOnClickListener(new WebsiteClickListener(this));

            final FrameLayout moreAppsFrameLayout = (FrameLayout) view.findViewById(R.id.amfi_fl_our_more);
            moreAppsFrameLayout.setOnClickListener(new MoreAppsClickListener(this));

            final FrameLayout sendMailFrameLayout = (FrameLayout) view.findViewById(R.id.amfi_fl_send_email);
            sendMailFrameLayout.setOnClickListener(new EmailClickListener(this));

        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        populateInfo(view, savedInstanceState);
        return view;
    }
}
