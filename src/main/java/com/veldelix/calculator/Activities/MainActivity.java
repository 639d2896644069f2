/*
 * onCreate sets up in a fixed order: the layout, then the static navigation and ad fields, then
 * the single-page pager. Each new MainActivity overwrites those static fields. A crop result is
 * handled in three asynchronous steps chained by success listeners: upload to Firebase Storage,
 * fetch the download address, then write it to the database, each starting only once the one
 * before has succeeded.
 */
package com.veldelix.calculator.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.veldelix.calculator.Fragments.MeFragment;
import com.veldelix.calculator.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;

/**
 * Signed-in home screen: the profile page (MeFragment) in a pager above the bottom navigation.
 */
public class MainActivity extends AppCompatActivity {

    // MeFragment uses both as soon as it is created, so they are set before the pager's adapter.
    public static BottomNavigationView navigation;
    public static RewardedVideoAd mRewardedVideoAd;

    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAuth = FirebaseAuth.getInstance();

        navigation = findViewById(R.id.navigation);

        // Loading starts at creation so the ad has time to arrive; ProfileTest replaces this field
        // with its own instance between create and start.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.loadAd(getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());

        ViewPager viewPager = findViewById(R.id.view_pager_main);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount is 1, so position is always 0. FragmentPagerAdapter calls getItem only
                // when its fragment manager holds no fragment for that page, so after recreation
                // the restored MeFragment is reused instead.
                return new MeFragment();
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MeFragment starts the cropper from this activity, so the new profile picture arrives
        // here; its download address becomes users/uid/Image, which MeFragment shows.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            final String uid = mAuth.getCurrentUser().getUid();
            // The path uses only the uid, so each user has one stored picture and every new upload
            // replaces it.
            final StorageReference ref = FirebaseStorage.getInstance().getReference().child("ProfileImages/" + uid);

            ref.putFile(CropImage.getActivityResult(data).getUri()).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            // String.valueOf stores the Uri's text form, such as an https download
                            // address, since the database takes plain strings rather than a Uri.
                            FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("Image").setValue(String.valueOf(uri));
                        }
                    });
                }
            });
        }
    }
}
