/*
 * Shows the signed-in user's profile, stored under users/<uid> in the Firebase Realtime Database,
 * and lets the user edit its fields or sign out. onCreateView binds the views, wires every button
 * and attaches one value listener that refills all text fields and the picture each time that node
 * changes. onDestroyView detaches that listener again. The edit dialogs write straight to the
 * database and never touch the views, so the display changes only when the listener delivers the
 * new snapshot. An Edit Profile button toggles the per-field change buttons between hidden and
 * shown.
 */
package com.veldelix.calculator.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.veldelix.calculator.Activities.LoginActivity;
import com.veldelix.calculator.Activities.MainActivity;
import com.veldelix.calculator.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.wang.avi.AVLoadingIndicatorView;

public class MeFragment extends Fragment {

    ImageView userImage;
    TextView userName, userCity, userCountry, userGender, userInterestedIn;
    /**
     * Points at users/<uid> for the current user; set in onCreateView and used both for reading
     * and for the writes in changeing.
     */
    private DatabaseReference mDatabaseForUserDetail;
    /**
     * Kept so onDestroyView can detach exactly the listener that onCreateView attached.
     */
    private ValueEventListener mUserDetailListener;
    /**
     * Copies of the last snapshot's values, used to prefill the text edit dialogs; they stay null
     * until the first snapshot arrives.
     */
    String userNameString, userCityString, userCountryString, userGenderString, userInterestedInString, userImageString;
    Button Edit_Profile, change_name, change_image, change_city, change_country, change_gender, change_interested;
    Button Log_Out_Button;
    FirebaseAuth mAuth;
    Uri resultUri;
    /**
     * Loading indicator over the picture; the Glide listener hides it whether the load succeeds or
     * fails.
     */
    AVLoadingIndicatorView avi;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MainActivity.navigation.setSelectedItemId(R.id.me_menu_main);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Shows the rewarded video ad held statically in MainActivity each time this view is
        // created, but only if it has finished loading.
        if (MainActivity.mRewardedVideoAd.isLoaded()) {
            MainActivity.mRewardedVideoAd.show();
        }
        View MeView = inflater.inflate(R.layout.fragment_me, container, false);

        mAuth = FirebaseAuth.getInstance();

