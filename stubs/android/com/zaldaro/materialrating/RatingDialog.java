// Stand-in for com.zaldaro.materialrating (not served here): a rate-this-app dialog that mails low ratings and opens the store listing for high ones.
package com.zaldaro.materialrating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import androidx.fragment.app.FragmentManager;

public class RatingDialog {
    /**
     * Shows a plain AlertDialog with five stars and a "later" button; it does not block. Picking
     * 1-3 stars opens a mail to email, 4-5 the store listing, and either stores
     * user_infor/show_rate_dialog_again = false; "later" changes nothing. fm is unused: a plain
     * dialog, unlike a fragment, can be shown from onActivityResult without state-loss trouble.
     */
    public static void showRateAppDialogNormal(FragmentManager fm, Activity activity, String email) {
        RatingBar stars = new RatingBar(activity);
        stars.setNumStars(5);
        stars.setStepSize(1);
        // Wrapped so the bar keeps its own width; RatingBar draws numStars only at wrap_content.
        LinearLayout box = new LinearLayout(activity);
        box.setGravity(Gravity.CENTER);
        box.addView(stars);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Đánh giá ứng dụng")
                .setView(box)
                .setNegativeButton("Để sau", null)
                .show();
        stars.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            dialog.dismiss();
            activity.getSharedPreferences("user_infor", Context.MODE_PRIVATE).edit()
                    .putBoolean("show_rate_dialog_again", false).apply();
            if (rating <= 3) {
                activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                return;
            }
            String id = activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            }
        });
    }
}
