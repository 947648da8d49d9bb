/*
 * Back side of a business card: it shows company, name, job title, phone, email and web address,
 * plus a logo and a background image. In preview mode the image taps are disabled. Otherwise,
 * tapping the logo or background while online asks for confirmation, records which image is being
 * changed in mSelectedType, and opens a camera/gallery context menu. PickPicture returns a file
 * path, which is sent to BBCropImageActivity. The crop result comes back through
 * handleActivityResult, which sets the image and hands the bitmap to the host's
 * CardFragmentListener. The update methods let the host push edited values into the views.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.ui.common.AspectRatioImageView;
import com.peldaro.android.ui.common.CircleImageView;
import com.peldaro.android.util.NetworkUtils;
import com.peldaro.android.util.OnPickPictureCompleteListener;
import com.peldaro.android.util.PickPicture;
import com.peldaro.android.util.Utils;

/**
 * 명함 뒷면을 보여주는 화면이다.
 */

public class BBBackCardFragment extends BBCardFragment {
    /**
     * Request code for BBCropImageActivity. It must differ from PickPicture's camera and gallery
     * codes so that handleActivityResult can tell the results apart.
     */
    private static final int REQUEST_CODE_PICK_PROFILE_IMAGE        = 1000;

    private TextView            mTVCompanyName;
    private TextView            mTVFullName;
    private TextView            mTVJobTitle;
    private TextView            mTVMobileNum;
    private TextView            mTVEmail;
    private TextView            mTVCompanyWebAddress;

    /**
     * Receives the taps meant for the background image; it is disabled in preview mode.
     */
    private AspectRatioImageView    mIVCardOverBackground;

    /**
     * The view registered for the picture-source context menu. Both confirmation dialogs open the
     * menu on this view.
     */
    private View                mVParentContextMenu;

    /**
     * 0 while the logo is being replaced, 1 for the background. It starts at 0 and must be set
     * before the context menu opens, because both the crop type and the image that receives the
     * result are chosen from it.
     */
    private int                 mSelectedType;
    /**
     * The host activity, or null if it does not implement CardFragmentListener. Every use checks
     * for null.
     */
    private CardFragmentListener     mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI must run before the two loaders, because both write into the views it looks up.
        // onAttach has already run by now, so mListener is available to loadBundleInfo.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.view_cardback, container, false);
        initUI(root);

