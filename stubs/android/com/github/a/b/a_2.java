// Stand-in for the styled dialog builder library, which no registry serves in a fitting release.
// A small stand-in written from this app's calls only: the builder a_3 shows a support
// AlertDialog with a coloured header and coloured buttons.
package com.github.a.b;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

public class a_2 {

    /**
     * Run with the dialog when its button is pressed.
     */
    public interface Callback {
        void run(DialogInterface dialog);
    }

    /**
     * Collects title, message, colours and buttons; b() builds and shows the dialog.
     */
    public static class a_3 {
        private final Context context;
        private String title;
        private String message;
        private int headerColor = Color.DKGRAY;
        private int titleColor = Color.WHITE;
        private boolean cancelable = true;
        private CharSequence positiveText;
        private Callback positiveCallback;
        private CharSequence negativeText;
        private Integer negativeColor;
        private Callback negativeCallback;

        public a_3(Context context) {
            this.context = context;
        }

        /** Title, shown in the header. */
        public a_3 a(String title) {
            this.title = title;
            return this;
        }

        /** Message. */
        public a_3 b(String message) {
            this.message = message;
            return this;
        }

        /** Header colour (resolved colour); also the positive button's text colour. */
        public a_3 a(int color) {
            headerColor = color;
            return this;
        }

        /** Title text colour on the header (resolved colour). */
        public a_3 b(int color) {
            titleColor = color;
            return this;
        }

        /** Whether Back or a touch outside closes the dialog. */
        public a_3 a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Positive button text as a string resource. */
        public a_3 c(int textRes) {
            positiveText = context.getString(textRes);
            return this;
        }

        /** Positive button text. */
        public a_3 c(String text) {
            positiveText = text;
            return this;
        }

        /** Run when the positive button is pressed. */
        public a_3 a(Callback callback) {
            positiveCallback = callback;
            return this;
        }

        /** Negative button text. */
        public a_3 d(String text) {
            negativeText = text;
            return this;
        }

        /** Negative button text as a string resource. */
        public a_3 e(int textRes) {
            negativeText = context.getString(textRes);
            return this;
        }

        /** Negative button text colour (resolved colour); the header colour if not set. */
        public a_3 d(int color) {
            negativeColor = color;
            return this;
        }

        /** Run when the negative button is pressed. */
        public a_3 b(Callback callback) {
            negativeCallback = callback;
            return this;
        }

        /** Builds the dialog and shows it. */
        public void b() {
            TextView header = new TextView(context);
            header.setText(title);
            header.setTextColor(titleColor);
            header.setBackgroundColor(headerColor);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            header.setPadding(padding, padding, padding, padding);

            // The title is written on the coloured header itself, whereas the library draws the
            // header as a coloured band, usually with an icon, and prints the title below it.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setCustomTitle(header)
                    .setMessage(message)
                    .setCancelable(cancelable);
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, (dialog, which) -> {
                    if (positiveCallback != null) {
                        positiveCallback.run(dialog);
                    }
                });
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, (dialog, which) -> {
                    if (negativeCallback != null) {
                        negativeCallback.run(dialog);
                    }
                });
            }
            AlertDialog dialog = builder.show();

            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setTextColor(headerColor);
            }
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negative != null) {
                negative.setTextColor(negativeColor != null ? negativeColor : headerColor);
            }
        }
    }
}
