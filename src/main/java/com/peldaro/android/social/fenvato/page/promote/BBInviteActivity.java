/*
 * Builds an invitation screen where the user picks a service and a country, enters a friend's name
 * and number, their own contact number and a message, then sends the composed text. initUI finds
 * the views and fills both spinners. Selecting a country writes its calling code into
 * mTVPhoneNumCode, and the send handler later reads that text back as the number prefix. The
 * service spinner position picks how the text is delivered: position 0 opens an SMS view intent to
 * the prefixed number, position 1 opens a share chooser, and any other position sends nothing.
 */
package com.peldaro.android.social.fenvato.page.promote;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BBInviteActivity extends BBCommonActivity
{
    /**
     * The send handler treats position 0 as SMS and position 1 as the share chooser, so the order
     * of R.array.service must match those cases.
     */
    private BBSpinner           mSPService;

    private BBSpinner           mSPCountry;
    /**
     * Holds the calling code of the selected country; the send handler puts this text in front of
     * the friend's number, so it becomes part of the SMS address.
     */
    private TextView            mTVPhoneNumCode;

    private EditText            mETYourFriendName;
    private EditText            mETFriendPhoneNo;
    private EditText            mETContactNum;
    private EditText            mETMessage;

    private Button              mBTSend;

    private ImageButton         mBTBack;
    private ArrayList<Locale>   mCountryLocales = new ArrayList<Locale>();
    /**
     * Must keep the same order as the country spinner's items, because the selection listener
     * looks up the country name by the spinner's position.
     */
    private ArrayList<String>   mCountries      = new ArrayList<String>();
    private ArrayList<String>   mServices;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The views that initUI looks up with findViewById come from this layout.
        setContentView(R.layout.activity_invite);
    }

    @Override
    public boolean supportOffline()
    {
        return true;
    }

    @Override
    protected void initUI()
    {
        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);

        mSPService = (BBSpinner) findViewById(R.id.bbsService);
        mSPCountry = (BBSpinner) findViewById(R.id.bbsCountry);
        // Each country selection replaces the calling code label. Until a selection fires, the
        // label keeps whatever text the layout gives it.
        mSPCountry.setOnSpinnerItemSelectedListener(mCountrySpinnerItemSelectedListener);
        mTVPhoneNumCode = (TextView) findViewById(R.id.tvPhoneNumCode);

        mBTSend = (Button) findViewById(R.id.btSend);
        mBTSend.setOnClickListener(mBTSendClickListener);

        mETYourFriendName = (EditText) findViewById(R.id.etYourFriendName);
        mETFriendPhoneNo = (EditText) findViewById(R.id.etPhoneNumber);
        mETContactNum = (EditText) findViewById(R.id.etContactNum);
        mETMessage = (EditText) findViewById(R.id.etMessage);

        loadServices();
        loadCountries();
    }

    private void loadServices()
    {
        // Copying into a new ArrayList gives the spinner a resizable list rather than the
        // fixed-size list that Arrays.asList returns.
        mServices = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.service)));
        mSPService.setContents(mServices);
    }

    private void loadCountries()
    {
        // Set countries
        mCountries.addAll(BBLocales.getInstance(BBInviteActivity.this).getCountries());
        // addAll appends, so the lists start empty from their field initializers and are filled
        // only by this call.
        mSPCountry.setContents(mCountries);
        mCountryLocales.addAll(BBLocales.getInstance(BBInviteActivity.this).getCountryLocales());
    }

    private View.OnClickListener                 mBTBackClickListener                  = new View.OnClickListener() {
                                                                                           @Override
                                                                                           public void onClick(View view)
                                                                                           {
                                                                                               finish();
                                                                                           }
                                                                                       };

    private BBSpinner.OnSpinnerItemSelectedListener mCountrySpinnerItemSelectedListener = new BBSpinner.OnSpinnerItemSelectedListener() {
                                                                                           @Override
                                                                                           public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                                                                                           {
                                                                                               // Get current country spinner item
                                                                                               String countryName = mCountries.get(mSPCountry.getSelectedItemPosition());
                                                                                               // The name is read through mSPCountry's current
                                                                                               // position rather than the pos argument. BBLocales
                                                                                               // then maps it to its calling code, which replaces
                                                                                               // the label text.
                                                                                               String countryCallingCode = BBLocales.getInstance(BBInviteActivity.this).getCountryCallingCodeByCountryName(countryName);

                                                                                               mTVPhoneNumCode.setText(countryCallingCode);
                                                                                           }
                                                                                       };

    private View.OnClickListener                 mBTSendClickListener                  = new View.OnClickListener() {
                                                                                           @Override
                                                                                           public void onClick(View v)
                                                                                           {
                                                                                               // Builds three newline-ended lines: the greeting
                                                                                               // plus ", " and the friend's name; the typed
                                                                                               // message; and the contact prompt with the contact
                                                                                               // number in parentheses. For example, name Ann,
                                                                                               // message Join us and contact 555 give the greeting
                                                                                               // followed by ", Ann", then "Join us", then the
                                                                                               // contact string followed by " (555)".
                                                                                               String strMessage = "";

                                                                                               strMessage += getResources().getString(R.string.promote_invite_hi);
                                                                                               strMessage += ", " + mETYourFriendName.getText().toString() + "\n";
                                                                                               strMessage += mETMessage.getText().toString() + "\n";
                                                                                               strMessage += getResources().getString(R.string.promote_invite_contact_me) + " (" + mETContactNum.getText().toString() + ")\n";

                                                                                               // Positions other than 0 and 1 match no case, so the
                                                                                               // tap does nothing.
                                                                                               switch(mSPService.getSelectedItemPosition())
                                                                                               {
                                                                                                   case 0: // Message invite
                                                                                                       // An empty friend number skips the SMS entirely.
                                                                                                       // Otherwise the address is the calling code text
                                                                                                       // followed by the typed number: code +44 and number
                                                                                                       // 7700 give sms:+447700. The composed text goes in
                                                                                                       // the sms_body extra.
                                                                                                       if(mETFriendPhoneNo.getText().length() > 0)
                                                                                                           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + mTVPhoneNumCode.getText().toString() + mETFriendPhoneNo.getText().toString())).putExtra("sms_body", strMessage));
                                                                                                   break;
                                                                                                   case 1: // Other invite
                                                                                                       // Sends the same composed text as plain text.
                                                                                                       // createChooser lets the user pick the receiving app
                                                                                                       // under the localized chooser title.
                                                                                                       Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                                                                                       sharingIntent.setType("text/plain");
                                                                                                       sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                                                                                                       sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, strMessage);
                                                                                                       startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.promote_invite_share_with_other_program)));
                                                                                                   break;
                                                                                               }
                                                                                           }
                                                                                       };
}
