/*
 * Redraws every widget id passed in EXTRA_APPWIDGET_IDS with the stop-service icon. A tap on the
 * icon sends clickAction with start_service to ReceiverWidgetProvider, and a tap elsewhere on the
 * layout opens MainActivity. The service stops itself after one pass.
 */
package eu.valriza.tools.torch.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import eu.valriza.tools.torch.MainActivity;
import eu.valriza.tools.torch.R;

public class UpdateWidgetService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int[] allWidgetIds;
      
        try
        {
            AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
            // A missing extra leaves this null; the loop then throws, the catch skips all updates,
            // and stopSelf still runs.
            allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            
            for (int widgetId : allWidgetIds)
            {
                RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
                
                remoteViews.setImageViewResource(R.id.wl_ib_widget_icon, R.drawable.na_selector_ib_stop_service);
                
                Intent intentClick = new Intent(getApplicationContext(), ReceiverWidgetProvider.class);
                intentClick.putExtra("start_service", true);
    
                Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
  
                intentClick.setAction(ReceiverWidgetProvider.clickAction);
                // Each click carries all the ids, not only this widget's.
                intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
    
                // Fixed request codes 0 and 1 give one shared PendingIntent of each kind, and
                // FLAG_UPDATE_CURRENT replaces its extras with these.
                PendingIntent pd = PendingIntent.getBroadcast(getApplicationContext(), 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent activityAction = PendingIntent.getActivity(getApplicationContext(), 1, activityIntent, 0);
                
                remoteViews.setOnClickPendingIntent(R.id.wl_ib_widget_icon, pd);
                remoteViews.setOnClickPendingIntent(R.id.wl_ll_layout, activityAction);
                manager.updateAppWidget(widgetId, remoteViews);
                
                super.onStartCommand(intent, flags, startId);
            }
        }
        catch (Exception ignore)
        {
        }
            
        stopSelf();
        return Service.START_STICKY;
    }
}
