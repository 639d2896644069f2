/*
 * Drives ChatActivity under Robolectric against Firebase. Each test signs in a new user before it
 * runs and pairs that user with a friend id unique to the test instance. Effects are read back
 * through Data.value from database paths such as Chats/self/friend, Chats/friend/self,
 * Notifications and users/…/BlockedUsers. The main looper is idled after each action so that
 * queued Firebase callbacks have run before asserting. controller keeps the activity's lifecycle
 * so a test can destroy it.
 */
package com.veldelix.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.theartofdev.edmodo.cropper.CropImage;
import com.veldelix.calculator.Activities.ChatActivity;
import com.veldelix.calculator.Activities.Image_View;
import com.veldelix.calculator.Models.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * A picture message's text is a Firebase Storage download address like this one, which a row
     * shows as an image instead of text.
     */
    private static final String STORED_PICTURE = "https://firebasestorage.googleapis.com/v0/b/app/o/pic?alt=media";

    /**
     * System.nanoTime gives each test instance its own friend, so chats, blocks and notifications
     * left by other tests are not read.
     */
    private final String friend = "friend" + System.nanoTime();
    private String self;
    private ActivityController<ChatActivity> controller;

    @Before
    public void signIn() {
        self = Data.signIn();
    }

    /** Opens the chat as Fire_Base_Notification's intent does. */
    private ChatActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("Receiver_Id", friend).putExtra("Friend_Name", "Ann").putExtra("Name_Of_User", "Bob")
                .putExtra("Friend_Image", "http://localhost:1/ann.png").putExtra("Friend_City", "Oslo")
                .putExtra("Friend_Country", "Norway").putExtra("Friend_Email", "ann@example.com").putExtra("InterestedIn", "Men");
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = controller.get();
        // Idling runs the database callbacks ChatActivity registered, so the list and block state
        // match the database before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    private List<Object> messages(String from, String to) {
        Map<?, ?> chat = (Map<?, ?>) Data.value("Chats/" + from + "/" + to);
        // A chat with no messages reads as null and becomes an empty list, so tests can check for
        // no writes with isEmpty.
        return chat == null ? new ArrayList<>() : new ArrayList<>(chat.values());
    }

    /** The Notifications records written by self, each a map of To, From and Type. */
    private List<Object> notifications() {
        List<Object> records = new ArrayList<>();
        // Each record under Notifications maps a sender uid to a receiver uid to the record, so
        // only those keyed by self are kept and the friend's entry is taken.
        for (Object record : ((Map<?, ?>) Data.value("Notifications")).values()) {
            Map<?, ?> bySelf = (Map<?, ?>) ((Map<?, ?>) record).get(self);
            if (bySelf != null) {
                records.add(bySelf.get(friend));
            }
        }
        return records;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A row's horizontal gravity, its card colour and its text colour. */
    private static List<Integer> style(View row) {
        // Masking drops the vertical bits, so for example END combined with CENTER_VERTICAL
        // compares equal to Gravity.END.
        return List.of(((LinearLayout) row.findViewById(R.id.Message_Layout_Control)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK,
                ((CardView) row.findViewById(R.id.message_row_message_bg_card)).getCardBackgroundColor().getDefaultColor(),
                ((TextView) row.findViewById(R.id.Message_View_Id)).getCurrentTextColor());
    }

    @Test
    public void friendHeaderDetailsAndPicture() {
        ChatActivity chat = open();
        View details = chat.findViewById(R.id.user_detail_layout);
        assertEquals("Ann", text(chat.findViewById(R.id.Friend_Name_View_ID)));
        assertEquals(View.GONE, details.getVisibility());

        // The info button toggles the details panel: one click shows it with the friend's country
        // and interest, and a second hides it again.
        chat.findViewById(R.id.info_user_btn).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Norway", text(chat.findViewById(R.id.country_user)));
        assertEquals("Interested In : Men", text(chat.findViewById(R.id.interested_in_user)));
        chat.findViewById(R.id.info_user_btn).performClick();
        assertEquals(View.GONE, details.getVisibility());

        chat.findViewById(R.id.friend_image_in_chat).performClick();
        Intent image = shadowOf(chat).getNextStartedActivity();
        assertEquals(Image_View.class.getName(), image.getComponent().getClassName());
        assertEquals("http://localhost:1/ann.png", image.getStringExtra("Image_Link"));
    }

    @Test
    public void sendTextWritesBothCopiesAndOneNotification() {
        ChatActivity chat = open();
        EditText field = chat.findViewById(R.id.Massage_here);
        View send = chat.findViewById(R.id.Send_Data);
        // Sending with an empty field writes nothing.
        send.performClick();
        assertTrue(messages(self, friend).isEmpty());

        field.setText("hello");
        send.performClick();
        field.setText("again");
        send.performClick();
        // The field is cleared after each send.
        assertEquals("", text(field));
        List<Object> mine = messages(self, friend);
        // Stored keys follow Message's field names, and name comes from the Name_Of_User extra,
        // Bob.
        assertEquals(Map.of("message", "hello", "sender_id", self, "name", "Bob"), mine.get(0));
        assertEquals("again", ((Map<?, ?>) mine.get(1)).get("message"));
        // The same messages are written under both directions of the pair.
        assertEquals(mine, messages(friend, self));
        // Two sends leave exactly one record from self to friend, and it carries the first text,
        // hello.
        assertEquals(List.of(Map.of("To", friend, "From", self, "Type", "hello")), notifications());
    }

    @Test
    public void messageRowsStyledBySender() throws InterruptedException {
        // Messages are stored before the chat opens, so its first read loads all three.
        DatabaseReference chats = FirebaseDatabase.getInstance().getReference("Chats").child(self).child(friend);
        chats.push().setValue(new Message("mine", self, "Bob"));
        chats.push().setValue(new Message("yours", friend, "Ann"));
        chats.push().setValue(new Message(STORED_PICTURE, friend, "Ann"));
        ChatActivity chat = open();
        ListView list = chat.findViewById(R.id.List_View_Id);
        assertEquals(3, list.getAdapter().getCount());

        // A null convertView makes the adapter inflate a new row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("mine", text(row.findViewById(R.id.Message_View_Id)));
        assertEquals(List.of(Gravity.END, Color.parseColor("#9932CC"), Color.WHITE), style(row));
        // Passing row back reuses it for the friend's message, so styling left over from the first
        // message would show up in the check below.
        list.getAdapter().getView(1, row, list);
        assertEquals("yours", text(row.findViewById(R.id.Message_View_Id)));
        assertEquals(List.of(Gravity.START, Color.WHITE, Color.BLACK), style(row));

        // A friend's picture in a recycled row of our own.
        View picture = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list);
        ImageView image = picture.findViewById(R.id.image_id_message_row);
        // The friend's picture lines up at START even though the reused row was styled for self,
        // and the text view is hidden in favour of the image.
        assertEquals(Gravity.START, (int) style(picture).get(0));
        assertEquals(View.GONE, picture.findViewById(R.id.Message_View_Id).getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        // The row's spinner hides once loading ends; the image then holds the addpic drawable.
        Data.until(() -> picture.findViewById(R.id.avi_message_row).getVisibility() == View.GONE);
        assertEquals(R.drawable.addpic, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        // Tapping the picture opens Image_View with the stored address.
        assertEquals(STORED_PICTURE, shadowOf(chat).getNextStartedActivity().getStringExtra("Image_Link"));
    }

    @Test
    public void blockAndUnblock() {
        ChatActivity chat = open();
        View block = chat.findViewById(R.id.block_user_btn);
        View field = chat.findViewById(R.id.Massage_here);
        View picture = chat.findViewById(R.id.thumbnail_chat_activity);

        block.performClick();
        // One click writes the block on both sides: BlockedUsers under self and BlockedBy under
        // friend.
        assertEquals(true, Data.value("users/" + self + "/BlockedUsers/" + friend));
        assertEquals(true, Data.value("users/" + friend + "/BlockedBy/" + self));
        assertEquals("Unblock", text(block));
        // While blocked, both the text field and the picture button are disabled.
        assertFalse(field.isEnabled() || picture.isEnabled());

        block.performClick();
        // Unblocking removes the entries, and since each was the only child, its parent node reads
        // as null too.
        assertNull(Data.value("users/" + self + "/BlockedUsers"));
        assertNull(Data.value("users/" + friend + "/BlockedBy"));
        assertEquals("Block", text(block));
        assertTrue(field.isEnabled() && picture.isEnabled());
    }

    @Test
    public void openingBlockedChat() {
        // Each user has blocked the other before the chat opens, which leads to the blocked
        // banner, the toast and the hidden block button.
        FirebaseDatabase.getInstance().getReference("users").child(self).child("BlockedUsers").child(friend).setValue(true);
        FirebaseDatabase.getInstance().getReference("users").child(friend).child("BlockedUsers").child(self).setValue(true);
        ChatActivity chat = open();

        assertEquals("Unblock", text(chat.findViewById(R.id.block_user_btn)));
        assertFalse(chat.findViewById(R.id.Massage_here).isEnabled() || chat.findViewById(R.id.thumbnail_chat_activity).isEnabled());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.blocked_layout).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.block_user_btn).getVisibility());
        assertTrue(ShadowToast.showedToast("Blocked by other person"));
    }

    @Test
    public void closedChatStopsListening() {
        ListView list = open().findViewById(R.id.List_View_Id);
        // The activity is destroyed before the writes below, so any listener it left registered
        // would show a toast or add a row.
        controller.destroy();
        FirebaseDatabase.getInstance().getReference("users").child(self).child("BlockedUsers").child(friend).setValue(true);
        FirebaseDatabase.getInstance().getReference("users").child(friend).child("BlockedUsers").child(self).setValue(true);
        FirebaseDatabase.getInstance().getReference("Chats").child(self).child(friend).push().setValue(new Message("late", friend, "Ann"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void sendPicture() throws Exception {
        ChatActivity chat = open();
        chat.findViewById(R.id.thumbnail_chat_activity).performClick();
        Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A cropper error result writes no message.
        shadowOf(chat).receiveResult(crop, CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra("error", new Exception("unreadable")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages(self, friend).isEmpty());

        // A successful result carrying a local PNG starts the upload to Firebase Storage.
        shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Data.picture(chat.getCacheDir()))));
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog ends on the final percentage.
        assertEquals("Uploaded 100%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        List<Object> mine = messages(self, friend);
        String address = (String) ((Map<?, ?>) mine.get(0)).get("message");
        // The stored message is the picture's download address, not the local file.
        assertTrue(address, address.startsWith("https://firebasestorage.googleapis.com/v0/b/"));
        assertEquals(mine, messages(friend, self));
        // Its notification Type is Image rather than the address.
        assertEquals("Image", ((Map<?, ?>) notifications().get(0)).get("Type"));
    }
}
