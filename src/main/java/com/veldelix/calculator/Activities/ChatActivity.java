/*
 * Runs a one-to-one chat between the signed-in user and the user named by the launch extras.
 * onCreate reads the extras and wires two live block-state listeners, the block and info toggles,
 * the send and picture buttons, and a list adapter over the user's own copy of the conversation.
 * Each message, text or uploaded picture link, is pushed to both mirrored paths
 * Chats/self/receiver and Chats/receiver/self. The first message sent while the screen is open
 * also writes a Notifications record. Picture sending goes from the cropper through
 * onActivityResult into uploadImage, and onDestroy detaches the listeners and the adapter.
 */
package com.veldelix.calculator.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.veldelix.calculator.Models.Message;
import com.veldelix.calculator.R;
import com.firebase.ui.database.FirebaseListAdapter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.wang.avi.AVLoadingIndicatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class ChatActivity extends AppCompatActivity {

    private Button Send_Message;

    private EditText Edit_Message;

    /**
     * Points at Chats/<own uid>/<receiver>, the sender's copy of the conversation; the adapter
     * also reads from here, so the list shows what this side has written.
     */
    private DatabaseReference Database_Reference;
    /**
     * Points at Chats/<receiver>/<own uid>, which is the path the other user's chat screen uses as
     * its own copy; every send writes the same Message here and to Database_Reference.
     */
    private DatabaseReference Database_For_Other_Person_Message;

    private ListView Message_List;

    // Removed in onDestroy, so a closed chat is neither kept nor updated.
    private ValueEventListener Blocked_By_Listener, Blocked_Users_Listener;
    private FirebaseListAdapter<Message> adapter;

    /**
     * Shared by the text and picture send paths, so only the first message sent while this
     * instance lives writes a notification record. onCreate resets it, so reopening the screen
     * allows one more.
     */
    private boolean Notif_Message_Sent=false;

    /**
     * Set from the launch extras in onCreate; Receiver_Id is part of every database path built
     * below.
     */
    String Receiver_Id;
    String Self_Id;
    String Friend_Name;
    String Name_Of_User;
    String FriendImage;
    String FriendCity;
    String FriendCountry;
    String FriendEmail;
    String FriendInterest;


    private CardView userDetailsLayout;
    TextView UserCity,UserCountry,UserEmail,UserInterest;
    TextView UserInfo;

    Uri resultUri;
    private ImageView thumnailImage;

    FirebaseStorage storage;
    StorageReference storageReference;
    RelativeLayout rootView;
    RelativeLayout blockedLayout;

    Button blockBtn;

    //notifications


    DatabaseReference Notification_Reference;

    private FirebaseAuth mAuth;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);



        Notif_Message_Sent=false;

        mAuth=FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();


        rootView = findViewById(R.id.root_chat);

        Send_Message=findViewById(R.id.Send_Data);
        Edit_Message=findViewById(R.id.Massage_here);
        Message_List=findViewById(R.id.List_View_Id);


        userDetailsLayout=findViewById(R.id.user_detail_layout);
        UserCity=findViewById(R.id.city_user);
        UserCountry=findViewById(R.id.country_user);
        UserEmail=findViewById(R.id.email_user);
        UserInterest=findViewById(R.id.interested_in_user);
        UserInfo=findViewById(R.id.info_user_btn);
        thumnailImage=findViewById(R.id.thumbnail_chat_activity);

        blockBtn=findViewById(R.id.block_user_btn);
        blockedLayout=findViewById(R.id.blocked_layout);


        // These extras keys match the ones the notification service puts on its intent, so a
        // tapped notification opens this screen with the same fields.
        Bundle data= getIntent().getExtras();

        TextView Friend_Name_View=findViewById(R.id.Friend_Name_View_ID);
        final CircleImageView Friend_Image_View=findViewById(R.id.friend_image_in_chat);

        if (data != null) {
            Receiver_Id = data.getString("Receiver_Id");
            Friend_Name = data.getString("Friend_Name");
            Name_Of_User = data.getString("Name_Of_User");
            FriendImage =data.getString("Friend_Image");
            FriendCity =data.getString("Friend_City");
            FriendCountry=data.getString("Friend_Country");
            FriendEmail=data.getString("Friend_Email");
            FriendInterest=data.getString("InterestedIn");
            // Self_Id is assigned only inside this branch, yet the adapter, both send paths and
            // onDestroy all read it.
            Self_Id= mAuth.getCurrentUser().getUid();

            UserCity.setText(FriendCity);
            UserCountry.setText(FriendCountry);
            UserEmail.setText(FriendEmail);
            UserInterest.setText("Interested In : "+FriendInterest);




            Glide.with(this).load(FriendImage).into(Friend_Image_View);

            Friend_Image_View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ChatActivity.this,Image_View.class).putExtra("Image_Link",FriendImage));
                }
            });
            Friend_Name_View.setText(Friend_Name);


        }


        // Watches the other user's BlockedUsers list. If it contains our uid, the block button is
        // hidden and the blocked overlay is shown. A missing list, or one without our uid,
        // restores the button and hides the overlay. The listener fires on every change until
        // onDestroy removes it.
        Blocked_By_Listener=FirebaseDatabase.getInstance().getReference().child("users").child(Receiver_Id).child("BlockedUsers").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){
                    if(dataSnapshot.hasChild(mAuth.getCurrentUser().getUid())){
                        Toast.makeText(ChatActivity.this,"Blocked by other person",Toast.LENGTH_SHORT).show();
                        blockBtn.setVisibility(View.GONE);
                       blockedLayout.setVisibility(View.VISIBLE);
                    }else{
                        blockedLayout.setVisibility(View.GONE);
                        blockBtn.setVisibility(View.VISIBLE);
                    }
                }else{
                    blockedLayout.setVisibility(View.GONE);
                    blockBtn.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Watches our own BlockedUsers list to set the button label, message input and picture
        // button; when the list does not exist the current state is left unchanged.
        Blocked_Users_Listener=FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid()).child("BlockedUsers").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){
                    if(dataSnapshot.hasChild(Receiver_Id)){
                        Toast.makeText(ChatActivity.this,"Blocked Other Person",Toast.LENGTH_SHORT).show();
                        blockBtn.setText("Unblock");
                        Edit_Message.setEnabled(false);
                        thumnailImage.setEnabled(false);
                    }else{
                        blockBtn.setText("Block");
                        Edit_Message.setEnabled(true);
                        thumnailImage.setEnabled(true);
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // The action is chosen from the button's current label, so the label set here and by the
        // listener stands for the block state. Blocking writes true at our BlockedUsers/<receiver>
        // and at the receiver's BlockedBy/<own uid>, and unblocking removes both. The UI changes
        // at once, without waiting for the writes.
        blockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String text=blockBtn.getText().toString();

                if(text.equals("Block")){


                    FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid()).child("BlockedUsers").child(Receiver_Id).setValue(true);


                    FirebaseDatabase.getInstance().getReference().child("users").child(Receiver_Id).child("BlockedBy").child(mAuth.getCurrentUser().getUid()).setValue(true);

                    Edit_Message.setEnabled(false);
                    thumnailImage.setEnabled(false);
                    blockBtn.setText("Unblock");

                }else{

                    FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid()).child("BlockedUsers").child(Receiver_Id).removeValue();

                    FirebaseDatabase.getInstance().getReference().child("users").child(Receiver_Id).child("BlockedBy").child(mAuth.getCurrentUser().getUid()).removeValue();
                    Edit_Message.setEnabled(true);
                    thumnailImage.setEnabled(true);
                    blockBtn.setText("Block");


                }

            }
        });

        // The details card starts hidden; the info text toggles it, and sending a text message
        // hides it again.
        userDetailsLayout.setVisibility(View.GONE);
        UserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(userDetailsLayout.getVisibility()==View.VISIBLE){
                    userDetailsLayout.setVisibility(View.GONE);
                }else{
                    userDetailsLayout.setVisibility(View.VISIBLE);
                }

            }
        });



        Database_Reference= FirebaseDatabase.getInstance().getReference("Chats").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Receiver_Id);

        Database_For_Other_Person_Message=FirebaseDatabase.getInstance().getReference().child("Chats").child(Receiver_Id).child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        thumnailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the cropper; its result comes back through onActivityResult, which passes
                // the cropped file to uploadImage.
                CropImage.activity().start(ChatActivity.this);
            }
        });

        Send_Message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only exactly empty input is ignored; the text is compared with "" untrimmed, so
                // a message of spaces is still sent.
                if (!Edit_Message.getText().toString().equals("")) {
                   String message= Edit_Message.getText().toString();

                    userDetailsLayout.setVisibility(View.GONE);
                    // push() creates a new time-ordered key, so both copies list messages in send
                    // order. The text is read again from the field, and it still equals message
                    // because nothing changes the field in between.
                    Database_Reference.push().setValue(new Message(Edit_Message.getText().toString(), Self_Id,Name_Of_User));

                    Database_For_Other_Person_Message.push().setValue(new Message(Edit_Message.getText().toString(), Self_Id,Name_Of_User));

                    // Cleared only after both writes, because each of them reads the field.
                    Edit_Message.setText("");

                    // For example, sending "hi" and then "ok" in one session writes a single
                    // notification record carrying "hi".
                    if(!Notif_Message_Sent) {
                        Send_Notification(message);
                        Notif_Message_Sent=true;
                    }
                }
            }

        });

        // The adapter listens to our own copy of the chat and calls populateView for each row. It
        // stays attached until cleanup() in onDestroy.
        adapter = new FirebaseListAdapter<Message>(this, Message.class, R.layout.message_row, Database_Reference) {
            @Override
            protected void populateView(View view, Message message, int position) {
                TextView message_text = view.findViewById(R.id.Message_View_Id);
                LinearLayout layout=view.findViewById(R.id.Message_Layout_Control);
                CardView card=view.findViewById(R.id.message_row_message_bg_card);
                ImageView message_image=view.findViewById(R.id.image_id_message_row);
                AVLoadingIndicatorView avi=view.findViewById(R.id.avi_message_row);
                avi.setVisibility(View.GONE);

                RelativeLayout rlchat=view.findViewById(R.id.rlchat_message_row);

                rlchat.setVisibility(View.GONE);


                if (message.getSender_id().equals(Self_Id)) {
                    if(message.getMessage().contains("https://firebasestorage")) {
                        rlchat.setVisibility(View.VISIBLE);
                        avi.setVisibility(View.VISIBLE);
                        message_image.setVisibility(View.VISIBLE);
                        message_text.setVisibility(View.GONE);
                        // Glide loads the link into the row, and the spinner stays visible until
                        // one of the listener callbacks hides it.
                        Glide.with(ChatActivity.this)
                                .load(message.getMessage())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        avi.setVisibility(View.GONE);
                                        message_image.setImageResource(R.drawable.addpic);
                                        // Returning true keeps addpic: Glide's own failure handling
                                        // would clear it, as no error picture is set.
                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        avi.setVisibility(View.GONE);

                                        // Returning false lets Glide put the loaded drawable on
                                        // the view itself.
                                        return false;
                                    }
                                })
                                .into(message_image);
                        // Each row captures its own link, so a tap opens that row's picture in the
                        // viewer.
                        String Image_Link=message.getMessage();
                        message_image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(ChatActivity.this,Image_View.class).putExtra("Image_Link",Image_Link));
                            }
                        });
                    }else{
                        message_image.setVisibility(View.GONE);
                        message_text.setVisibility(View.VISIBLE);
                        message_text.setText(message.getMessage());
                        // Our text is white on the coloured card; the receiver branch sets black
                        // text on white instead.
                        message_text.setTextColor(Color.WHITE);
                    }

                    layout.setGravity(Gravity.END);

                    // Card colour for our own messages; the receiver branch overwrites it with
                    // white on recycled rows.
                    card.setCardBackgroundColor(Color.parseColor("#9932CC"));
                } else if (message.getSender_id().equals(Receiver_Id)) {
                    if(message.getMessage().contains("https://firebasestorage")){
                        rlchat.setVisibility(View.VISIBLE);

                        avi.setVisibility(View.VISIBLE);
                        message_image.setVisibility(View.VISIBLE);
                        message_text.setVisibility(View.GONE);

                        Glide.with(ChatActivity.this)
                                .load(message.getMessage())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        avi.setVisibility(View.GONE);
                                        message_image.setImageResource(R.drawable.addpic);
                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        avi.setVisibility(View.GONE);

                                        return false;
                                    }
                                })
                                .into(message_image);

                        String Image_Link=message.getMessage();
                        message_image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(ChatActivity.this,Image_View.class).putExtra("Image_Link",Image_Link));
                            }
                        });
                    }else{
                        message_image.setVisibility(View.GONE);
                        message_text.setVisibility(View.VISIBLE);
                        message_text.setText(message.getMessage());
                        message_text.setGravity(Gravity.START);
                    }

                    // Received rows, text and image alike, are start-aligned, so a recycled row of
                    // our own does not stay end-aligned.
                    layout.setGravity(Gravity.START);

                    card.setCardBackgroundColor(Color.WHITE);
                    message_text.setTextColor(Color.BLACK);
                }

            }
        };

        Message_List.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // The listeners are removed from the same paths they were added on, built from Receiver_Id
        // and Self_Id, so both must still hold their onCreate values. cleanup() stops the
        // adapter's database listening.
        super.onDestroy();
        FirebaseDatabase.getInstance().getReference().child("users").child(Receiver_Id).child("BlockedUsers").removeEventListener(Blocked_By_Listener);
        FirebaseDatabase.getInstance().getReference().child("users").child(Self_Id).child("BlockedUsers").removeEventListener(Blocked_Users_Listener);
        adapter.cleanup();
    }

    /**
     * Writes one record under Notifications/<new push key>/<sender>/<receiver> holding To, From
     * and Type. Type carries the message text, or "Image" for a picture. The write is not awaited
     * and its result is not checked.
     */
    private void Send_Notification(String message) {




Notification_Reference=FirebaseDatabase.getInstance().getReference("Notifications");


        String Notification_ID = Notification_Reference.push().getKey();
        final HashMap<String, Object> Notification_Values = new HashMap<>();
        Notification_Values.put("To",Receiver_Id);
        Notification_Values.put("From",Self_Id);
        Notification_Values.put("Type",message);
        Notification_Reference.child(Notification_ID).child(Self_Id).child(Receiver_Id).updateChildren(Notification_Values);


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cropper's result is handled; a cancelled crop matches neither inner branch and
        // does nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                resultUri = result.getUri();

                uploadImage();

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(this, "Failed " + error.getMessage(), Toast.LENGTH_SHORT).show();

            }
        }


    }

    private void uploadImage() {

        // The current time in milliseconds becomes the file name, so a user's pictures get
        // distinct objects unless two uploads start in the same millisecond.
        String timeStamp = String.valueOf(System.currentTimeMillis());

        if (resultUri != null) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Uploading...");
            progressDialog.show();

            // Stored at UserMessages/<uid>/Images/<millis> under the bucket root.
            StorageReference ref = storageReference.child("UserMessages/"+mAuth.getCurrentUser().getUid()+ "/Images/" + timeStamp);

            ref.putFile(resultUri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // The download URL is requested only after the upload succeeds. That
                            // URL string becomes the message text, and populateView recognises it
                            // by its storage prefix.
                            ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {


                                    String message=String.valueOf(uri);

                                    Database_Reference.push().setValue(new Message(message, Self_Id,Name_Of_User));

                                    Database_For_Other_Person_Message.push().setValue(new Message(message, Self_Id,Name_Of_User));

                                    Edit_Message.setText("");

                                    if(!Notif_Message_Sent) {
                                        Send_Notification("Image");
                                        Notif_Message_Sent=true;
                                    }



                                }
                            });

                            // The dialog closes as soon as the upload itself finishes. The message
                            // is pushed only if the URL request succeeds; if it fails, nothing is
                            // sent and no message is shown.
                            progressDialog.dismiss();
                            Toast.makeText(ChatActivity.this, "Uploaded", Toast.LENGTH_SHORT).show();



                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(ChatActivity.this, "Failed " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // For example, 512 of 2048 bytes gives 25.0, shown as "Uploaded 25%".
                            // The int cast truncates, so 99.6 shows as 99.
                            double progress = 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                            progressDialog.setMessage("Uploaded " + (int) progress + "%");
                        }
                    });
        }
    }


}
