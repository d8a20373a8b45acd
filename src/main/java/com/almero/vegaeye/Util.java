/*
 * Reports true only when the platform build type equals "eng".
 */
package com.almero.vegaeye;

import android.os.Build;

public class Util {
    public static boolean isEngMode() {
        return "eng".equals(Build.TYPE);
    }
}
