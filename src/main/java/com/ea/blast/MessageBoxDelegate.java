/*
 * Shows a modal alert dialog on behalf of a native caller and reports the pressed button back
 * through NativeOnClick. JavaMessageBox stores the title, text, type and button labels in fields,
 * then posts createMessage to the UI thread, which builds and shows the dialog. onClick and
 * onDismiss later update mClickedIndex from the UI thread. That field is shared state: -1 means
 * nothing has happened yet, -2 means the dialog was shown on the calling thread itself, -3 means
 * it was dismissed without a button, and 0 to 2 name the button pressed.
 */
package com.ea.blast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.WindowManager;

public class MessageBoxDelegate implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * The icon type codes come from native code once, when the class is initialised, so the native
     * methods must be bound before this class is first used.
     */
    private static final int kMessageBoxTypeIconWarning = NativeGetMessageBoxTypeIconWarning();
    private static final int kMessageBoxTypeIconInformation = NativeGetMessageBoxTypeIconInfo();
    private static final int kMessageBoxTypeIconQuestion = NativeGetMessageBoxTypeIconQuestion();
    private static final int kMessageBoxTypeIconError = NativeGetMessageBoxTypeIconError();

    private Runnable mRunnable;
    private String mCurrentThread;

    private String mTitle;
    private String mText;
    private int mType;

    private String mButton1;
    private String mButton2;
    private String mButton3;
    private int mButtonCount;
    
    private int mClickedIndex;

    public native void NativeOnClick(int inButtonIndex, boolean inDismissed);
    public static native int NativeGetMessageBoxTypeIconError();
    public static native int NativeGetMessageBoxTypeIconInfo();
    public static native int NativeGetMessageBoxTypeIconQuestion();
    public static native int NativeGetMessageBoxTypeIconWarning();

    private void createMessage() {
        mClickedIndex = -1;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        builder.setCancelable(false);
        builder.setTitle(mTitle);
        builder.setMessage(mText);
        // The builder only offers setOnDismissListener from API 17, so older releases set the
        // listener on the created dialog after create() instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(this);
        }

        // Only the bits above the low four are compared with the icon codes; e.g. an mType of 0x23
        // masks to 0x20. A value that matches no code leaves the dialog without an icon.
        long type = mType & 0xFFFFFFF0L;
        if(type == kMessageBoxTypeIconWarning) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        else if(type == kMessageBoxTypeIconInformation) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        }
        else if(type == kMessageBoxTypeIconQuestion) {
            builder.setIcon(android.R.drawable.ic_menu_help);
        }
        else if(type == kMessageBoxTypeIconError) {
            builder.setIcon(android.R.drawable.ic_delete);
        }

        // Buttons fill the positive, neutral and negative slots in that order, so a count of 2
        // shows mButton1 and mButton2, and any count above 3 acts like 3.
        if(mButtonCount > 0) {
            builder.setPositiveButton(mButton1, this);
        }
        if(mButtonCount > 1) {
            builder.setNeutralButton(mButton2, this);
        }
        if(mButtonCount > 2) {
            builder.setNegativeButton(mButton3, this);
        }
        
        AlertDialog dialog = builder.create();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.setOnDismissListener(this);
        }

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.show();
        MainActivity.instance.activityHasFocus(this, false);
        // runOnUiThread runs the runnable at once when it is called on the UI thread, so this
        // matches only when JavaMessageBox itself ran there; the -2 is then the value
        // JavaMessageBox returns.
        if(Thread.currentThread().toString().equals(mCurrentThread)) {
            mClickedIndex = -2;
        }
    }

    public int JavaMessageBox(String inText, String inCaption, int inType, int inButtonCount, String inButton1, String inButton2, String inButton3) {
        mCurrentThread = Thread.currentThread().toString();

        mTitle = inCaption;
        mText = inText;
        mType = inType;
        mButton1 = inButton1;
        mButton2 = inButton2;
        mButton3 = inButton3;
        mButtonCount = inButtonCount;
        mClickedIndex = -1;
        mRunnable = new Runnable() {
            public void run() {
                MessageBoxDelegate.this.createMessage();
            }
        };

        MainActivity.instance.runOnUiThread(mRunnable);

        // From another thread the dialog is only queued, so the value returned is whatever
        // mClickedIndex holds at this moment, normally -1; the actual choice arrives later through
        // NativeOnClick.
        return mClickedIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Button constants map to 0, 1 and 2 in the order the labels were given. The index is set
        // before dismiss() so that onDismiss keeps it.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            mClickedIndex = 0;
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            mClickedIndex = 1;
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            mClickedIndex = 2;
            break;
        }
        dialog.dismiss();
        MainActivity.instance.activityHasFocus(null, true);
        NativeOnClick(mClickedIndex, true);
    }

    public boolean isDimissed() {
        return mClickedIndex == -3;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A click has already stored 0 to 2 before dismiss() runs, so only a dismissal with no
        // recorded button turns the index into -3.
        if(mClickedIndex < 0) {
            mClickedIndex = -3;
        }
    }
}
