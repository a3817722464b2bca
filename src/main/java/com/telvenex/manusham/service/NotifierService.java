/*
 * Shows new-message alerts to the user as a status-bar notification with expandable text, a toast
 * and a custom dialog. Taps and the dialog's OK button open HistoryActivity. getInstance(Context)
 * builds the singleton around that context and the system NotificationManager; the no-argument
 * getInstance returns null before that. Every notification uses the one fixed NOTIFICATION_ID, so
 * a new one replaces the previous and removeAllNotifications cancels it. The dialog path casts the
 * stored context to Activity, so the first context passed in must be an Activity for
 * showNotification to succeed.
 */
package com.telvenex.manusham.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvenex.manusham.R;
import com.telvenex.manusham.activities.HistoryActivity;
import com.telvenex.manusham.view.ButtonGroups;

public class NotifierService {

    private static final String TAG = "Notifier";

    /**
     * The one id used by showNotificationInBar, showNotificationTicker and removeAllNotifications.
     */
    private static final int NOTIFICATION_ID = 1029384756;

    private static NotifierService ourInstance = null;

    /**
     * Only the first context is kept; later calls return the same instance whatever con they pass.
     */
    public static NotifierService getInstance(Context con) {
        if(ourInstance == null) {
            ourInstance = new NotifierService(con);
        }
        return ourInstance;
    }

    public static NotifierService getInstance() {
        return ourInstance;
    }

    private NotifierService(Context con) {
        mContext = con;
        mNotificationManager =
                (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private final Context mContext;
    private NotificationManager mNotificationManager;

    protected ButtonGroups buttonGroups;

    /**
     * The previous notification is cancelled before anything else, so an empty text only clears
     * it.
     */
    public void showNotification(String notificationText, ButtonGroups buttonGroups) {

        this.buttonGroups = buttonGroups;
        removeAllNotifications();

        Log.d("NotificationText", notificationText);
        if(!notificationText.equals("")){
            showBigTextNotification(notificationText);
        }

    }

    private void showBigTextNotification(String notificationText) {
        Intent notificationIntent = new Intent(mContext, HistoryActivity.class);
        // NEW_TASK with CLEAR_TASK makes HistoryActivity the root of a fresh task, dropping
        // whatever that task held.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this
        // intent and creates a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The line separator splits the text, e.g. "You've received new messages." then "Donation
        // ready" on a second line. The bar shows this as collapsed content, while the expanded big
        // text is notificationText alone.
        String text = "You've received new messages." + System.getProperty("line.separator") +  notificationText;
        String title = "Manusham";
        showNotificationInBar(contentIntent,text,title,notificationText);
        showNotificationInAlertDialog(contentIntent,text,title,notificationText);
    }

    private void showNotificationInAlertDialog(PendingIntent contentIntent, String text, String title, String notificationText) {
        Dialog dialog;
      if (mContext!=null){
          dialog = new Dialog(mContext);
          dialog.setContentView(R.layout.custom_notification_dialog);
          dialog.setTitle(title);

          // set the custom dialog components - text, image and button
          TextView dialogText = (TextView) dialog.findViewById(R.id.text);
          dialogText.setText(text);
          ImageView image = (ImageView) dialog.findViewById(R.id.image);
          image.setImageResource(R.mipmap.ic_icon);

          Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOk);
          // if button is clicked, close the custom dialog and open the history
          dialogButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  dialog.dismiss();
                  // Unlike the notification tap, this intent carries no flags, so HistoryActivity
                  // is stacked on the current task.
                  Intent notificationIntent = new Intent(mContext, HistoryActivity.class);
                  mContext.startActivity(notificationIntent);
              }
          });
          Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
          dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  dialog.dismiss();
              }
          });

          // Fails with ClassCastException if the context is not an Activity; the check skips
          // showing a dialog window for an activity that is being finished.
          if (!((Activity) mContext).isFinishing())
          {
              dialog.show();
          }

      }
    }

    private void showNotificationInBar(PendingIntent contentIntent, String text, String title, String notificationText) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext);
        // The toast appears at the same time as the notification is posted, using the same
        // combined text.
        Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.mipmap.ic_icon);
        builder.setContentText(text);
        builder.setContentTitle(title);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(notificationText);
        builder.setStyle(bigStyle);
        builder.setAutoCancel(true);
        // DEFAULT_ALL turns on the default sound, vibration and lights for this notification.
        builder.setDefaults(Notification.DEFAULT_ALL);


        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    private String addInMessage(String notificationText) {
        return notificationText;
    }

    private String getFirstFiveMessages(String notificationText) {
        return notificationText;
    }

    /**
     * Posts a simpler notification under the same id; FLAG_UPDATE_CURRENT keeps any existing
     * PendingIntent and updates it instead of replacing it.
     */
    public void showNotificationTicker(){
        Intent notificationIntent = new Intent(mContext, HistoryActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String text = "You've received new messages.";
        String title = "New Message from ";
        String currentText = "";

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext);

        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.mipmap.ic_icon);
        builder.setContentText(text);
        builder.setContentTitle(title);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        // This later call overrides the earlier content text, so the posted notification shows an
        // empty body.
        builder.setContentText(currentText);
        int numMessages = 0;
        // numMessages is local and starts at zero, so the shown count is always 1.
        numMessages++;
        builder.setNumber(numMessages);

        Notification myNotication;
        myNotication = builder.build();
        mNotificationManager.notify(NOTIFICATION_ID, myNotication);
    }

    public void removeAllNotifications() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

}
