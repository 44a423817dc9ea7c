/*
 * Drives an Android soft keyboard for native code through a hidden EditText (TextField) kept in
 * its own RelativeLayout. The public methods are called off the UI thread (their logs say game
 * thread). They store the requested layout, enter-key label and shift flag in volatile fields and
 * post Show or Hide runnables to the UI thread, where TextField attaches or detaches its layout in
 * the activity's frame layout and asks InputMethodManager to show or hide the keyboard. A visible
 * request is honoured only while no physical keyboard is shown, and a settings change re-posts
 * Hide then Show so the field picks up the new input type and IME options. TextField turns edits
 * into native calls: each removed character becomes a DEL press, inserted characters are sent one
 * by one, and Enter, IME actions and Back are handled separately.
 */
package com.ea.blast;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class VirtualKeyboardAndroidDelegate extends KeyboardAndroid
{
    private static final boolean DEBUG_LOG_ENABLED = false;
    private static final String DEBUG_LOG_TAG = "EAMCore/VirtualKeyboard";
    private static final boolean DEBUG_SHOW_TEXT_FIELD = false;

    private TextField mTextField;

    public RelativeLayout mRelativeLayout;
    RelativeLayout.LayoutParams mRelativeLayoutParam;

    /**
     * Written by SetLayout on the calling thread and read on the UI thread by
     * TextField.GetInputType.
     */
    private volatile int mKeyboardLayout = InputType.TYPE_CLASS_TEXT;
    private volatile int mEnterkeyLabel = EditorInfo.IME_ACTION_NONE;
    private volatile int mShiftFlag = 0;
    /**
     * The keyboard is shown only while this is true and mPhysicalKeyboardVisible is false;
     * UserSetVisible and OnPhysicalKeyboardVisibilityChanged keep both flags.
     */
    private boolean mVisibleRequested = false;
    private boolean mPhysicalKeyboardVisible = false;

    private MainActivity mMainActivity;
    public ViewGroup mMainViewGroup;
    private final InputMethodManager mInputMethodManager;

    public static native int NativeGetLayoutDefault();
    public static native int NativeGetLayoutEmail();
    public static native int NativeGetLayoutUrl();
    public static native int NativeGetLayoutDigits();
    public static native int NativeGetLayoutPhone();
    public static native int NativeGetEnterKeyLabelDefault();
    public static native int NativeGetEnterKeyLabelGo();
    public static native int NativeGetEnterKeyLabelNext();
    public static native int NativeGetEnterKeyLabelSearch();
    public static native int NativeGetEnterKeyLabelSend();
    public static native int NativeGetEnterKeyLabelDone();
    
    /**
     * These initializers call native methods during class initialization, so the native library
     * must be loaded before this class is first used, or initialization fails.
     */
    private static final int kLayoutDefault = NativeGetLayoutDefault();
    private static final int kLayoutEmail = NativeGetLayoutEmail();
    private static final int kLayoutUrl = NativeGetLayoutUrl();
    private static final int kLayoutDigits = NativeGetLayoutDigits();
    private static final int kLayoutPhone = NativeGetLayoutPhone();
    private static final int kEnterKeyLabelDefault = NativeGetEnterKeyLabelDefault();
    private static final int kEnterKeyLabelGo = NativeGetEnterKeyLabelGo();
    private static final int kEnterKeyLabelNext = NativeGetEnterKeyLabelNext();
    private static final int kEnterKeyLabelSearch = NativeGetEnterKeyLabelSearch();
    private static final int kEnterKeyLabelSend = NativeGetEnterKeyLabelSend();
    private static final int kEnterKeyLabelDone = NativeGetEnterKeyLabelDone();   

    public static final int IME_FLAG_NO_FULLSCREEN = EditorInfo.IME_FLAG_NO_FULLSCREEN;


    VirtualKeyboardAndroidDelegate()
    {
        mMainActivity = MainActivity.instance;
        mMainViewGroup = mMainActivity.mFrameLayout;

        mInputMethodManager = (InputMethodManager) mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The physical keyboard counts as visible when it isn't hidden.
        mPhysicalKeyboardVisible = mMainActivity.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

        // Width 0 and height 100 pixels, so the field can hold focus and take input while having
        // no visible width.
        mRelativeLayoutParam = new RelativeLayout.LayoutParams(0, 100);
        // View creation is posted to the UI thread, so mTextField and mRelativeLayout stay null
        // until this runnable runs; the posted runnables below and IsVisible check for a null
        // field.
        Runnable r = new Runnable()
        {
            public void run()
            {
                mTextField = new TextField();

                mRelativeLayout = new RelativeLayout(mMainActivity);
                mRelativeLayout.setGravity(Gravity.TOP|Gravity.RIGHT);
                mRelativeLayout.addView(mTextField, mRelativeLayoutParam);
            }
        };
        mMainActivity.runOnUiThread(r);
    }

    @Override
    int GetModuleId() { return ModuleCatalog.kModuleTypeIdVirtualKeyboard; }

    /**
     * Fields are cleared on the UI thread after the posted hide has run; posted runnables that run
     * afterwards see null and do nothing.
     */
    public void Shutdown()
    {
        UserSetVisible(false);
        Runnable r = new Runnable()
        {
            public void run()
            {
                mMainViewGroup = null;
                mRelativeLayout = null;
                mTextField = null;
            }
        };
        mMainActivity.runOnUiThread(r);
    }

    /**
     * Maps a native enter-key id to an EditorInfo IME action; an unrecognised id falls back to
     * IME_ACTION_NONE, the same result as the default id.
     */
    public static final int StdToRawEnterKeyLabel(int stdEnterKeyLabel)
    {
        int rawEnterKeyLabel = EditorInfo.IME_ACTION_NONE;
        if (stdEnterKeyLabel == kEnterKeyLabelDefault)
        {
            rawEnterKeyLabel = EditorInfo.IME_ACTION_NONE;
        }
        else if (stdEnterKeyLabel == kEnterKeyLabelGo)
        {
            rawEnterKeyLabel = EditorInfo.IME_ACTION_GO;
        }
        else if (stdEnterKeyLabel == kEnterKeyLabelNext)
        {
            rawEnterKeyLabel = EditorInfo.IME_ACTION_NEXT;
        }
        else if (stdEnterKeyLabel == kEnterKeyLabelSearch)
        {
            rawEnterKeyLabel = EditorInfo.IME_ACTION_SEARCH;
        }
        else if (stdEnterKeyLabel == kEnterKeyLabelSend)
        {
            rawEnterKeyLabel = EditorInfo.IME_ACTION_SEND;
        }
        else if (stdEnterKeyLabel == kEnterKeyLabelDone)
        {
            rawEnterKeyLabel = EditorInfo.IME_ACTION_DONE;
        }
        return rawEnterKeyLabel;
    }

    /**
     * Maps a native layout id to an InputType; an id that matches none of the five gives plain
     * TYPE_CLASS_TEXT. Digits and phone get their own input classes, so GetInputType adds no text
     * flags to them.
     */
    public static final int StdToRawLayout(int stdLayout)
    {
        int rawLayout = InputType.TYPE_CLASS_TEXT;
        if (stdLayout == kLayoutDefault)
        {
            rawLayout = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL;
        }
        else if (stdLayout == kLayoutEmail)
        {
            rawLayout = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        else if (stdLayout == kLayoutUrl)
        {
            rawLayout = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        }
        else if (stdLayout == kLayoutDigits)
        {
            rawLayout = InputType.TYPE_CLASS_NUMBER;
        }
        else if (stdLayout == kLayoutPhone)
        {
            rawLayout = InputType.TYPE_CLASS_PHONE;
        }
        return rawLayout;
    }

    /**
     * Focus is taken in TextField.Show and dropped in TextField.Hide on the UI thread, so right
     * after UserSetVisible(true) this can still be false until the posted Show has run.
     */
    public boolean IsVisible()
    {
        return mVisibleRequested && (mTextField != null) && mTextField.hasFocus();
    }

    /**
     * A physical keyboard appearing hides the soft keyboard but leaves mVisibleRequested alone, so
     * when it goes away a request that is still set brings the soft keyboard back.
     */
    public void OnPhysicalKeyboardVisibilityChanged(boolean visible)
    {
        mPhysicalKeyboardVisible = visible;
        if (mPhysicalKeyboardVisible)
        {
            Hide();
        }
        else if (mVisibleRequested)
        {
            Show();
        }

    }

    /**
     * The request is stored even while a physical keyboard is visible, so
     * OnPhysicalKeyboardVisibilityChanged can show the soft keyboard later.
     */
    public void UserSetVisible(boolean visible)
    {
        mVisibleRequested = visible;
        if (mVisibleRequested)
        {
            if(!mPhysicalKeyboardVisible)
                Show();
        }
        else
            Hide();
    }

    /**
     * Shift means all-capitals input here, and GetInputType applies it only to text-class layouts.
     */
    public void SetShiftEnabled(boolean enableShift)
    {
        mShiftFlag = (enableShift ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : 0);
        UpdateDisplay();
    }

    public void SetEnterKeyLabel(int stdEnterkeyLabel)
    {
        mEnterkeyLabel = StdToRawEnterKeyLabel(stdEnterkeyLabel);
        UpdateDisplay();
    }

    public void SetLayout(int stdVkLayout)
    {
        mKeyboardLayout = StdToRawLayout(stdVkLayout);
        UpdateDisplay();
    }

    /**
     * The text is shown after the prefix and survives the next Show, because TextField.SetText
     * sets textSetExternal; it must not be null, since its length is taken.
     */
    public void SetText(final String text)
    {
        Log("SetText() from game thread");
        Runnable r = new Runnable()
        {
            public void run()
            {
                if (mTextField != null)
                {
                    mTextField.SetText(text);
                }
            }
        };
        mMainActivity.runOnUiThread(r);
    }

    /**
     * New settings only reach the field on Show, so a visible keyboard is hidden and shown again;
     * the two runnables are posted in order, so the Hide runs first. When hidden, the new values
     * wait for the next Show.
     */
    public void UpdateDisplay()
    {
        if(IsVisible())
        {
            Log("UpdateDisplay()");
            Hide();
            Show();
        }
    }

    private void Hide()
    {
        Log("Hide() from game thread");
        Runnable r = new Runnable()
        {
            public void run()
            {
                if (mTextField != null)
                {
                    mTextField.Hide();
                }
            }
        };
        mMainActivity.runOnUiThread(r);
    }

    private void Show()
    {
        Log("Show() from game thread");
        Runnable r = new Runnable()
        {
            public void run()
            {
                if (mTextField != null)
                {
                    mTextField.Show();
                }
            }
        };
        mMainActivity.runOnUiThread(r);
    }

    private static void Log(String msg)
    {
        if (DEBUG_LOG_ENABLED)
        {
            android.util.Log.d(DEBUG_LOG_TAG, msg);
        }
    }

    protected class TextField extends EditText
    {
        /**
         * Every text this code writes starts with this two-character prefix, with the cursor after
         * it; while it is there, a backspace with no user text left still changes the field, so
         * onTextChanged still sees the deletion.
         */
        private final CharSequence mDefaultText = "_ ";
        private final int mDefaultTextLength = mDefaultText.length();
        /**
         * True while this code writes the field itself, so onTextChanged does not forward those
         * writes to native code.
         */
        private boolean settingText;
        /**
         * Set when SetText supplies content, so Show keeps that text instead of resetting to the
         * prefix; Hide clears it again.
         */
        private boolean textSetExternal;

        TextField()
        {
            super(mMainActivity);
        }

        /**
         * For text-class layouts only, ORs the shift flag, the visible-password variation and
         * no-suggestions onto the stored layout; e.g. shift on with the default layout yields
         * TYPE_CLASS_TEXT with caps-characters, visible-password and no-suggestions set. Number
         * and phone classes pass through unchanged.
         */
        private int GetInputType()
        {
            int flags = mKeyboardLayout;
            switch(mKeyboardLayout & InputType.TYPE_MASK_CLASS)
            {
                case InputType.TYPE_CLASS_TEXT:
                {
                    flags |= mShiftFlag|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                    flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    break;
                }
            }
            return flags;
        }

        private void Hide()
        {
            Log("Hide() from UiThread");
            // Any exception silently stops the remaining steps, so native code hears of the hide
            // only when every step before it succeeded.
            try
            {
                textSetExternal = false;
                clearFocus();

                mMainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                mInputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);

                // removeView on a layout that is not attached does nothing, so Hide may run
                // without a prior Show.
                mMainViewGroup.removeView(mRelativeLayout);

                NativeOnKeyboardVisibilityChanged(false);
            }
            catch (Exception e)
            {

            }
        }

        private void Show()
        {
            Log("Show() from UiThread");
            // The prefix replaces the contents unless SetText supplied text since the last Hide.
            if(!textSetExternal)
                SetTextToDefault();
            // Changes made while the input type is set are marked as programmatic, so
            // onTextChanged ignores any that occur.
            settingText = true;
            setInputType(GetInputType());
            settingText = false;
            // The enter-key action is ORed into the IME options along with no-extract-UI and
            // no-fullscreen, so editing happens in place rather than in a full-screen editor.
            setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | IME_FLAG_NO_FULLSCREEN | mEnterkeyLabel);

            try
            {
                // addView throws when the layout already has a parent, as on a second Show with no
                // Hide between them; the exception is swallowed so focus and the keyboard request
                // still go ahead.
                mMainViewGroup.addView(mRelativeLayout);
            }
            catch (Exception e)
            {
            }

            requestFocus();
            // Native code is told the keyboard is visible without checking the result of
            // showSoftInput.
            mMainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mInputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
            NativeOnKeyboardVisibilityChanged(true);
        }

        private void SetTextToDefault()
        {
            if(mDefaultText != null)
            {
                Log("SetTextToDefault()");
                settingText = true;
                setText(mDefaultText);
                // The cursor goes after the prefix so typed characters land behind it.
                setSelection(mDefaultTextLength);
                settingText = false;
            }
        }

        private void SetText(final CharSequence text)
        {
            Log("SetText() from UiThread :: " + text);
            textSetExternal = true;
            if(mDefaultText != null)
            {
                settingText = true;
                // E.g. text "ab" makes the field "_ ab" with the cursor at 4, the prefix length
                // plus the text length.
                setText(mDefaultText.toString() + text);
                setSelection(mDefaultTextLength + text.length());
                settingText = false;
            }
        }

        /**
         * This is called when the text of the EditText field has changed.  We're going
         * to send all the new text we found through JNI to the native side.
         */
        @Override
        protected void onTextChanged(final CharSequence text, int continuousOverlapStart, int lengthOfOldText, int lengthOfNewText)
        {
            super.onTextChanged(text, continuousOverlapStart, lengthOfOldText, lengthOfNewText);

            Log("onTextChanged Start: " + continuousOverlapStart + " Before:" + lengthOfOldText + " After: " + lengthOfNewText + "  FullText: \"" + text + "\"");

            // Skipped while this code writes the field, and for a change at index 0 whose inserted
            // length equals the prefix length, which is how a reset to the prefix shows up.
            if(!settingText && !(continuousOverlapStart == 0 && lengthOfNewText == mDefaultTextLength) )
            {
                // Removed characters are reported first, one DEL press and release each; e.g.
                // typing 'c' over 'b' in "_ ab" gives start 3, before 1, count 1, so one DEL is
                // sent and then 'c'.
                if(lengthOfOldText > 0)
                {
                    for(int i = 0; i < lengthOfOldText; i++)
                    {
                        NativeOnKeyDown(KeyEvent.KEYCODE_DEL, false);
                        NativeOnKeyUp(KeyEvent.KEYCODE_DEL, false);
                    }
                }
                // Only the inserted range from start to start plus count is sent, one character at
                // a time; typing 'c' at the end of "_ ab" gives start 4, count 1 and sends just
                // 'c'.
                if(lengthOfNewText > 0)
                {
                    for(int i = continuousOverlapStart; i < continuousOverlapStart + lengthOfNewText; ++i)
                    {
                        NativeOnCharacter(text.charAt(i));
                    }
                }
                // When a backspace reaches the prefix, e.g. "_ " becoming "_" (start 1, before 1),
                // the DEL has already been sent above, and the prefix is then restored as a
                // programmatic write, so the restore is not forwarded.
                if(text.length() < mDefaultTextLength)
                {
                    SetTextToDefault();
                    setSelection(mDefaultTextLength);
                }
            }
            else
                Log("Ignoring change due to reset or manual set");
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            super.onKeyDown(keyCode, event);
            Log("onKeyDown: " + keyCode);

            // The key still reaches EditText first; IsVirtualKeyboardEvent's result tells Android
            // whether the event counts as handled.
            return IsVirtualKeyboardEvent(event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            super.onKeyUp(keyCode, event);
            Log("onKeyUp: " + keyCode);

            // Enter reaches native code as a down and up pair, sent only at key release, with the
            // Alt state of the release event.
            if(keyCode == KeyEvent.KEYCODE_ENTER)
            {
                NativeOnKeyDown(keyCode, event.isAltPressed());
                NativeOnKeyUp(keyCode, event.isAltPressed());
            }

            return IsVirtualKeyboardEvent(event);
        }



        /**
         * Every IME action button is reported to native code as an Enter press and release,
         * whatever actionCode is.
         */
        @Override
        public void onEditorAction(int actionCode)
        {
            Log("onEditorAction actionCode: " + actionCode);
            NativeOnKeyDown(KeyEvent.KEYCODE_ENTER, false);
            NativeOnKeyUp(KeyEvent.KEYCODE_ENTER, false);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event)
        {
            Log("onKeyPreIme: " + keyCode);

            // Back is consumed before the IME sees it and calls TextField.Hide directly, so
            // mVisibleRequested stays true and a later physical-keyboard hide can show the soft
            // keyboard again.
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                Hide();
                return true;
            }
            else
                return super.onKeyPreIme(keyCode, event);
        }
    }
}
