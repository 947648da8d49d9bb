/*
 * A custom frame layout that inflates a twelve-key dial pad above a number display. Each pressed
 * key is appended to the display, and the whole displayed text goes to the listener on every
 * change. Keys are found by the tags "0" to "11", and keys 10 and 11 are shown as "*" and "#".
 */
package com.peldaro.android.social.fenvato.page.call;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;

public class BBSpaxtelKeypadView extends FrameLayout {

    public interface BBSpaxtelKeypadViewListener {
        void onKeypadTextChanged(String text);
    }

    private BBSpaxtelKeypadViewListener mListener;

    private TextView mTVPhoneNo;
    private ViewGroup mVGKeypad;
    private ViewGroup.OnClickListener mVGKeyClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each key's tag is its index string, and only 10 and 11 are rewritten into symbols.
            // The caller reverses this when it sends tones.
            String key = (String)v.getTag();
            if (key.equals("10")) {
                key = "*";
            } else if (key.equals("11")) {
                key = "#";
            }
            mTVPhoneNo.append(key);
        }
    };

    private TextWatcher mTVPhoneNoTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The full text is passed, not just the new key, and clearing also reports an empty
            // string, so listeners must pick out the last character themselves.
            if (mListener != null) {
                mListener.onKeypadTextChanged(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public BBSpaxtelKeypadView(Context context) {
        super(context);

        this.initUI();
    }

    public BBSpaxtelKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initUI();
    }

    public BBSpaxtelKeypadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initUI();
    }

    /**
     * Clearing the text goes through the watcher, so the listener is notified with "".
     */
    public void initializePhoneNo() {
        if (mTVPhoneNo != null) {
            mTVPhoneNo.setText("");
        }
    }

    public void setListener(BBSpaxtelKeypadViewListener listener) {
        mListener = listener;
    }

    private void initUI() {
        View view = View.inflate(getContext(), R.layout.view_spaxtel_keypad, null);
        addView(view);

        mTVPhoneNo = (TextView) view.findViewById(R.id.tvPhoneNo);
        mTVPhoneNo.addTextChangedListener(mTVPhoneNoTextChangedListener);

        mVGKeypad = (ViewGroup) view.findViewById(R.id.tlKeypad);
        // Every tag from "0" to "11" must exist in the inflated layout, because vgKey is
        // dereferenced without a null check.
        for(int i=0; i<12; i++) {
            final ViewGroup vgKey = (ViewGroup) BBUtils.getInstance(getContext()).getViewByTag(mVGKeypad, String.valueOf(i));
            vgKey.setOnClickListener(mVGKeyClickListener);
        }
    }
}
