/*
 * Hands a drawing surface, touch input and the contents of a platform text field to native code
 * addressed by m_nNativePtr, which stays 0 until setNativeCallback is called, including for the
 * constructor's own SetScreenSurface call. Each view takes a new id from a static counter, and
 * only the newest view passes surface changes on, so an older view still alive cannot replace or
 * clear the current surface. StartEditing places and configures an EditText found by resource id
 * over a given rectangle. While it is open, every edit streams the text to native code, and
 * FinishEditing sends the final text and hides the field. A touch down during editing closes the
 * editor instead of reaching native code.
 */
package com.norvolin.layoutengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnozo.logger.Logger;

public abstract class LayoutEngineView extends SurfaceView
{
    // MOUSE ENUMS
    static final int MEVT_DOWN  = 0;
    static final int MEVT_UP    = 1;
    static final int MEVT_MOVE  = 2;

    // EC OPTIONS
    static final int ECO_SECURE 	  =	0x00000001;		//	secure (password) edition mode
	static final int ECO_READONLY	  = 0x00000002;		//	read-only edition
	static final int ECO_NUMBER		  = 0x00000004;		//	accepts only numbers
	static final int ECO_DECIMAL	  =	0x00000008;		//	accepts decimal numbers
	static final int ECO_SIGNED		  =	0x00000010;		//	accepts numbers with sign
	static final int ECO_EMAIL 		  =	0x00000020;		//	email address
	static final int ECO_PERSON_NAME  =	0x00000040;	    //  human name
	static final int ECO_MULTILINE    =	0x00000080;     //  multiline text input
	/**
	 * These bits are combined in the nAttr argument of StartEditing and mapped there to layout,
	 * typeface and input type.
	 */
	static final int ECO_BOLD 		  = 0x00000100;

    /**
     * Shared by all instances and bumped in each constructor, so its value is the id of the most
     * recently constructed view.
     */
    private static int m_nGlobalViewID = 0;
    private long m_nNativePtr = 0;
    private int  m_nViewID;
    private EditText m_editView = null;
    /**
     * The same EditText is looked up on every session, so listeners are added only once to keep
     * keystrokes from being reported several times.
     */
    private boolean m_bEditListeners = false;
    /**
     * Zero means no edit field was supplied, and StartEditing then always refuses.
     */
    private int m_nEditResID = 0;

    private static native void SetScreenSurface(long nNativeWindowPtr, View that, Surface surface, int format, int w, int h);
    private static native void SetDisplayResolution(long nNativeWindowPtr, int x, int y);
    private static native void Mouse(long nNativeWindowPtr, int mevt, int x, int y);
    private static native void SetText(long nNativeWindowPtr, String strText, boolean bFinished);

    protected void setDisplayResolution(int nWidth, int nHeight)
    {
        SetDisplayResolution(m_nNativePtr, nWidth, nHeight);
    }
    protected void mouse(int mevt, int nX, int nY)
    {
        Mouse(m_nNativePtr, mevt, nX, nY);
    }
    protected void setText(String strText, boolean bFinished)
    {
        SetText(m_nNativePtr, strText, bFinished);
    }

