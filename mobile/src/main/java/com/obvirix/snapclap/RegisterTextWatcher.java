/*
 * Clears the error on one registration input field, chosen by index, as soon as its text changes.
 * Unlike the login watcher, it never touches the submit button.
 */
package com.obvirix.snapclap;

import android.text.Editable;
import android.text.TextWatcher;

final class RegisterTextWatcher implements TextWatcher {
    final RegisterActivity activity;
    final int index;

    RegisterTextWatcher(RegisterActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.inputFields[index].setError(null);
    }

    @Override
    public final void afterTextChanged(Editable s) {

    }
}
