/*
 * Holds a push payload for an in-app notification: a required title, an optional body and up to
 * three optional command strings, read from a Bundle and exposed through getters.
 */
package com.fennevo.phone.notification;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ActionNotification {

    @Nullable
    public static ActionNotification fromBundle(@NonNull final Bundle bundle) {
        final ActionNotification actionNotification = new ActionNotification();

        final String title = bundle.getString("title");
        // A missing title rejects the whole payload, so callers get null; an empty title still
        // passes here and is filtered later by the services.
        if (title == null) {
            return null;
        } else {
            actionNotification.title = title;
        }

        actionNotification.body = bundle.getString("body");
        actionNotification.cmd0 = bundle.getString("cmd0");
        actionNotification.cmd1 = bundle.getString("cmd1");
        actionNotification.cmd2 = bundle.getString("cmd2");

        return actionNotification;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCmd0() {
        return cmd0;
    }

    public String getCmd1() {
        return cmd1;
    }

    public String getCmd2() {
        return cmd2;
    }

    /**
     * With the constructor private, code outside the class builds instances through fromBundle;
     * Gson, used for stored future actions, creates them reflectively.
     */
    private ActionNotification() {
    }

    private String title;
    private String body;
    private String cmd0;
    private String cmd1;
    private String cmd2;
}
