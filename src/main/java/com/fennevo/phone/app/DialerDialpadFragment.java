/*
 * Dialpad overlay made of a digits field, dialpad key buttons, a delete button, a call button, and
 * a list of contact numbers containing the typed digits. Every key press goes through keyPressed,
 * which plays a DTMF tone, vibrates and forwards the key to the digits field. Every text change
 * re-runs the contacts query through one loader, whose results refill the list. A tone keeps
 * playing while any key is held; the held keys are tracked in a shared set. Calls from the call
 * button or the list go to the attached activity, which must implement CallerFragmentDelegate.
 */
package com.fennevo.phone.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fennevo.phone.R;
import com.fennevo.phone.view.DialpadKeyButton;
import com.fennevo.phone.view.DialpadView;
import com.fennevo.phone.widget.PhonesAdapter;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class DialerDialpadFragment extends ToneGeneratorFragment {
    protected static final String ARG_PHONE_NUMBER = "phoneNumber";
    /**
     * The single loader id. Each lookup reuses it, so only the latest query's results reach the
     * list.
     */
    private static final int PHONES_LOADER = 0;

    /**
     * Starts empty, so getCallerFragmentDelegate returns null until onAttach. The reference is
     * weak, so the fragment does not keep the activity alive.
     */
    private WeakReference<CallerFragmentDelegate> callerFragmentDelegateWeakReference =
            new WeakReference<CallerFragmentDelegate>(null);
    private PhonesAdapter phonesAdapter;
    /**
     * Number taken from the arguments, held from onAttach until the first onCreateView uses it.
     */
    private String phoneNumberArg;
    /**
     * keyPressed and removePreviousDigitIfPossible return early once this reference has been
     * cleared.
     */
    private WeakReference<EditText> digitsEditTextWeakReference;
    /**
     * Keys currently held down. The tone is stopped only when this set becomes empty.
     */
    private final HashSet<View> pressedDialpadKeys = new HashSet<>(12);

    /**
     * A null or empty number adds no arguments bundle, so getArguments() stays null and onAttach
     * leaves phoneNumberArg null.
     */
    public static DialerDialpadFragment create(String phoneNumber) {
        DialerDialpadFragment dialerDialpadFragment = new DialerDialpadFragment();
        if (!TextUtils.isEmpty(phoneNumber)) {
            Bundle args = new Bundle();
            args.putString(ARG_PHONE_NUMBER, phoneNumber);
            dialerDialpadFragment.setArguments(args);
        }
        return dialerDialpadFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callerFragmentDelegateWeakReference = new WeakReference<>((CallerFragmentDelegate) activity);
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.getClass().getCanonicalName() + " must implement " + CallerFragmentDelegate.class.getCanonicalName() + " interface");
        }
        phonesAdapter = new PhonesAdapter(activity);

        Bundle args = getArguments();
        if (args != null) {
            phoneNumberArg = args.getString(ARG_PHONE_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialer_dialpad, null);

        final DialpadView dialpadView = view.findViewById(R.id.dialpad);
        final EditText digitsEditText = dialpadView.getDigitsEditText();
        // Applied once, then cleared, so a later onCreateView for the same fragment does not
        // overwrite the digits with the launch number again.
        if (phoneNumberArg != null) {
            digitsEditText.setText(phoneNumberArg);
            phoneNumberArg = null;
        }
        digitsEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap shows the cursor only when there are digits; keyPressed hides it again
                // whenever it sits at the end.
                if (digitsEditText.getText().length() > 0) {
                    digitsEditText.setCursorVisible(true);
                }
            }
        });

        digitsEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                digitsEditText.setCursorVisible(true);
                // Returning false lets the field's own long-click handling continue.
                return false;
            }
        });
        digitsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change triggers a new lookup, including deletions and a full clear. An
                // empty field clears the list.
                performPhoneLookup(s.toString());
            }
        });

        digitsEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the selection action mode, so no copy, cut or paste bar
                // appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        digitsEditText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // A whole insertion is kept or dropped. If any character in source[start, end) is
                // not a digit, '*', '#' or '+', the filter returns "" and nothing from that
                // insertion is kept. Typing "5" keeps "5", pasting "+123" inserts "+123", and
                // pasting "12-3" inserts nothing. Character.isDigit also accepts non-ASCII digits.
                String filtered = "";
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (!Character.isDigit(c) && !(c == '*' || c == '#' || c == '+')) {
                        return "";
                    }
                    filtered += c;
                }
                return filtered;
            }
        }});

        digitsEditTextWeakReference = new WeakReference<>(digitsEditText);

        ImageButton deleteImageButton = dialpadView.getDeleteImageButton();
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through keyPressed. DEL has no tone case, so no tone plays, but the
                // vibration still runs and the field deletes the character before the cursor.
                keyPressed(KeyEvent.KEYCODE_DEL);
            }
        });
        deleteImageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears every digit; returning true consumes the long press so no click follows.
                digitsEditText.getText().clear();
                return true;
            }
        });
        // Image alpha of 128 out of 255, about half opacity.
        deleteImageButton.setAlpha(128);

        DialpadKeyButton.OnPressedListener dialpadKeyButtonOnPressedListener = new DialpadKeyButton.OnPressedListener() {
            @Override
            public void onPressed(View view, boolean pressed) {
                // On press the key is typed and added to the held set. On release it is removed,
                // and the tone stops once no key is held. A button with an unlisted id is still
                // recorded but types nothing.
                if (pressed) {
                    int id = view.getId();
                    if (id == R.id.one) {
                        keyPressed(KeyEvent.KEYCODE_1);
                    } else if (id == R.id.two) {
                        keyPressed(KeyEvent.KEYCODE_2);
                    } else if (id == R.id.three) {
                        keyPressed(KeyEvent.KEYCODE_3);
                    } else if (id == R.id.four) {
                        keyPressed(KeyEvent.KEYCODE_4);
                    } else if (id == R.id.five) {
                        keyPressed(KeyEvent.KEYCODE_5);
                    } else if (id == R.id.six) {
                        keyPressed(KeyEvent.KEYCODE_6);
                    } else if (id == R.id.seven) {
                        keyPressed(KeyEvent.KEYCODE_7);
                    } else if (id == R.id.eight) {
                        keyPressed(KeyEvent.KEYCODE_8);
                    } else if (id == R.id.nine) {
                        keyPressed(KeyEvent.KEYCODE_9);
                    } else if (id == R.id.zero) {
                        keyPressed(KeyEvent.KEYCODE_0);
                    } else if (id == R.id.pound) {
                        keyPressed(KeyEvent.KEYCODE_POUND);
                    } else if (id == R.id.star) {
                        keyPressed(KeyEvent.KEYCODE_STAR);
                    }
                    pressedDialpadKeys.add(view);
                } else {
                    pressedDialpadKeys.remove(view);
                    if (pressedDialpadKeys.isEmpty()) {
                        stopTone();
                    }
                }
            }
        };

        for (int dialpadKeyButtonId : DialpadView.DIALPAD_KEY_BUTTON_IDS) {
            DialpadKeyButton dialpadKeyButton = dialpadView.findViewById(dialpadKeyButtonId);
            dialpadKeyButton.setOnPressedListener(dialpadKeyButtonOnPressedListener);
            // Only the zero key gets a long press. It replaces the '0' typed on press with '+'.
            if (dialpadKeyButtonId == R.id.zero) {
                dialpadKeyButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Example: digits "120" with the cursor at the end become "12", then
                        // "12+". The key is dropped from the held set at once, since its tone has
                        // already been stopped here.
                        removePreviousDigitIfPossible();
                        keyPressed(KeyEvent.KEYCODE_PLUS);
                        stopTone();
                        pressedDialpadKeys.remove(v);
                        return true;
                    }
                });
            }
        }

        view.findViewById(R.id.fab_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty digits do nothing, and so does a delegate that is gone. The fragment
                // passes itself so the activity can tell where the call came from.
                if (digitsEditText.getText().length() == 0) {
                    return;
                }
                CallerFragmentDelegate callerFragmentDelegate = getCallerFragmentDelegate();
                if (callerFragmentDelegate == null) {
                    return;
                }
                callerFragmentDelegate.callPhoneNumber(DialerDialpadFragment.this, digitsEditText.getText().toString());
            }
        });

        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(phonesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CallerFragmentDelegate callerFragmentDelegate = getCallerFragmentDelegate();
                if (callerFragmentDelegate == null) {
                    return;
                }
                // Rows without a number are ignored.
                String phoneNumber = phonesAdapter.getPhoneNumber(position);
                if (phoneNumber == null) {
                    return;
                }
                callerFragmentDelegate.callPhoneNumber(DialerDialpadFragment.this, phoneNumber);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on resume and on pause, so a key whose release never arrived cannot keep the set
        // non-empty and block stopTone.
        pressedDialpadKeys.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        pressedDialpadKeys.clear();
    }

    @Nullable
    protected CallerFragmentDelegate getCallerFragmentDelegate() {
        // Null before onAttach or once the activity has been collected, so callers must check the
        // result.
        return callerFragmentDelegateWeakReference.get();
    }

    @SuppressWarnings("ResourceType")
    private void keyPressed(int keyCode) {
        View view = getView();
        if (view == null) {
            return;
        }
        // Presses are ignored entirely while the view is offset vertically: no tone, no vibration
        // and no digit.
        if (view.getTranslationY() != 0) {
            return;
        }
        // Only digits, star and pound have tones, and each plays until stopTone. Other codes such
        // as DEL and PLUS fall through silently.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                playTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_1:
                playTone(ToneGenerator.TONE_DTMF_1, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_2:
                playTone(ToneGenerator.TONE_DTMF_2, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_3:
                playTone(ToneGenerator.TONE_DTMF_3, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_4:
                playTone(ToneGenerator.TONE_DTMF_4, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_5:
                playTone(ToneGenerator.TONE_DTMF_5, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_6:
                playTone(ToneGenerator.TONE_DTMF_6, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_7:
                playTone(ToneGenerator.TONE_DTMF_7, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_8:
                playTone(ToneGenerator.TONE_DTMF_8, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_9:
                playTone(ToneGenerator.TONE_DTMF_9, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_STAR:
                playTone(ToneGenerator.TONE_DTMF_S, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_POUND:
                playTone(ToneGenerator.TONE_DTMF_P, TONE_LENGTH_INFINITE);
                break;
        }
        // Vibrates for every key that gets this far, including DEL and PLUS.
        vibrate();

        // A synthetic ACTION_DOWN lets the EditText handle the key itself. It inserts or deletes
        // at the cursor, which fires the TextWatcher and so the lookup.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        EditText digitsEditText = digitsEditTextWeakReference.get();
        if (digitsEditText == null) {
            return;
        }
        digitsEditText.onKeyDown(keyCode, keyEvent);

        // If the cursor is at the end of the text we hide it.
        final int length = digitsEditText.length();
        // Example: with "123" and the cursor at 3 the cursor is hidden; after a tap moves it to 1,
        // it stays visible.
        if ((length == digitsEditText.getSelectionStart()) &&
                (length == digitsEditText.getSelectionEnd())) {
            digitsEditText.setCursorVisible(false);
        }
    }

    private void performPhoneLookup(String phoneNumber) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        // Empty text clears the list without touching the loader.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            phonesAdapter.changeCursor(null);
            return;
        }
        LoaderManager loaderManager = getLoaderManager();
        // These callbacks capture this call's context and number. restartLoader installs them, so
        // the new number is the one queried.
        LoaderManager.LoaderCallbacks<Cursor> loaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                CursorLoader cursorLoader;
                // API 16 and later match against NORMALIZED_NUMBER; older versions match the raw
                // NUMBER column. Typed "555" becomes the argument "%555%", which matches any
                // stored number containing 555.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cursorLoader = new CursorLoader(
                            context,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            PhonesAdapter.PROJECTION,
                            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?",
                            new String[]{"%" + phoneNumber + "%"},
                            null
                    );
                } else {
                    cursorLoader = new CursorLoader(
                            context,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            PhonesAdapter.PROJECTION,
                            ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                            new String[]{"%" + phoneNumber + "%"},
                            null
                    );
                }
                return cursorLoader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Replaces the list contents with the new results.
                phonesAdapter.changeCursor(cursor);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Drops the adapter's cursor when the loader is reset.
                phonesAdapter.changeCursor(null);
            }
        };
        // The first lookup creates the loader and later ones restart it, which discards the
        // previous query. initLoader alone would keep the existing loader and its earlier number.
        Loader<Cursor> loader = loaderManager.getLoader(PHONES_LOADER);
        if (loader != null) {
            loaderManager.restartLoader(PHONES_LOADER, null, loaderCallback);
        } else {
            loaderManager.initLoader(PHONES_LOADER, null, loaderCallback);
        }
    }

    private void removePreviousDigitIfPossible() {
        EditText digitsEditText = digitsEditTextWeakReference.get();
        if (digitsEditText == null) {
            return;
        }
        // Deletes the character just before the selection start, collapsing any selection first.
        // At position 0 nothing happens.
        int currentPosition = digitsEditText.getSelectionStart();
        if (currentPosition > 0) {
            digitsEditText.setSelection(currentPosition);
            digitsEditText.getText().delete(currentPosition - 1, currentPosition);
        }
    }
}
