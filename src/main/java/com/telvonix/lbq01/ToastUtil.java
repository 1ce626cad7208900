/*
 * Wraps one call that builds a short toast with the given text and shows it at once.
 */
package com.telvonix.lbq01;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows plain text toasts for the scan screens.
 */
public class ToastUtil {

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
