// Stand-in for the app updater library's display enum, which no registry serves in a fitting
// release. A small stand-in written from this app's calls: a dialog is the only display.
package com.github.a.a.a;

/**
 * Only a dialog here; the library also offers snackbar and notification displays.
 */
public enum b_2 {
    DIALOG
}
