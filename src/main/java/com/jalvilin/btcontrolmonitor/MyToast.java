/*
 * Shows one short toast at a time across the app, cancelling the previous one so new messages
 * replace it rather than queue.
 */
package com.jalvilin.btcontrolmonitor;

import android.widget.Toast;

//弹窗工具
public class MyToast {
    private static Toast toast;

    public static void show(String msg) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_SHORT);

        toast.show();
    }
}
