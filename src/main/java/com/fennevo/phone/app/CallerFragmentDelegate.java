/*
 * Hosting-activity callbacks that let caller fragments place a call or open contact details.
 */
package com.fennevo.phone.app;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public interface CallerFragmentDelegate {
    void callPhoneNumber(@NonNull Fragment callerFragment, @NonNull String number);

    void showContactDetail(@NonNull Fragment callerFragment, long id);
}
