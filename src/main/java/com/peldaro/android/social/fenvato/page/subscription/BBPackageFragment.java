/*
 * Displays one subscription package (names, price, wallet label, description and artwork) and
 * edits the purchase quantity. The quantity is held by the hosting BBSubscriptionActivity, not by
 * this fragment, so other pages read the same value. The host must call setPackage, and
 * disableQuantity if needed, before the view is created, because onCreateView runs initUI and
 * initUI calls refreshUI at once. Typed text flows back to the activity through a text watcher.
 */
package com.peldaro.android.social.fenvato.page.subscription;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMPackage;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMWallet;

public class BBPackageFragment extends Fragment {
    private ImageView mIVPackage;
    private TextView mTVName;
    private TextView mTVNameOri;
    private TextView mTVPriceAmount;
    private TextView mTVCoin;
    private TextView mTVDescription;
    private EditText mETQuantity;

    private BBMLMPackage mPackage;
    /**
     * When true, refreshUI makes the quantity field non-focusable so it cannot be typed into.
     */
    private boolean mDisableQuantity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(
                R.layout.fragment_package, container, false);
        initUI(rootView);
        return rootView;
    }

    public void setPackage(BBMLMPackage package_) {
        mPackage = package_;
    }

    public void disableQuantity(boolean disable) {
        mDisableQuantity = disable;
    }

    /**
     * Reads both mPackage and the activity's current quantity, so both must be available; it can
     * be called again after setPackage to redraw the same views.
     */
    public void refreshUI() {
        mTVName.setText(mPackage.name);
        mTVNameOri.setText(mPackage.nameOri);
        mTVPriceAmount.setText(String.format("%.2f", mPackage.priceAmt));
        mTVCoin.setText(BBMLMWallet.getWalletString(mPackage.code));
        mTVDescription.setText(mPackage.cm);

        // A quantity of 0 is shown as an empty field
        int quantity = ((BBSubscriptionActivity)getActivity()).getQuantity();
        // The conditional mixes "" and an int, so String.valueOf receives either the empty string
        // or the boxed number, so 3 gives "3".
        mETQuantity.setText(String.valueOf(quantity == 0 ? "" : quantity));

        // The quantity field is shown only for this one package code; INVISIBLE still keeps its
        // space in the layout.
        if (mPackage.code.equals("99999999")) {
            mETQuantity.setVisibility(View.VISIBLE);
        }
        else {
            mETQuantity.setVisibility(View.INVISIBLE);
        }

        // The artwork is chosen by package code, and any code not matched here falls back to the
        // custom background.
        if (mPackage.code.equals("99999998")) {
            mIVPackage.setImageDrawable(getResources().getDrawable(R.drawable.bg_personal_package));
        }
        else if (mPackage.code.equals("99999997")) {
            mIVPackage.setImageDrawable(getResources().getDrawable(R.drawable.bg_va_package));
        }
        else {
            mIVPackage.setImageDrawable(getResources().getDrawable(R.drawable.bg_custom_package));
        }

        mETQuantity.setFocusable(!mDisableQuantity);
    }

    private void initUI(View view) {
        mIVPackage = (ImageView)view.findViewById(R.id.ivPackage);
        mTVName = (TextView)view.findViewById(R.id.tvName);
        mTVNameOri = (TextView)view.findViewById(R.id.tvNameOri);
        mTVPriceAmount = (TextView)view.findViewById(R.id.tvPriceAmount);
        mTVCoin = (TextView)view.findViewById(R.id.tvCoin);
        mTVDescription = (TextView)view.findViewById(R.id.tvDescription);
        mETQuantity = (EditText)view.findViewById(R.id.etQuantity);
        // The watcher is attached before refreshUI, so the initial setText already fires it and
        // writes the displayed value back to the activity; an empty field maps back to 0.
        mETQuantity.addTextChangedListener(mETQuantityTextWatcher);
        refreshUI();
    }

    private TextWatcher mETQuantityTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any text that is not a valid int is stored as 0, including empty text, a lone minus
            // sign or a number beyond int range; "12" stores 12.
            try {
                ((BBSubscriptionActivity)getActivity()).setQuantity(
                        Integer.parseInt(mETQuantity.getText().toString()));
            }
            catch (NumberFormatException ne) {
                ((BBSubscriptionActivity)getActivity()).setQuantity(0);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void afterTextChanged(Editable s) { }
    };
}
