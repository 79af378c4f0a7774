/*
 * List-fragment counterpart of CallerFragment: on attach it casts the activity to
 * CallerFragmentDelegate, throwing IllegalStateException if that fails, and its protected helpers
 * forward call and contact-detail requests through a weak reference. Before attach, or once the
 * activity has been collected, the helpers return without doing anything.
 */
package com.fennevo.phone.app;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import java.lang.ref.WeakReference;

public abstract class CallerListFragment extends ListFragment {
    /**
     * Public, but replaced on each attach, so a value set from outside lasts only until the next
     * onAttach.
     */
    public WeakReference<CallerFragmentDelegate> callerFragmentDelegateWeakReference = new WeakReference<>(null);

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
        callerFragmentDelegate.callPhoneNumber(this, number);
    }

    protected void showContactDetail(long id) {
        final CallerFragmentDelegate callerFragmentDelegate = callerFragmentDelegateWeakReference.get();
        if (callerFragmentDelegate == null) return;
        callerFragmentDelegate.showContactDetail(this, id);
    }
}
