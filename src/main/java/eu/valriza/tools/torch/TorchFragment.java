/*
 * Main torch screen, which talks to a background service through broadcasts. initViews builds a
 * request Intent and registers TorchStatusReceiver for status broadcasts, both with actions
 * derived from the package name, then draws the state held in torchOn and screenLightType.
 * StartStopClickListener and TorchStatusReceiver write those two fields and call broadcastState,
 * refreshBackground, refreshButton and sendMessage, which forwards codes to the Handler given by
 * the host. onPause unregisters the receiver and drops the request Intent.
 */
package eu.valriza.tools.torch;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.services.ServiceMainApplication;
import eu.valriza.tools.torch.tools.AppUtils;

public class TorchFragment extends Fragment {

    private RelativeLayout rootLayout;
    private FrameLayout startStopContainer;

    private ImageButton startStopButton;
    private TextView startStopLabel;

    /**
     * Reused for every broadcast, with its extras overwritten each time; null before initViews and
     * after onPause, which makes broadcastState do nothing.
     */
    Intent serviceIntent;

    /**
     * Last known service state, written by initViews, the click listener and the status receiver.
     */
    boolean torchOn = false;
    boolean screenLightType = false;

    AppPreferences appStorage = null;

    private android.content.BroadcastReceiver statusReceiver = new TorchStatusReceiver(this);

    /**
     * Supplied by the host; if it is null, sendMessage drops messages silently.
     */
    private Handler handler;

    void sendMessage(int iWhat, Object oObject) {
        try {
            Message m = handler.obtainMessage();
            m.what = iWhat;
            // Only what and obj carry data; both args are always 0.
            m.arg1 = 0;
            m.arg2 = 0;
            m.obj = oObject;
            handler.sendMessage(m);
        } catch (Exception e) {
        }
    }

    final void broadcastState(int mode, boolean doStart, boolean bIsLightTypeScreen) {
        try {
            if (serviceIntent != null) {
                // i_source is always 1 from this screen; i_mode and the two flags come from the
                // caller.
                serviceIntent.putExtra("i_source", 1);
                serviceIntent.putExtra("i_mode", mode);
                serviceIntent.putExtra("b_torch_started", doStart);
                serviceIntent.putExtra("b_is_light_type_is_screen", bIsLightTypeScreen);
                getActivity().sendBroadcast(serviceIntent);
            }
        } catch (Exception e) {
        }
    }

    private void setBackground(boolean bIsLightTypeScreen) {
        if (bIsLightTypeScreen) {
            rootLayout.setBackgroundResource(R.color.color_white);
        } else {
            rootLayout.setBackgroundResource(R.drawable.na_bg_app_gradient);
        }
    }

    /**
     * White background only while the torch is on with screen light; every other combination gets
     * the gradient.
     */
    final void refreshBackground() {
        if (torchOn) {
            if (screenLightType) {
                setBackground(true);
            }
            else {
                setBackground(false);
            }
        } else {
            setBackground(false);
        }
    }

    /**
     * Three icon cases (on with screen light, on otherwise, off); the label uses d_stop while on
     * and d_start while off.
     */
    final void refreshButton() {
        if (torchOn) {
            if (screenLightType) {
                startStopButton.setImageResource(R.drawable.na_selector_ib_start_service_screen);
            } else {
                startStopButton.setImageResource(R.drawable.na_selector_ib_start_service);
            }
            this.startStopLabel.setText(R.string.d_stop);
        } else {
            startStopButton.setImageResource(R.drawable.na_selector_ib_stop_service);
            this.startStopLabel.setText(R.string.d_start);
        }
    }

    /**
     * Empty hook called through onServiceReady once views and state are set.
     */
    protected void onViewsReady() {

    }

    protected void onServiceReady() {
        try {
            onViewsReady();
        } catch (Exception e) {
        }
    }

    protected void initViews(View view, Bundle savedInstanceState) {
        try {
            // Both actions share the package-name prefix; requestAction names outgoing broadcasts
            // and statusAction the ones the receiver accepts.
            String requestAction = AppUtils.getPackageNameVariant(getActivity().getApplicationContext(), false) + ".f_a_na_s";
            String statusAction = AppUtils.getPackageNameVariant(getActivity().getApplicationContext(), false) + ".f_s_na_a";
            // A failure here leaves serviceIntent null or the receiver unregistered, but the rest
            // of the setup still runs.
            try {
                this.serviceIntent = new Intent(requestAction);
                getActivity().registerReceiver(statusReceiver, new IntentFilter(statusAction));
            } catch (Exception e) {
            }

            this.appStorage = new AppPreferences(getActivity().getApplicationContext());

            this.rootLayout = (RelativeLayout) view.findViewById(R.id.am_rl_main);

            this.startStopContainer = (FrameLayout) view.findViewById(R.id.am_fl_start_stop_torch);
            this.startStopContainer.setOnClickListener(new StartStopClickListener(this));
            this.startStopButton = (ImageButton) view.findViewById(R.id.am_ib_start_stop_torch);
            this.startStopLabel = (TextView) view.findViewById(R.id.am_tv_start_stop_torch);


            // If the service is already running, state is copied from it and a mode 3 broadcast is
            // sent with both flags false.
            if (ServiceMainApplication.isRunning()) {
                torchOn = ServiceMainApplication.isTorchLightOn();
                screenLightType = ServiceMainApplication.isTorchUsedElsewhere();
                broadcastState(3, false, false);
            }
            // Also runs when the service is not running, so the default off state is drawn.
            refreshBackground();
            refreshButton();
            onServiceReady();
        } catch (Exception ex) {
        }
    }

    @SuppressLint("ValidFragment")
    public TorchFragment(Handler h) {
        super();
        handler = h;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_p, container, false);
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The receiver is registered only in initViews, so after a pause it stays off until
            // the view is created again.
            getActivity().unregisterReceiver(statusReceiver);
            if (serviceIntent != null) {
                serviceIntent = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
