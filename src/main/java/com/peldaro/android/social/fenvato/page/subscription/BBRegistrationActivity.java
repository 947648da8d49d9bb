/*
 * Collects a new member's profile, optional photo and contact details, checks them, and registers
 * the member with two back-ends one after the other. initUI binds the views, loads the gender and
 * country lists, and links the country and calling-code spinners so that picking a country also
 * picks its calling code. Tapping the photo opens a camera/gallery context menu; the picked file
 * goes to a crop screen, and its result becomes mProfileBitmap. Register runs checkValidation,
 * then signup chains MLM signup, MLM login and Azure signup, restores the previously current user
 * and closes on a confirmation dialog.
 */
package com.peldaro.android.social.fenvato.page.subscription;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBCropImageActivity;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.signup.BBTermsConditionActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureSignupAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMLoginAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMSignupAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMCommonAPICompleteListener;
import com.peldaro.android.ui.common.CircleImageView;
import com.peldaro.android.util.OnPickPictureCompleteListener;
import com.peldaro.android.util.PickPicture;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BBRegistrationActivity extends BBCommonActivity
{
  private ImageButton mBTBack;
  private CircleImageView mProfileImageView;
  private TextView mTVUploadProfile;
  private EditText mETFirstName;
  private EditText mETLastName;
  private EditText mETEmail;
  private EditText mETUserID;
  private BBSpinner mSPGender;
  private EditText mETPassword;
  private BBSpinner mSPCountry;
  private BBSpinner mSPCountryCallingCode;
  private EditText mETContactNumber;
  private CheckBox mCBAgreeTerms;
  private Button mBTRegister;
  private View mVParentContextMenu;
  
  /**
   * Runs parallel to mCountries: the locale at index i belongs to the country name at index i,
   * which is how signup turns the country spinner position into an ISO code.
   */
  private ArrayList<Locale> mCountryLocales = new ArrayList<Locale>();
  /**
   * Country names used as the contents of both the country and the calling-code spinner, so one
   * position means the same country in either spinner.
   */
  private ArrayList<String> mCountries = new ArrayList<String>();
  /**
   * Gender labels from the gender string array; spinner positions index straight into this list in
   * checkValidation and signup.
   */
  private ArrayList<String> mGenders;
  
  /**
   * Request code for the crop screen, whose result carries the cropped file path under the
   * "filepath" extra.
   */
  private static final int REQUEST_CODE_PICK_PROFILE_IMAGE = 1000;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_registration);
  }

  @Override
  public boolean supportOffline()
  {
    return true;
  }
  
  //-------------------------------------------------------------------------
  // Life-Cycle
  //-------------------------------------------------------------------------
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
  {
    menu.setHeaderTitle(R.string.profile_pickpicture_title);
    getMenuInflater().inflate(R.menu.menu_pickpicture, menu);
  }

  @Override 
  public boolean onContextItemSelected(MenuItem item) 
  {
    // Camera and gallery both report back through mPickCompletedListener, which sends the picked
    // path to the crop screen; any other item id does nothing but is still returned as handled.
    int resId = item.getItemId();

    if (resId == R.id.item_camera)
      PickPicture.getInstance(this).pickPictureFromCamera(mPickCompletedListener);
    else if (resId == R.id.item_gallery)
      PickPicture.getInstance(this).pickPictureFromGallery(mPickCompletedListener);

    return true;
  }
  
  @Override
  protected void initUI()
  {
    mBTBack = (ImageButton)findViewById(R.id.ibBack);
    mBTBack.setOnClickListener(mBTBackClickListener);
    
    mProfileImageView = (CircleImageView)findViewById(R.id.ivProfile);
    mProfileImageView.setOnClickListener(mProfileImageClickListener);
    
    mTVUploadProfile = (TextView)findViewById(R.id.tvUploadProfile);
    mETFirstName = (EditText)findViewById(R.id.etFirstName);
    mETLastName = (EditText)findViewById(R.id.etLastName);
    mETEmail = (EditText)findViewById(R.id.etEmail);
    mETUserID = (EditText)findViewById(R.id.etUserID);
    
    mSPGender = (BBSpinner)findViewById(R.id.bbsGender);
    mETPassword = (EditText)findViewById(R.id.etPassword);
    mSPCountry = (BBSpinner)findViewById(R.id.bbsCountry);
    mSPCountry.setOnSpinnerItemSelectedListener(mCountrySpinnerItemSelectedListener);
    mSPCountryCallingCode = (BBSpinner)findViewById(R.id.bbsPrefixPhoneNum);
    mETContactNumber = (EditText)findViewById(R.id.etContactNumber);
    
    mCBAgreeTerms = (CheckBox)findViewById(R.id.cbAgreeTerms);
    mBTRegister = (Button)findViewById(R.id.btRegister);
    mBTRegister.setOnClickListener(mRegisterClickListener);
    
    mVParentContextMenu = findViewById(R.id.vParentContextMenu);
    
    // The lists must be filled here, because checkValidation and signup index mGenders, mCountries
    // and mCountryLocales with spinner positions.
    loadGender();
    loadCountries();
    mSPCountryCallingCode.setOnSpinnerItemSelectedListener(mCountryCallingCodeSpinnerItemSelectedListener);

    initContextMenu();
    makeLinkTextView();
  }
  
  private void makeLinkTextView()
  {
    // The resource text is expected to hold a '[' followed by a ']'; both indices are taken before
    // the brackets are removed and later mark the link bounds.
    String termsStr = getResources().getString(R.string.agree_terms_conditions);
    int pos1 = termsStr.indexOf("[");
    int pos2 = termsStr.indexOf("]");
    termsStr = termsStr.replace("[", "").replace("]", "");
    
    // LinkMovementMethod lets taps on the checkbox text reach the ClickableSpan.
    mCBAgreeTerms.setMovementMethod(LinkMovementMethod.getInstance());
    mCBAgreeTerms.setText(termsStr, TextView.BufferType.SPANNABLE);
    // BufferType.SPANNABLE makes getText return a Spannable, so this cast holds and the span can
    // be attached in place.
    Spannable spannable = (Spannable) mCBAgreeTerms.getText();
    ClickableSpan clickableSpan = new ClickableSpan() 
    {
      @Override
      public void onClick(View view) 
      {
        Intent intent = new Intent(BBRegistrationActivity.this, BBTermsConditionActivity.class);
        startActivity(intent);
      }
    };
    
    // The bracketed part of the text (brackets removed) becomes the link
    spannable.setSpan(clickableSpan, pos1, pos2 -1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  private void initContextMenu()
  {
    // The profile image click opens this registered view's context menu through openContextMenu.
    registerForContextMenu(mVParentContextMenu);
  }
    
  private void loadGender()
  {
    mGenders = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gender)));
    mSPGender.setContents(mGenders);
  }
  
  private void loadCountries()
  {
    // Both spinners list country names; the selection listeners then replace the calling-code
    // spinner's text with the code itself.
    mCountries.addAll(BBLocales.getInstance(this).getCountries());
    mSPCountry.setContents(mCountries);
    mSPCountryCallingCode.setContents(mCountries);
    // Filled after the names; index alignment with mCountries relies on BBLocales returning both
    // lists in the same order.
    mCountryLocales.addAll(BBLocales.getInstance(this).getCountryLocales());
  }

  /**
   * Returns false at the first field that fails, in form order, and true only when every field
   * passes and the terms box is checked; the caller shows one generic toast either way.
   */
  private boolean checkValidation()
  {
    String firstName = mETFirstName.getText().toString();
    String lastName = mETLastName.getText().toString();
    String email = mETEmail.getText().toString();
    String userId = mETUserID.getText().toString();
    String gender = mGenders.get(mSPGender.getSelectedItemPosition());
    String password = mETPassword.getText().toString();
    String country = mCountries.get(mSPCountry.getSelectedItemPosition());
    // The calling code comes from the calling-code spinner's own selection, not from the country
    // spinner, so the two can name different countries if the user changes only the calling code.
    String prefixPhoneNumber = BBLocales.getInstance(this).
        getCountryCallingCodeByCountryName(mCountries.get(mSPCountryCallingCode.getSelectedItemPosition()));
    String contactPhoneNumber = mETContactNumber.getText().toString();
    boolean isAgreed = mCBAgreeTerms.isChecked();
    
    if (!Utils.checkNameFormat(firstName))
      return false;
    
    if (!Utils.checkNameFormat(lastName))
      return false;
    
    if (!Utils.checkEmailFormat(email))
      return false;
    
    if (userId == null || userId.equals(""))
      return false;
    
    // A gender or country equal to its "select your ..." prompt string counts as no choice.
    if (gender == null || gender.equals("") || gender.equals(getResources().getString(R.string.select_your_gender))) 
      return false;
    
    if (password == null || password.equals(""))
      return false;
    
    if (country == null || country.equals("") || country.equals(getResources().getString(R.string.select_your_country)))
      return false;
    
    if (prefixPhoneNumber == null || prefixPhoneNumber.equals(""))
      return false;
    
    if (contactPhoneNumber == null || contactPhoneNumber.equals(""))
      return false;
    
    if (!isAgreed)
      return false;
    
    return true;
  }
  
  /**
   * Builds the user from the form and runs three requests in sequence, each started from the
   * previous one's success callback, so a later step never runs if an earlier one does not
   * complete.
   */
  private void signup()
  {
    final BBUserItem userItem = new BBUserItem();
    userItem.userId = mETUserID.getText().toString();
    userItem.firstName = mETFirstName.getText().toString();
    userItem.lastName = mETLastName.getText().toString();
    userItem.email = mETEmail.getText().toString();
    // The ISO code comes from mCountryLocales at the country spinner position, which requires that
    // list to line up with mCountries.
    userItem.countryIsoCode = mCountryLocales.get(mSPCountry.getSelectedItemPosition()).getCountry();
    // Stored as a boolean that is true only when the selected label equals the male string; every
    // other entry gives false.
    userItem.gender = mGenders.get(mSPGender.getSelectedItemPosition()).equals(getString(R.string.male));
    userItem.password = mETPassword.getText().toString();
    // Drops the first character of the calling code, so a value written like "+44" is sent as
    // "44"; a null code is passed through unchanged.
    String prefixPhoneNumber = BBLocales.getInstance(this).
        getCountryCallingCodeByCountryName(mCountries.get(mSPCountryCallingCode.getSelectedItemPosition()));
    if (prefixPhoneNumber != null)
      prefixPhoneNumber = prefixPhoneNumber.substring(1);
    userItem.mobileNumberCountryCode = prefixPhoneNumber;
    userItem.mobileNumber = mETContactNumber.getText().toString();
    // Stays null when no photo was cropped, since mProfileBitmap is set only by a successful crop
    // result.
    userItem.imageBitmap = mProfileBitmap;
    
    // Step one: create the MLM account; its success logs in with the same user id and password to
    // obtain the member code.
    BBMLMSignupAPI mlmSignupApi = new BBMLMSignupAPI(this, userItem);
    mlmSignupApi.exec(new OnMLMCommonAPICompleteListener(this)
    {
      @Override
      public void onCompleted(BBMLMBaseWebAPI webapi)
      {
        BBMLMLoginAPI mlmLoginApi = new BBMLMLoginAPI(BBRegistrationActivity.this, userItem.userId, userItem.password);
        mlmLoginApi.exec(new OnMLMCommonAPICompleteListener(BBRegistrationActivity.this)
        {
          @Override
          public void onCompleted(BBMLMBaseWebAPI webapi)
          {
            // Auto-login is turned off for the Azure signup, and the current user is captured
            // first so the callback can put it back.
            BBAzureSignupAPI signupApi = new BBAzureSignupAPI(BBRegistrationActivity.this, true);
            signupApi.doLogin = false;
            final BBUserItem currUserItem = BBUserItem.getCurrUserItem();
            
            // The member code and sub-accounts returned by the MLM login are copied into the
            // profile before it is sent to Azure.
            userItem.mlmMemberCode = mlmLoginApi.loginDetails.membCode;
            userItem.setMLMJsonAccounts(mlmLoginApi.loginDetails.subAccounts);
            
            signupApi.signup(userItem, new OnAzureCommonAPICompleteListener(BBRegistrationActivity.this) {
              @Override
              public void onCompleted(BBAzureBaseWebAPI webapi)
              {
                // Adding the profile made the new member the current user; the member who
                // registered them stays logged in.
                BBUserItem.updateUserItem(BBRegistrationActivity.this, currUserItem, true);

                // The dialog is built and shown through runOnUiThread, as this callback may not be
                // on the UI thread.
                runOnUiThread(new Runnable() {
                  @Override
                  public void run()
                  {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BBRegistrationActivity.this);
                    builder.setTitle(getResources().getString(R.string.mycards_alert_title));
                    builder.setMessage(getResources().getString(R.string.account_registration_congratulation));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                    {
                      @Override
                      public void onClick(DialogInterface dialog, int which) 
                      {
                        // The screen closes only when the user dismisses the success dialog with
                        // OK.
                        finish();
                      }
                    });
                    builder.show();
                  }
                });
              }
            });
          }
        });
      }

      @Override
      public void onFailed(BBMLMBaseWebAPI webapi)
      {
        // Only this first request has a failure handler here; a failure with no return message
        // shows nothing.
        if (webapi.getReturnMessage() != null)
        {
          runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
              AlertDialog.Builder builder = new AlertDialog.Builder(BBRegistrationActivity.this);
              builder.setTitle(getResources().getString(R.string.mycards_alert_title));
              builder.setMessage(webapi.getReturnMessage());
              builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
              });
              builder.show();
            }
          });
        }
      }
    });

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Cancelled or failed results are ignored, so backing out of the camera, gallery or crop
    // screen leaves the current photo as it was.
    if (resultCode == RESULT_OK)
    {
      switch (requestCode)
      {
        case PickPicture.REQUEST_CODE_CAMERA:
          // PickPicture consumes camera and gallery results and reports the file through the
          // listener registered with it, which then starts the crop screen.
          PickPicture.getInstance(this).onActivityResult(requestCode, resultCode, intent);
          break;
          
        case PickPicture.REQUEST_CODE_GALLERY:
          PickPicture.getInstance(this).onActivityResult(requestCode, resultCode, intent);
          break;
          
        case REQUEST_CODE_PICK_PROFILE_IMAGE:
          // An empty or missing path leaves the previous photo and label untouched.
          String filepath = intent.getExtras().getString("filepath", "");
          if (!Utils.isNullOrEmpty(filepath))
          {
            // The decoded bitmap is kept for signup and shown in the circle view; the upload hint
            // is hidden once a photo is shown.
            mProfileBitmap = BitmapFactory.decodeFile(filepath);
            mProfileImageView.setImageBitmap(mProfileBitmap);
            mTVUploadProfile.setVisibility(View.GONE);
          }
          break;
      }
    }
  }
  
  private BBSpinner.OnSpinnerItemSelectedListener mCountrySpinnerItemSelectedListener = 
      new BBSpinner.OnSpinnerItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
        {
          // The name is read from the spinner's current position rather than the pos argument, so
          // the two must match.
          String countryName = mCountries.get(mSPCountry.getSelectedItemPosition());
          String countryCallingCode = 
              BBLocales.getInstance(BBRegistrationActivity.this).getCountryCallingCodeByCountryName(countryName);
          
          // The same index is valid in the calling-code spinner because both spinners share
          // mCountries.
          mSPCountryCallingCode.setSelection(pos);
          mSPCountryCallingCode.setText(countryCallingCode);
        }
      };
      
  private BBSpinner.OnSpinnerItemSelectedListener mCountryCallingCodeSpinnerItemSelectedListener = 
      new BBSpinner.OnSpinnerItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
        {
          String countryCallingCode = 
              BBLocales.getInstance(BBRegistrationActivity.this).
              getCountryCallingCodeByCountryName(mCountries.get(mSPCountryCallingCode.getSelectedItemPosition()));

          // Replaces the chosen country name with its calling code as the visible text.
          mSPCountryCallingCode.setText(countryCallingCode);
        }
      };
  
  private View.OnClickListener mBTBackClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      BBRegistrationActivity.this.finish();
    }
  };
  
  private View.OnClickListener mProfileImageClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Opens the camera/gallery menu registered in initContextMenu rather than one on the image
      // itself.
      openContextMenu(mVParentContextMenu);
    }
  };
      
  private OnPickPictureCompleteListener mPickCompletedListener = 
      new OnPickPictureCompleteListener()
      {
        @Override
        public void onFailed(Exception exception)
        {
        }

        @Override
        public void onCompleted(String path)
        {
          // The picked file goes to the crop screen as a profile crop; its result comes back to
          // onActivityResult under REQUEST_CODE_PICK_PROFILE_IMAGE.
          Intent intent = new Intent(BBRegistrationActivity.this, BBCropImageActivity.class);
          intent.putExtra("image_file_path", path);
          intent.putExtra("crop_type", BBCropImageActivity.CROP_TYPE_PROFILE);
          startActivityForResult(intent, REQUEST_CODE_PICK_PROFILE_IMAGE);
        }
      };
      
  private View.OnClickListener mRegisterClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Nothing is sent unless every field passes; the toast does not say which field failed.
      if (!checkValidation())
      {
        Toast.makeText(BBRegistrationActivity.this, getString(R.string.please_fill_correct_info), 
            Toast.LENGTH_LONG).show();
      }
      else
      {
        signup();
      }
    }
  };
  
  /**
   * Null until a crop result is decoded; signup sends whatever it holds at that moment.
   */
  private Bitmap mProfileBitmap;
}
