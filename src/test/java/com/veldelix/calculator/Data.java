package com.veldelix.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What the tests share: a fresh signed-in user, reading the database, waiting for Glide. */
final class Data {

    private Data() {
    }

    /** Signs in a user seen by no other test, as LoginActivity does, and returns the uid. */
    static String signIn() {
        // nanoTime gives each call an address no other test uses; every user shares the same
        // password.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("user" + System.nanoTime() + "@example.com", "secret");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Returns whatever the listener saw after one idle, or null when the path is absent.
     */
    static Object value(String path) {
        final Object[] seen = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                seen[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return seen[0];
    }

    /** Runs the main thread until done holds, as pictures load on Glide's own threads. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before the wait fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** A small PNG file of our own making. */
    static File picture(File dir) throws IOException {
        File file = new File(dir, "picture" + System.nanoTime() + ".png");
        // An 8 by 8 RGB image whose pixels are all zero, since a new BufferedImage starts cleared.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
