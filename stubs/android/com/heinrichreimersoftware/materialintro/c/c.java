// Stand-in for material-intro's slide, which no registry serves in a fitting release.
// A small stand-in written from this app's calls only: a slide holds what the intro activity
// (materialintro.a.a_2) shows, built with the nested builder a_2.
package com.heinrichreimersoftware.materialintro.c;

public class c {
    public final String title;
    public final String description;
    public final int imageRes;
    public final int backgroundColorRes;
    public final int backgroundDarkColorRes;
    public final String[] permissions;

    private c(a_2 builder) {
        title = builder.title;
        description = builder.description;
        imageRes = builder.imageRes;
        backgroundColorRes = builder.backgroundColorRes;
        backgroundDarkColorRes = builder.backgroundDarkColorRes;
        permissions = builder.permissions;
    }

    public static class a_2 {
        private String title;
        private String description;
        private int imageRes;
        private int backgroundColorRes;
        private int backgroundDarkColorRes;
        private String[] permissions;

        /** Title. */
        public a_2 a(String title) {
            this.title = title;
            return this;
        }

        /** Description. */
        public a_2 b(String description) {
            this.description = description;
            return this;
        }

        /** Image, a drawable resource. */
        public a_2 c(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        /** Background, a colour resource. */
        public a_2 a(int backgroundColorRes) {
            this.backgroundColorRes = backgroundColorRes;
            return this;
        }

        /** Dark background (status bar and button bar), a colour resource. */
        public a_2 b(int backgroundDarkColorRes) {
            this.backgroundDarkColorRes = backgroundDarkColorRes;
            return this;
        }

        /** Permissions requested when the slide is shown. */
        public a_2 a(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        /** Builds the slide. */
        public c a() {
            // Builds with no checks at all, whereas material-intro's simple slide builder throws
            // when no background has been set.
            return new c(this);
        }
    }
}
