/*
 * Declares a static scheduleJob method that takes a Context.
 */
package com.pelvitia.appdeals;

import android.content.Context;

class Util {
    public static void scheduleJob(Context context) {
    }
}
