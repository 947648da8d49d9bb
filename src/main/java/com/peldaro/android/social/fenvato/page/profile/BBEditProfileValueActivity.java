package com.peldaro.android.social.fenvato.page.profile;

import com.peldaro.android.social.fenvato.page.card.BBEditCardValueActivity;

/**
 * The profile's field editor: the same screen as the card's field editor, under the name the
 * profile screen starts. It takes "key_type" and "key_value1" and returns the text under
 * "key_value1" with RESULT_OK.
 */
public class BBEditProfileValueActivity extends BBEditCardValueActivity {
}
