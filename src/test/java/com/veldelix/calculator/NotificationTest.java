/*
 * Calls Fire_Base_Notification.onMessageReceived directly with a RemoteMessage built from a
 * Bundle, then reads back what Robolectric's NotificationManager has posted. One test serves the
 * friend's picture from a local HTTP server. It checks the large icon and the tap intent's back
 * stack, and that the chat opens from that intent. The other test uses a stored address whose
 * picture is not loaded, and sends twice.
 */
package com.veldelix.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.veldelix.calculator.Activities.ChatActivity;
import com.veldelix.calculator.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static final String[] EXTRAS = {"Receiver_Id", "Friend_Name", "Name_Of_User", "Friend_Image",
            "Friend_City", "Friend_Country", "Friend_Email", "InterestedIn"};

    /** Hands a data message to the registered service, as the messaging service does. */
    private List<Notification> receive(String friendImage, String text) {
        Bundle data = new Bundle();
        for (String key : EXTRAS) {
            // Every extra gets a placeholder value so the chat intent can later be checked to
            // carry each key; three of them are then replaced and Message is added.
            data.putString(key, key + " value");
        }
        data.putString("Friend_Name", "Ann");
        data.putString("Name_Of_User", "Bob");
        data.putString("Friend_Image", friendImage);
        data.putString("Message", text);
        Robolectric.setupService(Fire_Base_Notification.class).onMessageReceived(new RemoteMessage(data));
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageWithPictureOpensChat() throws Exception {
        byte[] png = Files.readAllBytes(Data.picture(RuntimeEnvironment.getApplication().getCacheDir()).toPath());
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // picture's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ann.png", exchange -> {
            // The exact length is sent so the client reads the whole PNG.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/ann.png";
        List<Notification> posted;
        try {
            posted = receive(image, "hello");
        } finally {
            server.stop(0);
        }

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("1", notification.getChannelId());
        // The title is the Name_Of_User value and the text is the message; the auto-cancel flag
        // removes the notification when it is tapped.
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_logo, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The content intent holds a stack with MainActivity first and ChatActivity last, so
        // leaving the chat returns to the main screen.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent chat = stack[stack.length - 1];
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        for (String key : EXTRAS) {
            assertTrue(key, chat.hasExtra(key));
        }
        assertEquals(image, chat.getStringExtra("Friend_Image"));

        // ChatActivity is opened with a signed-in user, as in the chat tests.
        Data.signIn();
        ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann", ((TextView) opened.findViewById(R.id.Friend_Name_View_ID)).getText().toString());
    }

    @Test
    public void unfetchablePictureStillNotifiesAndNewMessageReplaces() {
        String stored = "https://firebasestorage.googleapis.com/v0/b/app/o/ann?alt=media";
        receive(stored, "first");
        List<Notification> posted = receive(stored, "second");

        // Two messages leave one notification showing the second text, so each new message
        // replaces the previous one.
        assertEquals(1, posted.size());
        assertEquals("second", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // When the picture is not loaded, the notification is still posted, just without a large
        // icon.
        assertNull(posted.get(0).getLargeIcon());
    }
}
