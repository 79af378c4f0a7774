/*
 * Handles SMS Retriever broadcasts and extracts a verification code from the message with a regex
 * read from string resources. Each outcome is sent to a static list of observers held by weak
 * references. Callers register with addObserver and unregister with removeObserver. Entries whose
 * observer has been garbage collected are pruned during removals and notification passes. Success
 * with a usable code calls onValidationCode; a timeout forwards its own status code; every other
 * failure reports DEVELOPER_ERROR.
 */
package es.lorrarex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import es.lorrarex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationCodeReceiver extends BroadcastReceiver {

    public interface Observer {
        void onValidationError(int statusCode);
        void onValidationCode(@NonNull String code);
    }

    /**
     * Weak references keep a registered screen from being held alive by this static list after it
     * is gone.
     */
    private static List<WeakReference<Observer>> observers = new ArrayList<>();

    /**
     * A null observer is ignored, and registering the same instance twice keeps a single entry.
     */
    public static void addObserver(Observer observer) {
        if (observer == null) {
            return;
        }
        if (!isAddedObserver(observer)) {
            observers.add(new WeakReference<Observer>(observer));
        }
    }

    /**
     * One pass drops the matching observer and also any entries whose referent was already
     * collected.
     */
    public static void removeObserver(Observer observer) {
        final ListIterator<WeakReference<Observer>> iterator = observers.listIterator();
        while (iterator.hasNext()) {
            final WeakReference<Observer> ref = iterator.next();
            final Observer listener = ref.get();
            if (listener != null) {
                if (listener == observer) {
                    iterator.remove();
                }
            } else {
                iterator.remove();
            }
        }
    }

    private interface Each {
        void onObserver(@NonNull Observer observer);
    }

    private static void forEachObserver(@NonNull Each each) {
        // Iterates over a copy, because a notified observer may remove itself.
        final ListIterator<WeakReference<Observer>> iterator = new ArrayList<>(observers).listIterator();
        while (iterator.hasNext()) {
            final WeakReference<Observer> ref = iterator.next();
            final Observer observer = ref.get();
            if (observer != null) {
                each.onObserver(observer);
            } else {
                // Cleared entries are removed from the live list, not from the copy being
                // iterated.
                observers.remove(ref);
            }
        }
    }

    private static boolean isAddedObserver(@NonNull Observer observer) {
        for (final WeakReference<Observer> ref : observers) {
            final Observer obs = ref.get();
            // Identity is compared with == rather than equals, so two equal but distinct observers
            // both register.
            if (observer == obs) {
                return true;
            }
        }
        return false;
    }

    private static void notifyValidationError(final int statusCode) {
        forEachObserver(new Each() {
            @Override
            public void onObserver(@NonNull Observer observer) {
                observer.onValidationError(statusCode);
            }
        });
    }

    private static void notifyValidationCode(@NonNull final String code) {
        forEachObserver(new Each() {
            @Override
            public void onObserver(@NonNull Observer observer) {
                observer.onValidationCode(code);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        final Bundle extras = intent.getExtras();
        final Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        switch (status.getStatusCode()) {

            // A received message is reduced to a code. If no code can be extracted, observers get
            // DEVELOPER_ERROR rather than the SUCCESS status.
            case CommonStatusCodes.SUCCESS:
                final String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                final String code = validate(context, message);
                if (!TextUtils.isEmpty(code)) {
                    notifyValidationCode(code);
                } else {
                    notifyValidationError(CommonStatusCodes.DEVELOPER_ERROR);
                }
                break;

            case CommonStatusCodes.TIMEOUT:
                // The timeout status is forwarded unchanged, so observers can tell it apart from
                // other failures.
                notifyValidationError(status.getStatusCode());
                break;

            default:
                notifyValidationError(CommonStatusCodes.DEVELOPER_ERROR);
                break;
        }
    }

    // Extracts the first capture group of the provisioning regex from the SMS text
    private String validate(Context context, String text) {
        // A null or empty message yields null, and onReceive reports that as an error.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String code = null;
        Pattern pattern = null;
        try {
            // An invalid pattern in the resource is swallowed and leaves pattern null, so no code
            // is returned.
            pattern = Pattern.compile(context.getString(R.string.phone_provisioning_regex));
        } catch (Exception ignored) {
        }
        if (pattern != null) {
            final Matcher matcher = pattern.matcher(text);
            // matches() requires the whole message to fit the pattern, not just a substring.
            // groupCount ensures group 1 exists. For a pattern such as "Code (\d+).*", the text
            // "Code 4821 ok" yields "4821".
            if (matcher.matches() && matcher.groupCount() > 0) {
                try {
                    code = matcher.group(1);
                } catch (Exception ignored) {
                }
                // Group 1 can be null when it did not take part in the match. A code of only
                // spaces passes this check, trims to "", and is then reported as DEVELOPER_ERROR
                // by onReceive.
                if (!TextUtils.isEmpty(code)) {
                    return code.trim();
                }
            }
        }
        return null;
    }
}
