/*
 * Fragment base that forwards call and contact-detail requests to its hosting activity, which must
 * implement CallerFragmentDelegate or onAttach throws IllegalStateException. The activity is held
 * through a weak reference, so requests made before attach or after the activity is gone are
 * silently dropped.
 */
package com.fennevo.phone.app;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class CallerFragment extends Fragment {
    /**
     * Empty until onAttach, so helper calls made before attach do nothing.
     */
    private WeakReference<CallerFragmentDelegate> callerFragmentDelegateWeakReference = new WeakReference<>(null);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callerFragmentDelegateWeakReference = new WeakReference<>((CallerFragmentDelegate) activity);
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.getClass().getCanonicalName() + " must implement " + CallerFragmentDelegate.class.getCanonicalName() + " interface");
        }
    }

    protected void callPhoneNumber(@NonNull String number) {
        final CallerFragmentDelegate callerFragmentDelegate = callerFragmentDelegateWeakReference.get();
        if (callerFragmentDelegate == null) return;
        // The fragment passes itself, so the activity receives which fragment made the request.
        callerFragmentDelegate.callPhoneNumber(this, number);
    }

    protected void showContactDetail(long id) {
        final CallerFragmentDelegate callerFragmentDelegate = callerFragmentDelegateWeakReference.get();
        if (callerFragmentDelegate == null) return;
        callerFragmentDelegate.showContactDetail(this, id);
    }
}
