package com.peldaro.android.social.fenvato.page.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenvato.R;

/**
 * Popup of the conversation list's add button. Its one option, new chat, opens the contacts
 * screen, where a tap on a friend starts the conversation.
 */
public class BBChatOptionsDialog extends PopupWindow {
    private Context mContext;

    public BBChatOptionsDialog(Context context) {
        mContext = context;
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_chat_options, null, false);
        setContentView(v);

        setWidth(context.getResources().getDimensionPixelSize(R.dimen.chat_option_popup_width));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // PopupWindow only closes on outside touches when it has a background.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ListView lvOptions = (ListView) v.findViewById(R.id.lvOptions);
        lvOptions.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new String[] { context.getString(R.string.chat_new_chat) }));
        lvOptions.setOnItemClickListener(mLVOptionsItemClickListener);
    }

    private AdapterView.OnItemClickListener mLVOptionsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            mContext.startActivity(new Intent(mContext, BBContactsActivity.class));
            dismiss();
        }
    };
}
