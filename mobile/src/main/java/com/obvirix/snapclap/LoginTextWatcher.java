/*
 * Watches one login input field. Any edit clears that field's error. Submit is enabled only when
 * the edited text is non-empty, field 0 has at least 3 characters and field 1 has at least 6.
 */
package com.obvirix.snapclap;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

final class LoginTextWatcher implements TextWatcher {
    final LoginActivity activity;
    final int index;

    LoginTextWatcher(LoginActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.inputFields[index].setError(null);
        activity.submitButton.setEnabled(!TextUtils.isEmpty(s) &&
                activity.inputFields[0].length() > 2 && activity.inputFields[1].length() > 5);
    }

    @Override
    public final void afterTextChanged(Editable s) {

    }
}
