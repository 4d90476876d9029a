// Stand-in for TapTargetView's TapTarget; the registry serves only AndroidX releases, whose toolbar
// targets can't take the support Toolbar this app passes. A small stand-in written from this
// app's calls only: a target view with its title, description and look, shown by com.b.a.d.
package com.b.a;

import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

public class c {
    final View view;
    final String title;
    final String description;

    // Colours are colour resource ids; 0 means not set.
    int outerCircleColorRes;
    float outerCircleAlpha = 0.96f;
    int targetCircleColorRes;
    int textColorRes;
    int titleTextColorRes;
    int descriptionTextColorRes;
    int descriptionTextSizeSp = 18;
    int dimColorRes;
    int targetRadiusDp = 44;
    boolean transparentTarget;
    boolean drawShadow;
    boolean cancelable = true;
    boolean tintTarget = true;

    private c(View view, String title, String description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    /** Target on a view. */
    public static c a(View view, String title, String description) {
        return new c(view, title, description);
    }

    /** Target on a toolbar's menu item. */
    public static c a(Toolbar toolbar, int menuItemId, String title, String description) {
        // The view is looked up once, here, so a menu item or overflow button not laid out yet
        // leaves null and d skips the target; the library looks the view up only when the target
        // is about to be shown.
        return new c(toolbar.findViewById(menuItemId), title, description);
    }

    /** Target on a toolbar's overflow (three dots) button. */
    public static c a(Toolbar toolbar, String title, String description) {
        return new c(findOverflowButton(toolbar), title, description);
    }

    private static View findOverflowButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ViewGroup menuView = (ViewGroup) toolbar.getChildAt(i);
                for (int j = 0; j < menuView.getChildCount(); j++) {
                    View child = menuView.getChildAt(j);
                    if (child.getLayoutParams() instanceof ActionMenuView.LayoutParams
                            && ((ActionMenuView.LayoutParams) child.getLayoutParams()).isOverflowButton) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /** Outer circle colour. */
    public c a(int colorRes) {
        outerCircleColorRes = colorRes;
        return this;
    }

    /** Outer circle alpha, 0 to 1. */
    public c a(float alpha) {
        // No range check here: any alpha is stored, whereas the library throws an exception for an
        // alpha outside 0 to 1.
        outerCircleAlpha = alpha;
        return this;
    }

    /** Target circle colour. */
    public c b(int colorRes) {
        targetCircleColorRes = colorRes;
        return this;
    }

    /** Colour of title and description unless they have their own. */
    public c c(int colorRes) {
        textColorRes = colorRes;
        return this;
    }

    /** Title colour. */
    public c d(int colorRes) {
        titleTextColorRes = colorRes;
        return this;
    }

    /** Description colour. */
    public c e(int colorRes) {
        descriptionTextColorRes = colorRes;
        return this;
    }

    /** Description text size in sp. */
    public c f(int sp) {
        descriptionTextSizeSp = sp;
        return this;
    }

    /** Colour that dims the rest of the screen. */
    public c g(int colorRes) {
        dimColorRes = colorRes;
        return this;
    }

    /** Target circle radius in dp. */
    public c h(int dp) {
        targetRadiusDp = dp;
        return this;
    }

    /** Whether the target circle is left unfilled, showing what lies beneath. */
    public c a(boolean transparent) {
        transparentTarget = transparent;
        return this;
    }

    /** Whether the outer circle casts a shadow. */
    public c b(boolean shadow) {
        drawShadow = shadow;
        return this;
    }

    /** Whether a tap outside the outer circle ends the whole sequence. */
    public c c(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** Whether the target view is drawn in the outer circle colour. */
    public c d(boolean tint) {
        tintTarget = tint;
        return this;
    }
}
