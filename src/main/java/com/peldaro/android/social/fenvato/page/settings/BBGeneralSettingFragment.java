/*
 * Shows a spinner of preferred languages from a string-array resource and preselects the saved
 * index. On Save it maps the chosen label to a Locale, stores the locale and the index in
 * BBAppSetting, broadcasts a locale-change action, relaunches the home activity and finishes the
 * host. onCreateView inflates the layout, and initUI wires the spinner and button before
 * loadLanguages fills mLanguages, so the list exists before any Save click reads it. Picking an
 * item changes nothing until Save is pressed.
 */
package com.peldaro.android.social.fenvato.page.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BBGeneralSettingFragment extends Fragment {

    private BBSpinner mBBSPreferedLanguage;
    private Button mBTSave;

    /**
     * Labels from R.array.preferedLanguage in resource order; a spinner position indexes into this
     * list, and that position is what gets saved as the language index.
     */
    private ArrayList<String> mLanguages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_general_setting, container, false);

        initUI(rootView);

        return rootView;
    }

    private void initUI(View view) {
        mBBSPreferedLanguage = (BBSpinner) view.findViewById(R.id.bbsLanguage);
        mBBSPreferedLanguage.setOnSpinnerItemSelectedListener(mBBSPreferedLanguageItemSelectedListener);
        mBTSave = (Button) view.findViewById(R.id.btSave);
        mBTSave.setOnClickListener(mBTSaveClickListener);

        loadLanguages();
    }

    /**
     * Selecting an item has no effect by itself; the selection is read only in the Save handler.
     */
    private BBSpinner.OnSpinnerItemSelectedListener mBBSPreferedLanguageItemSelectedListener
            = new BBSpinner.OnSpinnerItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    private void loadLanguages() {
        mLanguages = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.preferedLanguage)));
        mBBSPreferedLanguage.setContents(mLanguages);

        // A value of -1 is treated as no saved index, so the spinner keeps its default position.
        if(BBAppSetting.getInstance(getActivity()).getLanguageIndex() != -1) {
            mBBSPreferedLanguage.setSelection(BBAppSetting.getInstance(getActivity()).getLanguageIndex());
        }
    }

    private View.OnClickListener mBTSaveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
             /* Language Setting */
            int pos = mBBSPreferedLanguage.getSelectedItemPosition();

            // The chosen label is compared with each language constant string; for example a label
            // equal to R.string.const_japanese sets Locale.JAPANESE. A label that matches none of
            // them leaves the stored locale unchanged, while the index below is still saved.
            if (mLanguages.get(pos).equals(getString(R.string.const_english))) {
                BBAppSetting.getInstance(getActivity()).setLocale(Locale.ENGLISH);
            } else if (mLanguages.get(pos).equals(getString(R.string.const_chinese_simplified))) {
                BBAppSetting.getInstance(getActivity()).setLocale(Locale.SIMPLIFIED_CHINESE);
            } else if (mLanguages.get(pos).equals(getString(R.string.const_chinese_tranditional))) {
                BBAppSetting.getInstance(getActivity()).setLocale(Locale.TRADITIONAL_CHINESE);
            } else if (mLanguages.get(pos).equals(getString(R.string.const_japanese))) {
                BBAppSetting.getInstance(getActivity()).setLocale(Locale.JAPANESE);
            } else if (mLanguages.get(pos).equals(getString(R.string.const_thailand))) {
                BBAppSetting.getInstance(getActivity()).setLocale(new Locale("th", "TH"));
            } else if (mLanguages.get(pos).equals(getString(R.string.const_indonesia))) {
                BBAppSetting.getInstance(getActivity()).setLocale(new Locale("in", "ID"));
            }

            // The saved value is the spinner position that loadLanguages restores, so it points at
            // the right language only while the string-array keeps its order.
            BBAppSetting.getInstance(getActivity()).setLanguageIndex(pos);

            // Announces the change under the action string BROADCAST_LOCALE_CHANGED; only
            // receivers registered for that action get it.
            Intent localeIntent = new Intent("BROADCAST_LOCALE_CHANGED");
            getActivity().sendBroadcast(localeIntent);

            Intent intent = new Intent(getActivity(), BBHomeActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if a home activity already exists in the task, the
            // activities above it are finished and home comes to the front; the host is then
            // finished without animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            ((BBCommonActivity) getActivity()).finishWithoutAnimation();
        }
    };
}
