/*
 * Classifies Android key codes from a remote or keyboard: digit keys, D-pad directions, Enter,
 * Back, Menu and media Stop. Each test compares only the key code, so it gives the same answer for
 * key-down and key-up events.
 */
package tv.iptv.stream.utils;

import android.view.KeyEvent;

/**
 * Key tests shared by the screens' onKeyDown handlers.
 */
public class KeyCodeUtils {

    /**
     * Top-row digits and numeric-keypad digits both count, so KEYCODE_NUMPAD_5 passes as well as
     * KEYCODE_5. Each group is a contiguous range in KeyEvent, so two bounds checks cover all
     * twenty keys.
     */
    public static boolean isNumericKey(int keyCode) {
        return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9);
    }

    public static boolean isSameKeyCode(int keyCode, int expected) {
        return keyCode == expected;
    }

    public static boolean isDpadLeft(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    public static boolean isDpadRight(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    public static boolean isDpadUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP;
    }

    public static boolean isDpadDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    public static boolean isStopKey(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_STOP;
    }

    /**
     * Enter, the D-pad centre and keypad Enter are treated alike, so a remote with only a centre
     * button acts like a keyboard's Enter.
     */
    public static boolean isEnterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    public static boolean isBackKey(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    public static boolean isMenuKey(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_MENU;
    }
}
