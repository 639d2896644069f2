/*
 * Covers sign-in, the profile page inside MainActivity, its edit dialogs, the picture change,
 * logout and the rewarded ad, all under Robolectric against Firebase. signedIn stops MainActivity
 * after create, so a test can replace its static fields before the rest of the lifecycle runs.
 * openProfile runs that rest and idles the main looper so the profile's database listeners have
 * filled the page. Results are checked by reading users/uid back, by the latest dialog or toast,
 * and by started intents.
 */
package com.veldelix.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.veldelix.calculator.Activities.LoginActivity;
import com.veldelix.calculator.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The six buttons that edit mode shows and that leaving edit mode hides again.
     */
    private static final int[] CHANGE_BUTTONS = {R.id.change_image_btn_edit_detail, R.id.change_name_btn_edit_detail,
            R.id.change_city_me_btn, R.id.change_country_me_btn, R.id.change_gender_me_btn, R.id.change_interested_in_me_btn};

    private String uid;

    /** Signs in and puts the profile that the sign-up outside this code would have written. */
    private ActivityController<MainActivity> signedIn() {
        uid = Data.signIn();
        FirebaseDatabase.getInstance().getReference("users").child(uid).setValue(Map.of("Name", "Ann", "Image", "http://localhost:1/ann.png",
                "City", "Oslo", "Country", "Norway", "Gender", "Female", "Interested_In", "Male"));
        // Only create runs here; the caller decides when start and resume follow.
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    private MainActivity openProfile() {
        // postCreate(null) passes no saved state, as on a first launch.
        MainActivity main = signedIn().start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signIn() {
        // Signing out first makes LoginActivity show its form instead of forwarding at once.
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_login)).setText("ann@example.com");
        // With only the email filled in, the click shows a toast and neither signs in nor starts
        // an activity.
        login.findViewById(R.id.sign_in_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter email and password", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.password_login)).setText("secret");
        login.findViewById(R.id.sign_in_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful sign-in starts MainActivity and finishes the login screen.
        assertTrue(login.isFinishing());

        // With a user now signed in, a new LoginActivity forwards straight to MainActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileShownAndFollowed() throws InterruptedException {
        MainActivity main = openProfile();
        assertEquals("Ann", text(main, R.id.user_name_in_me));
        assertEquals("Oslo", text(main, R.id.user_city_me));
        assertEquals("Norway", text(main, R.id.user_country_me));
        assertEquals("Female", text(main, R.id.user_gender_me));
        assertEquals("Male", text(main, R.id.user_interested_in_me));
        // The page selects the me item in the static navigation.
        assertEquals(R.id.me_menu_main, MainActivity.navigation.getSelectedItemId());
        // After the spinner hides, the image holds the ic_person_black_24dp drawable, not a
        // picture from the stored address.
        Data.until(() -> main.findViewById(R.id.avi_user_image_me).getVisibility() == View.GONE);
        ImageView image = main.findViewById(R.id.user_image_in_me);
        assertEquals(R.drawable.ic_person_black_24dp, shadowOf(image.getDrawable()).getCreatedFromResId());

        // A later database change reaches the page without reopening it, because the listener
        // stays registered.
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("City").setValue("Bergen");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bergen", text(main, R.id.user_city_me));
    }

    @Test
    public void editModeShowsAndHidesChangeButtons() {
        MainActivity main = openProfile();
        TextView edit = main.findViewById(R.id.Edit_Profile_Button);
        // The first click enters edit mode, labelled Done with all six buttons visible; the second
        // leaves it, restoring Edit Profile and hiding them.
        for (String label : new String[] {"Done", "Edit Profile"}) {
            edit.performClick();
            assertEquals(label, edit.getText().toString());
            for (int id : CHANGE_BUTTONS) {
                assertEquals(label.equals("Done") ? View.VISIBLE : View.GONE, main.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void changeTextFields() {
        MainActivity main = openProfile();
        main.findViewById(R.id.change_city_me_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.changing_edit_text);
        assertEquals("Change City", ((TextView) dialog.findViewById(R.id.heading_edit_dialog)).getText().toString());
        // The dialog opens with the current value under the heading Change City.
        assertEquals("Oslo", field.getText().toString());
        field.setText("Bergen");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button saves the new city and closes the dialog.
        assertEquals("Bergen", Data.value("users/" + uid + "/City"));
        assertFalse(dialog.isShowing());

        main.findViewById(R.id.change_name_btn_edit_detail).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.changing_edit_text)).setText("Bo");
        // The negative button closes the dialog and leaves the stored name as Ann.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann", Data.value("users/" + uid + "/Name"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changeGenderAndInterest() {
        MainActivity main = openProfile();
        main.findViewById(R.id.change_gender_me_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.gender_male).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The choice is saved on confirm and reported by a toast; Interested_In works the same way
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Male", Data.value("users/" + uid + "/Gender"));
        assertEquals("Gender Updated Successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        main.findViewById(R.id.change_interested_in_me_btn).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.interested_female).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Female", Data.value("users/" + uid + "/Interested_In"));
        assertEquals("Interest Updated Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePicture() throws Exception {
        MainActivity main = openProfile();
        main.findViewById(R.id.change_image_btn_edit_detail).performClick();
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // The change-picture button starts CropImageActivity for a result.
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());

        // Handing the result to MainActivity runs its upload chain, which ends with the download
        // address in users/uid/Image.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Data.picture(main.getCacheDir()))));
        shadowOf(Looper.getMainLooper()).idle();
        String image = (String) Data.value("users/" + uid + "/Image");
        assertTrue(image, image.startsWith("https://firebasestorage.googleapis.com/v0/b/"));
    }

    @Test
    public void logOut() {
        MainActivity main = openProfile();
        main.findViewById(R.id.Logout_Button_Id).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logging out signs out of FirebaseAuth and finishes the main screen.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // The next intent carries FLAG_ACTIVITY_CLEAR_TOP. Since no user is signed in, the
        // LoginActivity it builds stays open and shows its form.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.email_login));
    }

    @Test
    public void loadedRewardedAdShows() {
        ActivityController<MainActivity> main = signedIn();
        final boolean[] shown = {false};
        // The fake ad is set after create and before start, which is why signedIn stops at create;
        // it reports itself loaded and records show.
        MainActivity.mRewardedVideoAd = new RewardedVideoAd() {
            @Override
            public void loadAd(String adUnitId, AdRequest request) {
            }

            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void show() {
                shown[0] = true;
            }
        };
        main.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // Bringing the activity to the front shows an ad that is already loaded.
        assertTrue(shown[0]);
    }
}
