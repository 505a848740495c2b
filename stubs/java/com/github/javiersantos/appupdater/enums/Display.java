/*
 * Stand-in for com.github.javiersantos.appupdater.enums.Display (AppUpdater library, not served here):
 * only the constant the app uses.
 */
package com.github.javiersantos.appupdater.enums;

public enum Display {
    /**
     * Only DIALOG here; the library's enum also has SNACKBAR and NOTIFICATION.
     */
    DIALOG
}
