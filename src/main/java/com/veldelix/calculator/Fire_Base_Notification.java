/*
 * Turns an incoming data message into a system notification that opens the chat screen.
 * onMessageReceived copies the payload fields into ChatActivity's extras under the keys that
 * activity reads. It then tries to download the friend's picture as the large icon and posts the
 * notification on channel "1", creating that channel on Android O and later. The title is
 * Name_Of_User and the text is the Message field.
 */
package com.veldelix.calculator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.veldelix.calculator.Activities.ChatActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Fire_Base_Notification extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        Log.v("Here__","Here 1");

        //for custom data notification

        String Receiver_Id = remoteMessage.getData().get("Receiver_Id");
        // Each get returns null when the payload lacks the key, and such nulls are passed on as
        // extras unchanged.
        String Friend_Name= remoteMessage.getData().get("Friend_Name");
        String Name_Of_User= remoteMessage.getData().get("Name_Of_User");
        String Message= remoteMessage.getData().get("Message");
        String Friend_Image= remoteMessage.getData().get("Friend_Image");
        String FriendCity=remoteMessage.getData().get("Friend_City");
        String FriendCountry=remoteMessage.getData().get("Friend_Country");
        String Friend_Email=remoteMessage.getData().get("Friend_Email");
        String InterestedIn=remoteMessage.getData().get("InterestedIn");

        Log.v("Noti__","ReceiverId : "+Receiver_Id);
        Log.v("Noti__","Friend Name : "+Friend_Name);
        Log.v("Noti__","Friend City : "+FriendCity);
        Log.v("Noti__","Friend Country : "+FriendCountry);




        Intent intent=new Intent(this, ChatActivity.class);

        intent.putExtra("Receiver_Id",Receiver_Id);
        intent.putExtra("Friend_Name",Friend_Name);
        intent.putExtra("Name_Of_User",Name_Of_User);
        intent.putExtra("Friend_Image",Friend_Image);
        intent.putExtra("Friend_City",FriendCity);
        intent.putExtra("Friend_Country",FriendCountry);
        intent.putExtra("Friend_Email",Friend_Email);
        intent.putExtra("InterestedIn",InterestedIn);


        // Stays null if the download throws or decoding yields nothing; setLargeIcon(null) then
        // leaves the notification without a large icon.
        Bitmap bmp = null;
        // Only the image download sits inside this try, so an IOException from it (bad address or
        // no network) still shows the notification, without a large icon.
        try {
            // A null or malformed Friend_Image throws MalformedURLException, an IOException, so it
            // also leaves the notification without a large icon.
            URL url = new URL(Friend_Image);
            // The download runs inline and blocks this method until the picture arrives or the
            // connection fails; no timeout is set.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bmp = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

            Uri soundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);



            // addNextIntentWithParentStack puts ChatActivity's declared parent activities under
            // it, so Back from the opened chat goes to that parent.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras. Tapping therefore opens the chat described by the latest message.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1")

                    .setSmallIcon(R.drawable.app_logo)
                    .setContentTitle(Name_Of_User)
                    .setContentText(Message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setLargeIcon(bmp)
            .setContentIntent(resultPendingIntent);


            NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // Channels exist only from Android O onward; the builder names channel "1" on every
            // version, and NotificationCompat ignores it on older ones.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
                NotificationChannel channel=new NotificationChannel("1"," ",NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);

            }
            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0,notificationBuilder.build());





    }
}