        userImage = MeView.findViewById(R.id.user_image_in_me);
        userName = MeView.findViewById(R.id.user_name_in_me);
        userCity = MeView.findViewById(R.id.user_city_me);
        userCountry = MeView.findViewById(R.id.user_country_me);
        userGender = MeView.findViewById(R.id.user_gender_me);
        userInterestedIn = MeView.findViewById(R.id.user_interested_in_me);
        avi = MeView.findViewById(R.id.avi_user_image_me);
        change_name = MeView.findViewById(R.id.change_name_btn_edit_detail);
        change_image = MeView.findViewById(R.id.change_image_btn_edit_detail);
        change_city = MeView.findViewById(R.id.change_city_me_btn);
        change_country = MeView.findViewById(R.id.change_country_me_btn);
        change_gender = MeView.findViewById(R.id.change_gender_me_btn);
        change_interested = MeView.findViewById(R.id.change_interested_in_me_btn);
        Edit_Profile = MeView.findViewById(R.id.Edit_Profile_Button);
        // The change buttons start hidden to match the button's initial Edit Profile state.
        All_Change_Gone();
        Edit_Profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle state lives only in the button's label, which must be exactly Edit
                // Profile or Done; any other text matches neither branch and the click does
                // nothing.
                String edit_btn_string = Edit_Profile.getText().toString();
                if (edit_btn_string.equals("Edit Profile")) {
                    All_Change_Shown();
                    Edit_Profile.setText("Done");

                } else if (edit_btn_string.equals("Done")) {
                    All_Change_Gone();
                    Edit_Profile.setText("Edit Profile");
                }

            }
        });

        Log_Out_Button = MeView.findViewById(R.id.Logout_Button_Id);
        Log_Out_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAuth.signOut();
                // CLEAR_TOP together with finishing the host activity keeps Back from returning to
                // a profile that no longer has a signed-in user.
                startActivity(new Intent(getContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                getActivity().finish();
            }
        });

        change_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The heading is more than a title: changeing compares it to pick which database
                // child to write, so these strings must match its branches exactly.
                changeing("Change Name", userNameString, "Enter new name");
            }
        });
        change_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeing("Change City", userCityString, "Enter new city");
            }
        });
        change_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeing("Change Country", userCountryString, "Enter new Country");
            }
        });

        change_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a square crop with a 1:1 ratio; because it is started on the host
                // activity, the crop result goes to that activity rather than to this fragment.
                CropImage.activity().setAspectRatio(1, 1).start(getActivity());
            }
        });
        change_interested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeInterested();
            }
        });
        change_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeGender();
            }
        });


        // Needs a signed-in user, since getCurrentUser is dereferenced right away.
        mDatabaseForUserDetail = FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid());
        // A value listener fires once with the current data and again after every change,
        // including the writes made by the dialogs below, which is how edits show up on screen.
        mUserDetailListener = mDatabaseForUserDetail.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each field is read with getValue().toString(), so the node is expected to hold
                // all six children: Name, Image, City, Country, Gender and Interested_In.
                userNameString = dataSnapshot.child("Name").getValue().toString();
                userName.setText(userNameString);

                // Image is not shown as text; it is handed to Glide as the source to load into the
                // picture.
                userImageString = dataSnapshot.child("Image").getValue().toString();

                userCityString = dataSnapshot.child("City").getValue().toString();
                userCity.setText(userCityString);

                userCountryString = dataSnapshot.child("Country").getValue().toString();
                userCountry.setText(userCountryString);

                userGenderString = dataSnapshot.child("Gender").getValue().toString();
                userGender.setText(userGenderString);

                userInterestedInString = dataSnapshot.child("Interested_In").getValue().toString();
                userInterestedIn.setText(userInterestedInString);

                // Glide needs a live activity to bind the load to.
                if (getActivity() != null) {
                    Glide.with(getActivity()).load(userImageString)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    userImage.setImageResource(R.drawable.ic_person_black_24dp);
                                    avi.setVisibility(View.GONE);
                                    // Returning true keeps the person icon, which Glide's own
                                    // failure handling would clear; on success Glide sets the picture.
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    avi.setVisibility(View.GONE);
                                    // Returning false lets Glide place the loaded drawable into
                                    // userImage itself.
                                    return false;
                                }
                            }).into(userImage);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        return MeView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here stops snapshots from updating views that no longer exist; each new
        // onCreateView attaches a fresh listener, so the add and remove calls stay paired.
        mDatabaseForUserDetail.removeEventListener(mUserDetailListener);
    }

    /**
     * Hides all six change buttons; used at start and when the toggle returns to Edit Profile.
     */
    private void All_Change_Gone() {
        change_image.setVisibility(View.GONE);
        change_name.setVisibility(View.GONE);
        change_city.setVisibility(View.GONE);
        change_country.setVisibility(View.GONE);
        change_gender.setVisibility(View.GONE);
        change_interested.setVisibility(View.GONE);

    }

    /**
     * Shows all six change buttons while the toggle reads Done.
     */
    private void All_Change_Shown() {
        change_image.setVisibility(View.VISIBLE);
        change_name.setVisibility(View.VISIBLE);
        change_city.setVisibility(View.VISIBLE);
        change_country.setVisibility(View.VISIBLE);
        change_gender.setVisibility(View.VISIBLE);
        change_interested.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a one-field text dialog prefilled with the current value; the heading also decides
     * which child Accept writes, for example Change Name writes the typed text to Name.
     */
    private void changeing(final String heading, String defValue, String Hint) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.editing_profile_dialog, null, false);
        builder1.setView(v);
        TextView head = v.findViewById(R.id.heading_edit_dialog);
        head.setText(heading);

        final EditText editingEditText = v.findViewById(R.id.changing_edit_text);
        editingEditText.setHint(Hint);
        editingEditText.setText(defValue);

        // The positive button gets a null listener here and its real listener after show, because
        // getButton returns null before the dialog is shown and the builder's listener would
        // dismiss the dialog on every click.
        builder1.setPositiveButton(
                "Accept",
                null);

        builder1.setNegativeButton(
                "Decline",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        final AlertDialog ddialog = builder1.create();
        ddialog.show();
        ddialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (heading.equals("Change City")) {
                    // The text is written as typed, empty string included; the value listener then
                    // refreshes the City label.
                    mDatabaseForUserDetail.child("City").setValue(editingEditText.getText().toString());
                    ddialog.dismiss();
                } else if (heading.equals("Change Country")) {
                    mDatabaseForUserDetail.child("Country").setValue(editingEditText.getText().toString());
                    ddialog.dismiss();
                } else if (heading.equals("Change Name")) {
                    mDatabaseForUserDetail.child("Name").setValue(editingEditText.getText().toString());
                    ddialog.dismiss();
                }
            }
        });


    }

    /**
     * Shows a radio choice dialog and writes the label of the checked option to Interested_In.
     */
    private void changeInterested() {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View v = inflater.inflate(R.layout.change_interested_in_dialog, null, false);
        builder1.setView(v);

        final RadioGroup radioInterestedIn = v.findViewById(R.id.radioInterestedIn);

        builder1.setPositiveButton(
                "Change",
                null);
        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        final AlertDialog ddialog = builder1.create();
        ddialog.show();
        // Replaced after show for the same reason as in changeing: the dialog closes only when the
        // write succeeds, not on every click.
        ddialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getCheckedRadioButtonId returns -1 when no option is checked, which finds no
                // view, so nothing is written and the dialog stays open.
                int selectedId = radioInterestedIn.getCheckedRadioButtonId();
                RadioButton InterestedIn = v.findViewById(selectedId);
                if (InterestedIn == null) {
                    return;
                }


                // Builds a new reference to the same users/<uid> node that mDatabaseForUserDetail
                // points at.
                FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid()).child("Interested_In").setValue(InterestedIn.getText().toString())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(getContext(), "Interest Updated Successfully", Toast.LENGTH_SHORT).show();
                                // Dismissal waits for the success callback, so if the write fails
                                // the dialog stays open and no message appears.
                                ddialog.dismiss();
                            }
                        });
            }
        });

    }

    /**
     * Works the same way as changeInterested, but uses the radioGrp group and writes the checked
     * label to Gender.
     */
    private void changeGender() {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View v = inflater.inflate(R.layout.change_gender_in_dialog, null, false);
        builder1.setView(v);

        final RadioGroup radioGender = v.findViewById(R.id.radioGrp);

        builder1.setPositiveButton(
                "Change",
                null);
        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        final AlertDialog ddialog = builder1.create();
        ddialog.show();
        ddialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With nothing checked this returns -1, findViewById finds no view and the guard
                // below leaves the dialog open without writing.
                int selectedId = radioGender.getCheckedRadioButtonId();
                RadioButton Gender = v.findViewById(selectedId);
                if (Gender == null) {
                    return;
                }


                FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid()).child("Gender").setValue(Gender.getText().toString())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(getContext(), "Gender Updated Successfully", Toast.LENGTH_SHORT).show();
                                ddialog.dismiss();
                            }
                        });


            }
        });

    }


}
