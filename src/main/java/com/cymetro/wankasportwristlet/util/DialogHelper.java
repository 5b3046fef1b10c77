/*
 * Builds an AlertDialog from an optional title, an optional message and up to three button labels,
 * with one listener shared by every button. buildDialogByRes turns resource ids into strings,
 * mapping 0 or -1 to null, and hands them to buildDialog, which leaves any null part off.
 */
package com.cymetro.wankasportwristlet.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    /**
     * 创建对话框
     *
     * @param button4Ids 按钮文字数组 第一个为positive按钮，第二个为negative按钮，第三个为neutral按钮
     */
    public static AlertDialog buildDialog(Activity activity, String title,
                                          String msg, DialogInterface.OnClickListener listener,
                                          String... button4Ids) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (msg != null) {
            builder.setMessage(msg);

        }
        // 有意贯穿，依次设置所有传入的按钮
        switch (button4Ids.length) {
            case 3:
                if (button4Ids[2] != null) {
                    builder.setNeutralButton(button4Ids[2], listener);
                }
            case 2:
                if (button4Ids[1] != null) {
                    builder.setNegativeButton(button4Ids[1], listener);
                }
            case 1:
                if (button4Ids[0] != null) {
                    builder.setPositiveButton(button4Ids[0], listener);
                }
                break;
        }
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * 创建对话框，0或-1表示该参数不可用
     */
    public static AlertDialog buildDialogByRes(Activity activity, int title, int msq,
                                               DialogInterface.OnClickListener listener, int... btn_msg_ids) {
        // Button positions are kept, so a 0 id at index 1 leaves a null slot and no negative
        // button, while the other buttons still appear.
        String[] btns = new String[btn_msg_ids.length];
        for (int i = 0; i < btn_msg_ids.length; i++) {
            btns[i] = getStringOrNull(activity, btn_msg_ids[i]);
        }
        AlertDialog dialog = buildDialog(activity, getStringOrNull(activity, title), getStringOrNull(activity, msq),
                listener, btns);
        return dialog;
    }

    private static String getStringOrNull(Context context, int resId) {
        return resId != 0 && resId != -1 ? context.getString(resId) : null;
    }
}