        loadBundleInfo();
        loadCardInfo();

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface is tolerated: the cast failure is only
            // logged.
            mListener = (CardFragmentListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for RESULT_OK with a request code this fragment owns. A cancelled or
     * failed result returns false, whatever its code.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;

        if (resultCode == Activity.RESULT_OK) {
            ret = true;

            switch (requestCode) {
                case PickPicture.REQUEST_CODE_CAMERA:
                case PickPicture.REQUEST_CODE_GALLERY:
                    // Camera (100) and gallery (101) results are passed on to PickPicture unchanged.
                    PickPicture.getInstance(getActivity()).onActivityResult(requestCode, resultCode, data);
                    break;

                case REQUEST_CODE_PICK_PROFILE_IMAGE:
                    // The cropped file's path arrives under the extra "filepath". A missing or
                    // empty path leaves both images unchanged.
                    String filePath = data.getExtras().getString("filepath", "");

                    if (!Utils.isNullOrEmpty(filePath)) {
                        // decodeFile returns null for a file it cannot decode, and that null is
                        // then set and forwarded as is.
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

                        // mSelectedType, set by the dialog that started the pick, decides which
                        // image receives the bitmap and which listener method is called.
                        if (mSelectedType == 0) {
                            mCICardLogo.setImageBitmap(bitmap);
                            if (mListener != null) mListener.onCardLogoUpdated(bitmap);
                        } else {
                            mIVCardBackground.setImageBitmap(bitmap);
                            if(mListener != null) mListener.onCardBackgroundUpdated(bitmap);
                        }
                    }
                    break;

                default:
                    ret = false;
                    break;
            }
        }

        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Both images share this menu; whether the logo or the background is being changed is
        // already held in mSelectedType.
        menu.setHeaderTitle(R.string.profile_pickpicture_title);
        getActivity().getMenuInflater().inflate(R.menu.menu_pickpicture, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;

        // Context item selections are offered to attached fragments in turn until one returns
        // true, so only the visible card page acts on them. Once visible, it returns true for any
        // item, even one it does not recognise.
        if (getUserVisibleHint()) {
            final int id = item.getItemId();

            if (id == R.id.item_camera) {
                // Both picture sources report back through mPickCompletedListener, which starts
                // the crop step.
                PickPicture.getInstance(getActivity()).pickPictureFromCamera(mPickCompletedListener);
            } else if (id == R.id.item_gallery) {
                PickPicture.getInstance(getActivity()).pickPictureFromGallery(mPickCompletedListener);
            }
            ret = true;
        }

        return ret;
    }

    private void initUI(ViewGroup root) {
        mTVCompanyName = (TextView) root.findViewById(R.id.tvCompanyName);
        mTVFullName = (TextView) root.findViewById(R.id.tvFullName);
        mTVJobTitle = (TextView) root.findViewById(R.id.tvJobTitle);
        mTVMobileNum = (TextView) root.findViewById(R.id.tvMobileNum);
        mTVEmail = (TextView) root.findViewById(R.id.tvEmail);
        mTVCompanyWebAddress = (TextView)root.findViewById(R.id.tvCompanyWebAddress);

        // mCICardLogo and mIVCardBackground are not declared in this class but are assigned here,
        // so they must be set before loadBundleInfo or loadCardInfo uses them.
        mCICardLogo = (CircleImageView)root.findViewById(R.id.ivCardLogo);
        mCICardLogo.setOnClickListener(mCICardLogoClickListener);

        mIVCardBackground = (AspectRatioImageView)root.findViewById(R.id.ivCardBackground);
        mIVCardOverBackground = (AspectRatioImageView)root.findViewById(R.id.ivCardOverBackground);
        // Background taps go to the overlay view, not to mIVCardBackground itself.
        mIVCardOverBackground.setOnClickListener(mCardBackClickListener);
        mVParentContextMenu = root.findViewById(R.id.vParentContextMenu);

        initContextMenu();
    }

    private void initContextMenu() {
        // Registering also makes a long-press on this view open the menu. The dialogs open it
        // directly.
        registerForContextMenu(mVParentContextMenu);
    }

    /**
     * Bitmaps already held by the host take priority over the card's stored image URLs. Without a
     * listener, nothing is loaded here.
     */
    private void loadBundleInfo() {
        if(mListener != null) {
            Bitmap btmCardlogo = mListener.getCardLogo();
            if(btmCardlogo != null) {
                mCICardLogo.setImageBitmap(btmCardlogo);
            } else {
                // The URL is loaded only when the host has no bitmap and the card has a non-empty
                // URL.
                if(mCard != null && !Utils.isNullOrEmpty(mCard.logoImageUrl)) {
                    BBUtils.getInstance(getActivity()).loadImage(mCICardLogo , mCard.logoImageUrl);
                }
            }

            Bitmap btmCardBackground = mListener.getCardBackground();
            if(btmCardBackground != null) {
                mIVCardBackground.setImageBitmap(btmCardBackground);
            } else {
                if(mCard != null && !Utils.isNullOrEmpty(mCard.backgroundImageUrl)) {
                    BBUtils.getInstance(getActivity()).loadImage(mIVCardBackground, mCard.backgroundImageUrl);
                }
            }
        }
    }

    private void loadCardInfo() {
        // The preview branch tolerates a null mCard and loads its images from mCardBackUrl and
        // mCardLogoUrl. The editable branch reads the mCard fields directly.
        if(mPreviewCard) {
            if (mCard != null) {
                if (Utils.isNullOrEmpty(mCard.companyName)) {
                    mTVCompanyName.setText("");
                } else {
                    mTVCompanyName.setText(mCard.companyName);
                }

                // Unlike the other fields, the full name is set without an empty check.
                final String fullName = BBUserItem.getFullName(mCard.firstName, mCard.lastName);
                mTVFullName.setText(fullName);

                if (Utils.isNullOrEmpty(mCard.jobTitle)) {
                    mTVJobTitle.setText("");
                } else {
                    mTVJobTitle.setText(mCard.jobTitle);
                }

                if (Utils.isNullOrEmpty(mCard.mobileNumber)) {
                    mTVMobileNum.setText("");
                } else {
                    // The number is shown combined with its country calling code by BBLocales.
                    mTVMobileNum.setText(BBLocales.getPhoneNumberWithCountryCallingCode(mCard.mobileNumberCountryCode, mCard.mobileNumber));
                }

                if (Utils.isNullOrEmpty(mCard.email)) {
                    mTVEmail.setText("");
                } else {
                    mTVEmail.setText(mCard.email);
                }

                if (Utils.isNullOrEmpty(mCard.webAddress)) {
                    mTVCompanyWebAddress.setText("");
                } else {
                    mTVCompanyWebAddress.setText(mCard.webAddress);
                }
            }

            if (!Utils.isNullOrEmpty(mCardBackUrl)) loadCardBackgroundImage();
            if (!Utils.isNullOrEmpty(mCardLogoUrl)) loadCardLogoImage();

            // Disabling both views keeps the change-image dialogs from opening in preview.
            mIVCardOverBackground.setEnabled(false);
            mCICardLogo.setEnabled(false);

        } else {
            if (Utils.isNullOrEmpty(mCard.companyName)) {
                mTVCompanyName.setText("");
            } else {
                mTVCompanyName.setText(mCard.companyName);
            }

            mTVFullName.setText(BBUserItem.getFullName(mCard.firstName, mCard.lastName));

            if (Utils.isNullOrEmpty(mCard.jobTitle)) {
                mTVJobTitle.setText("");
            } else {
                mTVJobTitle.setText(mCard.jobTitle);
            }

            if (Utils.isNullOrEmpty(mCard.mobileNumber)) {
                mTVMobileNum.setText("");
            } else {
                mTVMobileNum.setText(BBLocales.getPhoneNumberWithCountryCallingCode(mCard.mobileNumberCountryCode, mCard.mobileNumber));
            }

            if (Utils.isNullOrEmpty(mCard.email)) {
                mTVEmail.setText("");
            } else {
                mTVEmail.setText(mCard.email);
            }

            if (Utils.isNullOrEmpty(mCard.webAddress)) {
                mTVCompanyWebAddress.setText("");
            } else {
                mTVCompanyWebAddress.setText(mCard.webAddress);
            }
        }
    }

    /**
     * The update methods assume onCreateView has already run, so the text and image views exist.
     */
    public void updateCompanyName(String companyName) {
        mTVCompanyName.setText(companyName);
    }

    public void updateFullName(String firstName, String lastName) {
        mTVFullName.setText(BBUserItem.getFullName(firstName, lastName));
    }

    public void updateJobTitle(String jobTitle) {
        if (Utils.isNullOrEmpty(jobTitle)) {
            mTVJobTitle.setText("");
        } else {
            mTVJobTitle.setText(jobTitle);
        }
    }

    public void updateMobileNum(String mobileNumCountry, String mobileNum) {
        if (Utils.isNullOrEmpty(mobileNum)) {
            mTVMobileNum.setText("");
        } else {
            mTVMobileNum.setText(BBLocales.getPhoneNumberWithCountryCallingCode(mobileNumCountry, mobileNum));
        }
    }

    public void updateEmail(String email) {
        if (Utils.isNullOrEmpty(email)) {
            mTVEmail.setText("");
        } else {
            mTVEmail.setText(email);
        }
    }

    public void updateCompanyWebAddress(String webAddress) {
        if (Utils.isNullOrEmpty(webAddress)) {
            mTVCompanyWebAddress.setText("");
        } else {
            mTVCompanyWebAddress.setText(webAddress);
        }
    }

    /**
     * This only changes the view. Unlike handleActivityResult, it does not notify the listener.
     */
    public void updateCardLogoImage(Bitmap btmCardLogo) {
        mCICardLogo.setImageBitmap(btmCardLogo);
    }

    public void updateCardBackImage(Bitmap btmCardBack) {
        mIVCardBackground.setImageBitmap(btmCardBack);
    }

    /**
     * Checks connectivity again and shows the dialog only if the device is still offline. The OK
     * button just dismisses it.
     */
    private void showOfflineErrorDialog() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.mycards_alert_title));
            builder.setMessage(getResources().getString(R.string.profile_network_error));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Called by PickPicture with the captured or chosen file. The crop result returns as
     * REQUEST_CODE_PICK_PROFILE_IMAGE.
     */
    private OnPickPictureCompleteListener mPickCompletedListener = new OnPickPictureCompleteListener() {
        @Override
        public void onCompleted(String pictureFilePath) {
            Intent intent = new Intent(getActivity(), BBCropImageActivity.class);

            // crop type 2: card logo, 4: card background
            if(mSelectedType == 0) {
                intent.putExtra("crop_type", BBCropImageActivity.CROP_TYPE_CARDLOGO);
            } else {
                intent.putExtra("crop_type", BBCropImageActivity.CROP_TYPE_CARDBACK);
            }
            intent.putExtra("image_file_path", pictureFilePath);
            startActivityForResult(intent, REQUEST_CODE_PICK_PROFILE_IMAGE);
        }

        // A failed pick does nothing, so neither image changes.
        @Override
        public void onFailed(Exception e) {

        }
    };

    /**
     * Background tap. Offline, it shows the error dialog; online, it asks for confirmation. Yes
     * selects type 1 and opens the picture-source menu, and No does nothing.
     */
    private View.OnClickListener mCardBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!NetworkUtils.isNetworkAvailable(getActivity())) {
                showOfflineErrorDialog();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.mycards_change_background_picture_title);
                builder.setMessage(R.string.mycards_change_background_picture_message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedType = 1;
                        getActivity().openContextMenu(mVParentContextMenu);
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * The logo counterpart of mCardBackClickListener; confirming selects type 0.
     */
    private View.OnClickListener mCICardLogoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                showOfflineErrorDialog();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.mycards_change_cardlogo_title);
                builder.setMessage(R.string.mycards_change_cardlogo_message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedType = 0;
                        getActivity().openContextMenu(mVParentContextMenu);
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }
    };
}
