/*
 * Keeps one Intent reachable through a single shared static instance, readable and replaceable by
 * any caller.
 */
package app.crypto2;

import android.content.Intent;

public class IntentHolder {
    public static IntentHolder instance = new IntentHolder();
    public Intent intent;
}
