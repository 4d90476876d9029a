// Stand-in for material-intro's intro activity, which no registry serves in a fitting release.
// A small stand-in written from this app's calls only: it shows the slides added with a(c) one
// at a time (image, title, description on the slide's background colour) with a back button and
// a next button that becomes the finish button on the last slide.
package com.heinrichreimersoftware.materialintro.a;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heinrichreimersoftware.materialintro.c.c;

import java.util.ArrayList;
import java.util.List;

public class a_2 extends AppCompatActivity {
    /** Next button mode: finishes the intro at once. */
    public static final int BUTTON_SKIP = 0;
    /** Next button mode: moves to the next slide; on the last slide it finishes. */
    public static final int BUTTON_NEXT = 1;

    private static final int PERMISSIONS_REQUEST = 1;

    private final List<c> slides = new ArrayList<>();
    private int current;
    private int nextButtonMode = BUTTON_NEXT;
    private boolean backButtonShown;

    private LinearLayout slideLayout;
    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private LinearLayout buttonBar;
    private Button backButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = dp(24);

        imageView = new ImageView(this);
        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, padding, 0, padding / 2);
        descriptionView = new TextView(this);
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setGravity(Gravity.CENTER);

        slideLayout = new LinearLayout(this);
        slideLayout.setOrientation(LinearLayout.VERTICAL);
        slideLayout.setGravity(Gravity.CENTER);
        slideLayout.setPadding(padding, padding, padding, padding);
        slideLayout.addView(imageView, new LinearLayout.LayoutParams(dp(160), dp(160)));
        slideLayout.addView(titleView);
        slideLayout.addView(descriptionView);

        backButton = new Button(this);
        backButton.setText("Zurück");
        backButton.setOnClickListener(v -> showSlide(current - 1));
        nextButton = new Button(this);
        // Slides change only through these two buttons, whereas material-intro's intro activity
        // also moves between slides by swiping its pager, which this stub lacks.
        nextButton.setOnClickListener(v -> {
            if (nextButtonMode == BUTTON_NEXT && current < slides.size() - 1) {
                showSlide(current + 1);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        });
        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.addView(backButton);
        buttonBar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        buttonBar.addView(nextButton);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(slideLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttonBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Sets what the next button does: BUTTON_NEXT or BUTTON_SKIP. */
    public void c(int mode) {
        nextButtonMode = mode;
        render();
    }

    /** Shows or hides the back button, which goes to the previous slide. */
    public void a(boolean shown) {
        backButtonShown = shown;
        render();
    }

    /** Adds a slide; the first one added is shown. */
    public void a(c slide) {
        slides.add(slide);
        if (slides.size() == 1) {
            showSlide(0);
        } else {
            render();
        }
    }

    private void showSlide(int index) {
        if (index < 0 || index >= slides.size()) {
            return;
        }
        current = index;
        render();
        // Missing permissions are requested as soon as the slide shows, and the user may go on at
        // once; material-intro's simple slides instead show a grant button and keep the user on
        // the slide until the permissions are granted.
        requestMissingPermissions(slides.get(index).permissions);
    }

    private void render() {
        if (slides.isEmpty()) {
            return;
        }
        c slide = slides.get(current);
        imageView.setImageResource(slide.imageRes);
        titleView.setText(slide.title);
        descriptionView.setText(slide.description);
        descriptionView.setVisibility(slide.description == null ? View.GONE : View.VISIBLE);
        slideLayout.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColorRes));
        int dark = ContextCompat.getColor(this, slide.backgroundDarkColorRes);
        buttonBar.setBackgroundColor(dark);
        getWindow().setStatusBarColor(dark);
        backButton.setVisibility(backButtonShown && current > 0 ? View.VISIBLE : View.INVISIBLE);
        boolean last = nextButtonMode != BUTTON_NEXT || current == slides.size() - 1;
        // These fixed German labels stand in for the arrow and check icons that material-intro's
        // next button shows.
        nextButton.setText(last ? "Fertig" : "Weiter");
    }

    private void requestMissingPermissions(String[] permissions) {
        if (permissions == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
