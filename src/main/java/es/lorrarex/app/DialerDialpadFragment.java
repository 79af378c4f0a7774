/*
 * Subclass of the base dialpad fragment that DialerActivity slides in. create stores a non-empty
 * number under ARG_PHONE_NUMBER and sets no arguments for null or empty input. onCreateView makes
 * the layout's back button pop the back stack, which undoes the transaction from showDialpad.
 */
package es.lorrarex.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import es.lorrarex.R;

public class DialerDialpadFragment extends com.fennevo.phone.app.DialerDialpadFragment {

    public static DialerDialpadFragment create(String phoneNumber) {
        DialerDialpadFragment fragment = new DialerDialpadFragment();
        if (TextUtils.isEmpty(phoneNumber) == false) {
            Bundle args = new Bundle();
            args.putString(ARG_PHONE_NUMBER, phoneNumber);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.findViewById(R.id.fab_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        return v;
    }
}
