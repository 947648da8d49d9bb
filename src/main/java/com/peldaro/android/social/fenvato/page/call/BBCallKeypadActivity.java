/*
 * Runs a dial pad that builds a phone number in an EditText starting with "+". Each key press
 * plays a dial tone, and the number's country flag appears beside the field. Keys are found in the
 * keypad scroll view by their tags "0" to "11": digit buttons insert text at the caret, and two
 * image buttons act as add to favorites and backspace. Pressing call resolves the number against
 * device contacts, then the user's favorites, then an unnamed fallback, and hands the result to
 * BBChooseCallOptionBuilder. When EXTRA_PHONE_NO is supplied, the activity fills it in and starts
 * that lookup as soon as its UI is built.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBContactHelper;
import com.peldaro.android.social.fenvato.common.BBDialToneManager;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.phoneno.BBDialerFormattingTextWatcher;
import com.peldaro.android.social.fenvato.common.phoneno.BBPhoneNormalizer;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.call.BBContactItem;
import com.peldaro.android.social.fenvato.model.call.BBPhoneNumberItem;
import com.peldaro.android.social.fenvato.model.call.BBRecentItem;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import junit.framework.Assert;

public class BBCallKeypadActivity extends BBCommonActivity {

    /**
     * Key read in onCreate. BBCallFavoritesActivity sets it to make this screen dial a favorite
     * right away.
     */
    public static final String EXTRA_PHONE_NO = "extra_phone_no";
    private ImageButton mBTBack;
    private EditText mETPhoneNo;
    private ScrollView mSVKeypad;
    private Button mBTCall;
    /**
     * Number from EXTRA_PHONE_NO, or null when the screen was opened without one.
     */
    private String mPhoneNo;
    private View.OnClickListener mBTBackOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener mETPhoneNoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The event is passed to the EditText itself so the caret still moves to the touch
            // point. The soft keyboard is then hidden, so digits come only from the on-screen
            // keypad.
            v.onTouchEvent(event);
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            // Returning true consumes the touch, because it was already delivered to the view
            // above.
            return true;
        }
    };

    private BBDialerFormattingTextWatcher mETPhoneNoTextWatcher = new BBDialerFormattingTextWatcher(
            this) {
        @Override
        public synchronized void afterTextChanged(Editable s) {
            // Formatting in the superclass runs first, so the country is derived from the text as
            // it stands after that pass.
            super.afterTextChanged(s);
            String phoneNo = s.toString();
            String countryIsoCode = BBPhoneNormalizer.getInstance(BBCallKeypadActivity.this)
                    .getCountryIsoCode(phoneNo);
            BBLocales.getInstance(BBCallKeypadActivity.this).getCountryName(countryIsoCode);

            Drawable flag = null;
            if (Utils.isNullOrEmpty(countryIsoCode) == false) {
                // The ISO code is lowercased and spaces become underscores to form the key passed
                // to getFlagDrawable.
                countryIsoCode = countryIsoCode.toLowerCase(Locale.ROOT).replace(" ", "_");
                flag = BBUtils.getInstance(BBCallKeypadActivity.this).getFlagDrawable(countryIsoCode);
            }
            // flag stays null when no country code is found, which removes any flag shown for an
            // earlier number.
            mETPhoneNo.setCompoundDrawablesWithIntrinsicBounds(flag, null, null, null);
        }
    };

    private View.OnClickListener mBTNumberClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A selection value of -1 is clamped to 0, so a field with no caret inserts at the
            // start.
            int startSelection = Math.max(mETPhoneNo.getSelectionStart(), 0);
            int endSelection = Math.max(mETPhoneNo.getSelectionEnd(), 0);
            String char2replace = v.getTag().toString();
            // Replaces the selected range with the key's tag, or inserts at the caret when nothing
            // is selected. With "+12" and characters 1 to 2 selected, pressing key 5 gives "+52".
            mETPhoneNo.getText().replace(Math.min(startSelection, endSelection),
                    Math.max(startSelection, endSelection), char2replace);

            playDialTone();
        }
    };

    private View.OnClickListener mBTPlusClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Starts an add to favorites flow prefilled with whatever is typed, along with its
            // calling code as worked out by BBPhoneNormalizer.
            Intent i = new Intent(BBCallKeypadActivity.this, BBAddToFavoritesActivity.class);

            String phoneNo = mETPhoneNo.getText().toString();
            String countryCallingCode = BBPhoneNormalizer.getInstance(BBCallKeypadActivity.this)
                    .getCountryCallingCode(phoneNo);

            BBCallFavoriteItem item = new BBCallFavoriteItem();
            item.phoneNumber = phoneNo;
            item.countryCallingCode = countryCallingCode;

            i.putExtra("extra_favorite_item", item);

            startActivity(i);
        }
    };

    private View.OnClickListener mBTClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int startSelection = Math.max(mETPhoneNo.getSelectionStart(), 0);
            int endSelection = Math.max(mETPhoneNo.getSelectionEnd(), 0);

            if (Math.min(startSelection, endSelection) > 1) {
                // With no selection, this removes the one character before the caret. For example,
                // "+44" with the caret at 3 becomes "+4".
                if (startSelection == endSelection) {
                    mETPhoneNo.getText().replace(endSelection - 1, endSelection, "");
                } else {
                    mETPhoneNo.getText().replace(Math.min(startSelection, endSelection),
                            Math.max(startSelection, endSelection), "");
                }
            }
        }
    };

    private View.OnLongClickListener mBTClearLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press resets the field to "+" with the caret at the end.
            initPhoneNo("+");
            return true;
        }
    };

    private View.OnClickListener mBTCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only one character is present, usually the leading "+". In that case the main number
            // of the last recent call is filled in rather than dialled, and nothing changes when
            // there is no recent call.
            if (mETPhoneNo.getText().length() == 1) {
                BBRecentItem recentItem = BBCallSetting.getInstance(BBCallKeypadActivity.this)
                        .getLastRecentItem();
                if (recentItem != null) {
                    initPhoneNo(recentItem.contactItem.getMainPhoneNo());
                }
            } else {
                // call() itself does nothing unless more than one character is present.
                call();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView, so mPhoneNo is already set by the time initUI checks it.
        mPhoneNo = getIntent().getStringExtra(EXTRA_PHONE_NO);
        setContentView(R.layout.activity_call_keypad);
        // Started here and stopped in onDestroy. Every key press between the two plays a tone
        // through playNextTone.
        BBDialToneManager.getInstance(this).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BBDialToneManager.getInstance(this).stop();
    }

    @Override
    public boolean supportOffline() {
        return true;
    }

    @Override
    protected void initUI() {

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        // The title is cleared, so this screen shows no heading text.
        tvTitle.setText("");

        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackOnClickListener);

        mETPhoneNo = (EditText) findViewById(R.id.etPhoneNo);
        mETPhoneNo.setOnTouchListener(mETPhoneNoTouchListener);
        mETPhoneNo.addTextChangedListener(mETPhoneNoTextWatcher);
        // Seeds the field with "+" and puts the caret after it, so the first digit typed follows
        // the plus sign.
        initPhoneNo("+");

        mBTCall = (Button) findViewById(R.id.btCall);
        mBTCall.setOnClickListener(mBTCallOnClickListener);

        mSVKeypad = (ScrollView) findViewById(R.id.svKeypad);
        // Tags "0" to "11" cover the ten digit keys plus two image keys. Only the first view found
        // for each tag is wired.
        for (int i = 0; i < 12; i++) {
            ArrayList<View> views = BBUtils.getInstance(this).getViewsByTag(mSVKeypad,
                    String.valueOf(i));
            if (views != null && views.size() > 0) {
                if (views.get(0) instanceof Button || views.get(0) instanceof ImageButton) {
                    if (views.get(0) instanceof Button) {
                        Button keyButton = (Button) views.get(0);
                        keyButton.setText(String.valueOf(i));
                        // System click sounds are turned off because the dial tone from
                        // mBTNumberClickListener plays instead.
                        keyButton.setSoundEffectsEnabled(false);
                        keyButton.setOnClickListener(mBTNumberClickListener);
                    } else {
                        ImageButton keyButton = (ImageButton) views.get(0);
                        // Image keys are matched by tag: 10 opens add to favorites and 11 is
                        // backspace with a long press that clears the field. Image keys with other
                        // tags get no listener.
                        if (i == 10) {
                            keyButton.setOnClickListener(mBTPlusClickListener);
                        } else if (i == 11) {
                            keyButton.setOnClickListener(mBTClearClickListener);
                            keyButton.setLongClickable(true);
                            keyButton.setOnLongClickListener(mBTClearLongClickListener);
                        }
                    }
                }
            }
        }

        // Set when a favorite was chosen elsewhere. The number replaces the "+" seed and the
        // lookup starts without a press of the call button.
        if (mPhoneNo != null) {
            initPhoneNo(mPhoneNo);
            call();
        }

    }

    private void playDialTone() {
        BBDialToneManager.getInstance(this).playNextTone();
    }

    private void call() {
        final String destinationPhoneNo = mETPhoneNo.getText().toString();

        if (destinationPhoneNo.length() > 1) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.waiting));
            // The dialog stays up while the device contact list loads and is dismissed in
            // onLoadFinished, just before the call options open.
            progress.show();

            BBContactHelper.getInstance(BBCallKeypadActivity.this).loadContactList(
                    new BBContactHelper.BBContactHelperListener() {
                        @Override
                        public void onLoadFinished(ArrayList<BBContactItem> contactList) {

                            // The field is read again here, not destinationPhoneNo, so the text
                            // present when loading finishes is what gets matched. Both sides of
                            // each comparison pass through normalize so that differently formatted
                            // copies of a number compare equal.
                            String dialedNumber = BBPhoneNormalizer.getInstance(
                                    BBCallKeypadActivity.this).normalize(
                                    mETPhoneNo.getText().toString());

                            // look the number up in the device contacts first
                            BBContactItem returnContactItem = null;
                            for (BBContactItem cItem : contactList) {
                                for (int i = 0; i < cItem.phoneNumbers.size(); i++) {
                                    BBPhoneNumberItem pItem = cItem.phoneNumbers.get(i);

                                    String phoneNo = BBPhoneNormalizer.getInstance(
                                            BBCallKeypadActivity.this).normalize(pItem.phoneNo);

                                    if (dialedNumber.equals(phoneNo) == false)
                                        continue;

                                    // The copy points to the same phoneNumbers list as the
                                    // contact, with mainPhoneNoIndex set to the matched entry. The
                                    // contact's other numbers therefore stay available.
                                    returnContactItem = new BBContactItem();
                                    returnContactItem.contactId = cItem.contactId;
                                    returnContactItem.displayName = cItem.displayName;
                                    returnContactItem.mainPhoneNoIndex = i;
                                    returnContactItem.phoneNumbers = cItem.phoneNumbers;

                                    // Stops at the first matching number, and the outer break
                                    // stops at the first matching contact.
                                    break;
                                }

                                if (returnContactItem != null)
                                    break;
                            }

                            // then in the user's favorites
                            if (returnContactItem == null) {
                                BBUserItem userItem = BBUserItem.getCurrUserItem();
                                // Throws AssertionFailedError when no user is signed in, since the
                                // favorites come from the current user's call info.
                                Assert.assertTrue(userItem != null);
                                for (BBCallFavoriteItem fItem : userItem.getCallInfo()
                                        .getFavoriteNumbers()) {
                                    String phoneNo = BBPhoneNormalizer.getInstance(
                                            BBCallKeypadActivity.this).normalize(fItem.phoneNumber);
                                    if (dialedNumber.equals(phoneNo) == false)
                                        continue;

                                    returnContactItem = new BBContactItem();
                                    // A favorite is not a device contact, so it gets contactId
                                    // "-1" and a single number that serves as the main number.
                                    returnContactItem.contactId = "-1";
                                    returnContactItem.displayName = fItem.name;

                                    BBPhoneNumberItem pItem = new BBPhoneNumberItem();
                                    pItem.phoneNo = fItem.phoneNumber;
                                    returnContactItem.phoneNumbers.add(pItem);
                                    returnContactItem.mainPhoneNoIndex = 0;
                                    break;
                                }
                            }

                            // No contact or favorite matched, so a placeholder named "Unknown" is
                            // built around the number exactly as typed rather than its normalized
                            // form.
                            if (returnContactItem == null) {
                                returnContactItem = new BBContactItem();
                                returnContactItem.contactId = "-1";
                                returnContactItem.displayName = "Unknown";

                                BBPhoneNumberItem pItem = new BBPhoneNumberItem();
                                pItem.phoneNo = mETPhoneNo.getText().toString();
                                pItem.phoneType = 2;
                                returnContactItem.phoneNumbers.add(pItem);
                                returnContactItem.mainPhoneNoIndex = 0;
                            }

                            progress.dismiss();

                            new BBChooseCallOptionBuilder(BBCallKeypadActivity.this,
                                    returnContactItem,
                                    new BBChooseCallOptionBuilder.BBChooseCallOptionListener() {
                                        @Override
                                        public void onCompleted() {
                                            // When the options flow completes, the field is reset
                                            // to "+" ready for the next number.
                                            initPhoneNo("+");
                                        }
                                    });
                        }
                    });
        }

    }

    private void initPhoneNo(String phoneNo) {
        mETPhoneNo.setText(phoneNo);
        // Places the caret at the end, so the next key press appends and backspace removes the
        // last character.
        mETPhoneNo.setSelection(mETPhoneNo.length());
    }
}
