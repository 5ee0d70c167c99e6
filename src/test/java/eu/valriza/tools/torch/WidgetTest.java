/*
 * Checks the home-screen widget through Robolectric's widget manager by placing one, reading the
 * icon it shows, tapping it and removing it. placeWidget creates a widget and runs the scheduled
 * jobs so the service is running. The service redraws the widget from its own threads, so icon
 * checks poll with waitFor.
 */
package eu.valriza.tools.torch;

import static eu.valriza.tools.torch.AppHost.app;
import static eu.valriza.tools.torch.AppHost.idle;
import static eu.valriza.tools.torch.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.services.ReceiverWidgetProvider;
import eu.valriza.tools.torch.services.ServiceMainApplication;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * JUnit makes a new instance for each test, so each test reads the widget manager of its own
     * test application.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    private int placeWidget() throws Exception {
        // The service's threads redraw the widget: a new view each time, so a read never meets one half redrawn.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Creating the widget runs the provider's update for it; the jobs run afterwards start the
        // service.
        int id = widgets.createWidget(ReceiverWidgetProvider.class, R.layout.widget_layout);
        AppHost.runScheduledJobs();
        return id;
    }

    private ImageButton icon(int id) {
        return widgets.getViewFor(id).findViewById(R.id.wl_ib_widget_icon);
    }

    /** 0 while a redraw has not yet set the drawable. */
    private int iconResource(int id) {
        Drawable drawable = icon(id).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void placedWidgetShowsItsIconAndOpensTheAppOutsideIt() throws Exception {
        int id = placeWidget();
        // Before any tap the widget shows stop_service; after a tap that lights the torch it shows
        // start_service.
        assertEquals(R.drawable.na_selector_ib_stop_service, iconResource(id));
        assertEquals("Torch", ((TextView) widgets.getViewFor(id).findViewById(R.id.wl_tv_widget_name)).getText().toString());

        // The clickable layout around the icon opens MainActivity; getNextStartedActivity gives
        // null if nothing was started, and the test then fails on getComponent.
        widgets.getViewFor(id).findViewById(R.id.wl_ll_layout).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tappingTheIconTogglesTheTorchAndRedrawsTheWidget() throws Exception {
        int id = placeWidget();
        assertTrue(ServiceMainApplication.isRunning());

        icon(id).performClick();
        idle();
        assertTrue(waitFor(() -> iconResource(id) == R.drawable.na_selector_ib_start_service));
        assertTrue(ServiceMainApplication.isTorchLightOn());

        icon(id).performClick();
        idle();
        assertTrue(waitFor(() -> iconResource(id) == R.drawable.na_selector_ib_stop_service));
    }

    @Test
    public void removedWidgetIsForgotten() throws Exception {
        int first = placeWidget();
        // The second widget is only created, with no jobs run after it; idle() lets its update
        // finish before the stored list is read.
        int second = widgets.createWidget(ReceiverWidgetProvider.class, R.layout.widget_layout);
        idle();
        AppPreferences preferences = new AppPreferences(app());
        // The stored list is each id followed by a comma, in creation order: ids 1 and 2 give
        // "1,2,".
        assertEquals(first + "," + second + ",", preferences.getString(AppPreferences.activeWidgets, ""));

        // The component is set so the deletion reaches ReceiverWidgetProvider; only the first id
        // is removed, which leaves "2," in that example.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app(), ReceiverWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        idle();
        assertEquals(second + ",", preferences.getString(AppPreferences.activeWidgets, ""));
    }
}