    public LayoutEngineView(final Context context, AttributeSet attrs, int nBytesPixel, int nEditResID)
    {
        super(context, attrs);
        m_nEditResID = nEditResID;
        // Pre-increment: the first view gets id 1, matching the counter's new value.
        m_nViewID = ++m_nGlobalViewID;
        setBackgroundColor(Color.TRANSPARENT);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        SetScreenSurface(m_nNativePtr, this, null, 0, 0, 0);
        getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override public void surfaceCreated(SurfaceHolder holder)
            {
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                // only the most recently created view talks to the native side
                if(m_nViewID == m_nGlobalViewID)
                {
                    // Native code receives the whole display size as well as the surface's own
                    // width and height.
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    setDisplayResolution(dm.widthPixels, dm.heightPixels);
                    SetScreenSurface(m_nNativePtr, LayoutEngineView.this, holder.getSurface(), format, width, height);
                }
                else
                    Logger.str("surfaceChanged: m_nViewID mismatch");
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder)
            {
                if(m_nViewID == m_nGlobalViewID)
                    SetScreenSurface(m_nNativePtr, LayoutEngineView.this, null, 0, 0, 0);
                else
                    Logger.str("surfaceDestroyed: m_nViewID mismatch");
            }

        });
    }

    // sets the native pointer used by this view
    public void setNativeCallback(long nWndID)
    {
        m_nNativePtr = nWndID;
    }

   // NATIVE EDIT CONTROL SUPPORT
    boolean StartEditing(int nLeft, int nTop, int nRight, int nBottom, String strText, int nColor, int nFontHeight, int nAttr, int nMaxLength)
    {
        // Refuses without change when no field id was given, when a session is already open
        // (m_editView stays non-null until FinishEditing), or when the id is not found under the
        // root view.
        if(m_nEditResID == 0)
            return false;
        if(m_editView != null)
            return false;
        m_editView = (EditText)getRootView().findViewById(m_nEditResID);
        if(m_editView == null)
            return false;

        if(!m_bEditListeners)
        {
            m_editView.addTextChangedListener(new EditTextChangeListener());
            m_editView.setOnEditorActionListener(new EditTextActionListener());
            m_bEditListeners = true;
        }
        // For left 10, top 20, right 110, bottom 50 the field is 100×30 at left margin 10 and top
        // margin 19, one pixel above nTop.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(nRight-nLeft, nBottom-nTop);
        lp.leftMargin = nLeft;
        lp.topMargin = nTop-1;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        m_editView.setLayoutParams(lp);
        m_editView.requestLayout();
        m_editView.setSingleLine((nAttr & ECO_MULTILINE) == 0);
        m_editView.setTextColor(nColor);
        m_editView.setTypeface(Typeface.defaultFromStyle((nAttr & ECO_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL));
        // The height is taken in pixels; zero or less keeps the field's current size.
        if(nFontHeight > 0)
            m_editView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nFontHeight);
        // Set before the text, so that this session's limit applies to it. A length of zero or
        // less leaves whatever filters the EditText already has.
        if(nMaxLength > 0)
            m_editView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nMaxLength)});
        // The listeners are already attached here, so this initial text also reaches native code
        // through afterTextChanged with bFinished false.
        m_editView.setText(strText);
        m_editView.setVisibility(VISIBLE);
        // Puts the cursor at the end of the initial text, as far as the filters kept it.
        m_editView.setSelection(m_editView.getText().length());

        // Any of the number, decimal or signed bits selects the number class, otherwise text; for
        // example ECO_DECIMAL|ECO_SIGNED (0x18) gives TYPE_CLASS_NUMBER with both the decimal and
        // signed flags.
        int nInputTypeFlags = 0;
        if((nAttr & (ECO_NUMBER | ECO_DECIMAL | ECO_SIGNED)) != 0)
            nInputTypeFlags |= InputType.TYPE_CLASS_NUMBER;
        else
            nInputTypeFlags |= InputType.TYPE_CLASS_TEXT;
        // The password variation of the chosen class.
        if((nAttr & ECO_SECURE) != 0)
            nInputTypeFlags |= (nInputTypeFlags == InputType.TYPE_CLASS_NUMBER) ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
        if((nAttr & ECO_DECIMAL) != 0)
            nInputTypeFlags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        if((nAttr & ECO_SIGNED) != 0)
            nInputTypeFlags |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        // The email and name flags are ORed in whichever class was chosen above.
        if((nAttr & ECO_EMAIL) != 0)
            nInputTypeFlags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        if((nAttr & ECO_PERSON_NAME) != 0)
            nInputTypeFlags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        if((nAttr & ECO_MULTILINE) != 0)
            nInputTypeFlags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        m_editView.setInputType(nInputTypeFlags);

        // Asks the input method to show the keyboard for the field; with no manager the field is
        // shown without it.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.showSoftInput(m_editView, 0);

        return true;
    }

    /**
     * bOk is not read: the final text is sent with bFinished true however the session ends, and
     * clearing m_editView lets the next StartEditing open a new session.
     */
    void FinishEditing(boolean bOk)
    {
        if(m_editView != null)
        {
            // A null Editable is sent as an empty string.
            setText(m_editView.getText() != null ? m_editView.getText().toString() : "", true);
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(m_editView.getWindowToken(), 0);
            m_editView.setVisibility(GONE);
            m_editView = null;
        }
    }

    boolean onBack()
    {
        boolean bHandled = false;
        // Back counts as handled only when it closed an open editor, which keeps the activity from
        // finishing.
        if(m_editView != null)
        {
            FinishEditing(false);
            bHandled = true;
        }
        return bHandled;
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        boolean bHandled = false;
        // getAction is not masked, so secondary-pointer down and up values carry index bits, miss
        // these cases and go to the default branch.
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN: // touch down code
            // == EDIT CONTROL HACK (close soft keyboard on every mouse down) !!!
            if(m_editView != null)
            {
                // This down is neither forwarded nor reported as handled, so under Android's touch
                // rules the rest of this gesture is not delivered to the view.
                FinishEditing(false);
            }
            else
            {
                mouse(MEVT_DOWN, (int)event.getX(), (int)event.getY());
                bHandled = true;
            }
            break;

        case MotionEvent.ACTION_UP: // touch up code
            // Up and move are forwarded even while editing, with coordinates truncated to whole
            // pixels.
            mouse(MEVT_UP, (int)event.getX(), (int)event.getY());
            bHandled = true;
            break;

        case MotionEvent.ACTION_MOVE: // touch move code
            mouse(MEVT_MOVE, (int)event.getX(), (int)event.getY());
            bHandled = true;
            break;
        default:
            bHandled = super.onTouchEvent(event);
            break;
        }

        return bHandled;
    }

    class EditTextChangeListener implements TextWatcher
    {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        /**
         * Every change is sent with bFinished false; only FinishEditing sends true.
         */
        @Override public void afterTextChanged(Editable editable) {setText(editable.toString(), false);}
    }
    class EditTextActionListener implements TextView.OnEditorActionListener
    {
        @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
        {
            // Only the Done action closes the editor, and returning false leaves the default
            // handling of the action in place.
            if(actionId == EditorInfo.IME_ACTION_DONE)
                FinishEditing(false);
            return false;
        }
    }
}
