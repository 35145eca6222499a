/*
 * Shows a full-screen advertisement image with no title bar and closes itself after fifteen
 * seconds. onCreate makes the activity the image's touch listener and posts the delayed finish.
 * onTouch shifts each press into the coordinates of the drawn image by removing the centred bars,
 * then either closes the activity for a press in a top-left exit square or opens a store page with
 * ACTION_VIEW.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class AdvertiseActivity extends Activity implements View.OnTouchListener
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // No title bar
        setContentView(R.layout.advertise);
        ImageView advImage = findViewById(R.id.advertiseImageView);
        advImage.setOnTouchListener(this);
        // Close automatically after a timeout
        Handler handler = new Handler();
        // The delayed finish runs on the main thread after 15000 ms whether or not the user has
        // touched the image.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                finish();
            }
        }, 15000);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only a press is handled, and it is consumed by returning true; every other action
        // returns false.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Exit button area in the top-left corner, scaled from a 480x800 layout
            Rect exitButton = new Rect();
            // The starting exit square is 66/480 of the view width by 66/800 of its height from
            // the top-left corner, so a 480x800 view gives 66x66 pixels.
            exitButton.left = (int) (v.getWidth() / 480.0f * 0.0f);
            exitButton.right = (int) (v.getWidth() / 480.0f * 66.0f);
            exitButton.top = (int) (v.getHeight() / 800.0f * 0.0f);
            exitButton.bottom = (int) (v.getHeight() / 800.0f * 66.0f);

            ImageView image = (ImageView) v;
            if (image != null)
            {
                int dx = 0;
                int dy = 0;

                Drawable d = image.getDrawable();
                int bmHeight = d.getIntrinsicHeight();
                int bmWidth = d.getIntrinsicWidth();

                // Comparing the two aspect ratios shows which axis the image fills; the other axis
                // gets centred bars.
                double bRatio = (double) bmWidth / bmHeight;
                double iVRatio = (double) image.getWidth() / image.getHeight();

                // Offset of the letterboxed drawable inside the view; the exit square scales with
                // the drawn size
                if (bRatio > iVRatio)
                {
                    // Example: a 480x800 view and a 480x400 drawable give ratios 1.2 and 0.6, so
                    // the drawn height is 400, dy is 200 and bottom is 33, while right stays 66.
                    double aDrawH = (iVRatio / bRatio) * image.getHeight();
                    dy = (int) ((image.getHeight() - aDrawH) / 2.0);
                    exitButton.bottom = (int) (aDrawH / 800.0f * 66.0f);
                }
                else
                {
                    double aDrawW = (bRatio / iVRatio) * image.getWidth();
                    dx = (int) ((image.getWidth() - aDrawW) / 2.0);
                    exitButton.right = (int) (aDrawW / 480.0f * 66.0f);
                }

                // Subtracting the offsets moves the touch into drawn-image coordinates, so a press
                // in the top bar gives a negative y and falls outside the square.
                if (exitButton.contains((int) event.getX() - dx, (int) event.getY() - dy))
                {
                    finish();
                }
                else    // If outside the exit button, the click is to advertisement
                {
                    // Any other press in the view opens the store details page.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=com.example.bowling"));
                    startActivity(marketIntent);
                }
            }
            return true;
        }
        return false;
    }

}
