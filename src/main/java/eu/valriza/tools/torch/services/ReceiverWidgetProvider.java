package eu.valriza.tools.torch.services;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/****************************************************************************
 ** App widget provider.
 ****************************************************************************/

public class ReceiverWidgetProvider
        extends AppWidgetProvider
{
    /**
     * Event name.
     */
    public static String clickAction = "waoc_click1";

    /**
     * Controller object.
     */
    private ServiceController controller = null;

    //  .....................................................................
    /**
     * Notifies the controller on deletion of application widgets.
     */

    @Override

    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Base handling runs first; the controller is then told which widgets were removed.
        super.onDeleted(context, appWidgetIds);

        // Failures are swallowed silently in all widget callbacks.
        try {
            controller = new ServiceController(context, ServiceController.ServiceState.D_STS_WIDGET,  null);
            controller.handleTrigger(0, 2, null, appWidgetIds);
        }

        catch (Exception exception) {
        }
    }

    //  .....................................................................
    /**
     * Called to read the clicks on the widget.
     */

    @Override

    public void onReceive(Context context, Intent intent)
    {
        // The base class dispatches standard widget broadcasts, such as update and delete, before
        // click handling.
        super.onReceive(context,intent);

        try {
            // May be null when the broadcast carries no widget ids; passed on unchanged.
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            String action = intent.getAction();

            //  Handle click event.

            if (intent.getBooleanExtra("start_service", false) && action.equals(clickAction))
            {
                // Reached only for clickAction broadcasts whose start_service extra is true.
                controller = new ServiceController(context, ServiceController.ServiceState.D_STS_WIDGET,  null);
                controller.handleTrigger(0, 3, appWidgetIds, appWidgetIds);
            }
        }

        catch (Exception exception) {
        }
    }

    //  .....................................................................
    /**
     * Called in the creation of widgets.
     *
     * @param    context        the application context.
     * @param    appWidgetManager    AppWidgetManager object.
     * @param    appWidgetIds    identifier array of the application widget.
     */

    @Override
    public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds)
    {
        try {
            ComponentName name = new ComponentName(context, ReceiverWidgetProvider.class);
            // The incoming ids are replaced by every widget of this provider, so all instances are
            // updated.
            appWidgetIds = appWidgetManager.getAppWidgetIds(name);

            // UpdateWidgetService draws every widget with its icon and click targets.
            Intent drawIntent = new Intent(context, UpdateWidgetService.class);
            drawIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.startService(drawIntent);

            controller = new ServiceController(context, ServiceController.ServiceState.D_STS_WIDGET,  null);
            controller.handleTrigger(0,1,appWidgetIds,appWidgetIds);
        }

        catch (Exception exception) {
        }
    }
}
