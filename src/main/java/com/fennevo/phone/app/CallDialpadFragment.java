/*
 * In-call keypad that turns dialpad button presses into key codes, plays the matching DTMF tone,
 * vibrates, and reports each key to the hosting activity. One shared press listener tracks which
 * buttons are held, so a tone keeps sounding until the last held key is released. A long press on
 * zero reports a plus key and silences the zero tone. The activity must implement
 * DialpadKeyPressedListener; it is held only weakly, and key presses are dropped once it is gone.
 */
package com.fennevo.phone.app;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.R;
import com.fennevo.phone.view.DialpadKeyButton;
import com.fennevo.phone.view.DialpadView;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class CallDialpadFragment extends ToneGeneratorFragment {

    public CallDialpadFragment() {
        // Tones play on the voice-call stream, so the in-call volume setting controls their
        // volume.
        setToneStreamType(AudioManager.STREAM_VOICE_CALL);
    }

    public interface DialpadKeyPressedListener {
        void onKeyPressed(@NonNull CallDialpadFragment dialpadFragment, int keyCode);
    }

    /**
     * Starts empty, so getDialpadKeyPressedListener returns null before onAttach; the weak
     * reference leaves the activity's lifetime to the system.
     */
    private WeakReference<DialpadKeyPressedListener> keyCodeListenerWeakReference = new WeakReference<>(null);

    /**
     * Buttons currently held down. Example: hold 1, press 2, then release 1; the set still holds
     * 2, so the tone keeps playing until 2 is released and the set empties.
     */
    private final HashSet<View> pressedDialpadKeys = new HashSet<>(12);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time with a message naming the activity class that lacks
            // the interface.
            keyCodeListenerWeakReference = new WeakReference<>((DialpadKeyPressedListener) activity);
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.getClass().getCanonicalName() + " must implement " + DialpadKeyPressedListener.class.getCanonicalName() + " interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_dialpad, null);
        DialpadView dialpadView = view.findViewById(R.id.dialpad);
        dialpadView.setDigitsVisible(false);
        final DialpadKeyButton.OnPressedListener dialpadKeyButtonOnPressedListener = new DialpadKeyButton.OnPressedListener() {
            @Override
            public void onPressed(View view, boolean pressed) {
                // Only the press edge sends a key; a release only updates the held set and may
                // stop the tone.
                if (pressed) {
                    final int viewId = view.getId();
                    if (viewId == R.id.one) {
                        keyPressed(KeyEvent.KEYCODE_1);
                    } else if (viewId == R.id.two) {
                        keyPressed(KeyEvent.KEYCODE_2);
                    } else if (viewId == R.id.three) {
                        keyPressed(KeyEvent.KEYCODE_3);
                    } else if (viewId == R.id.four) {
                        keyPressed(KeyEvent.KEYCODE_4);
                    } else if (viewId == R.id.five) {
                        keyPressed(KeyEvent.KEYCODE_5);
                    } else if (viewId == R.id.six) {
                        keyPressed(KeyEvent.KEYCODE_6);
                    } else if (viewId == R.id.seven) {
                        keyPressed(KeyEvent.KEYCODE_7);
                    } else if (viewId == R.id.eight) {
                        keyPressed(KeyEvent.KEYCODE_8);
                    } else if (viewId == R.id.nine) {
                        keyPressed(KeyEvent.KEYCODE_9);
                    } else if (viewId == R.id.zero) {
                        keyPressed(KeyEvent.KEYCODE_0);
                    } else if (viewId == R.id.pound) {
                        keyPressed(KeyEvent.KEYCODE_POUND);
                    } else if (viewId == R.id.star) {
                        keyPressed(KeyEvent.KEYCODE_STAR);
                    }
                    // Added even when keyPressed ignored the key, so the later release still finds
                    // the button and the held-set count stays right.
                    pressedDialpadKeys.add(view);
                } else {
                    pressedDialpadKeys.remove(view);
                    if (pressedDialpadKeys.isEmpty()) {
                        stopTone();
                    }
                }
            }
        };

        // Every key button shares one press listener; only zero also gets a long-click handler.
        for (int viewId : DialpadView.DIALPAD_KEY_BUTTON_IDS) {
            DialpadKeyButton dialpadKeyButton = dialpadView.findViewById(viewId);
            dialpadKeyButton.setOnPressedListener(dialpadKeyButtonOnPressedListener);
            if (viewId == R.id.zero) {
                dialpadKeyButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The press has already reported KEYCODE_0 and started its tone, so a long
                        // press gives the listener 0 followed by +. KEYCODE_PLUS has no tone case,
                        // so stopTone silences the zero tone, and removing the view leaves the
                        // later release nothing to remove.
                        keyPressed(KeyEvent.KEYCODE_PLUS);
                        stopTone();
                        pressedDialpadKeys.remove(view);
                        // Returning true consumes the long click, so no ordinary click follows it.
                        return true;
                    }
                });
            }
        }
        return view;
    }

    @Nullable
    private DialpadKeyPressedListener getDialpadKeyPressedListener() {
        // Null before attach, or after the activity has been garbage-collected.
        return keyCodeListenerWeakReference.get();
    }

    private void keyPressed(int keyCode) {
        /* If the fragment is invisible, ignore */
        if (getView().getTranslationY() != 0f) return;

        // With no activity the key is dropped entirely: no tone, no vibration, no callback.
        DialpadKeyPressedListener dialpadKeyPressedListener = getDialpadKeyPressedListener();
        if (dialpadKeyPressedListener == null) return;

        // Maps each key code to its DTMF tone; codes with no case, such as KEYCODE_PLUS, play
        // nothing but still vibrate and reach the listener.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                // Every tone lasts until stopTone, on release of the last held key.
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

        vibrate();
        // The listener is called last, after the tone has started and the vibration has fired.
        dialpadKeyPressedListener.onKeyPressed(this, keyCode);
    }
}
