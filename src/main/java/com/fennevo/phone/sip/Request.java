package com.fennevo.phone.sip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * A SIP request sent inside the current call by SipManager.sendCallRequest. A body goes out only
 * when both a content type and a body are set.
 */
public class Request
{
    public enum Method
    {
        INFO("INFO"),
        OPTIONS("OPTIONS");

        /**
         * The method name as it goes on the wire.
         */
        public final String value;

        Method(String value)
        {
            this.value = value;
        }
    }

    private Method method;
    private HashMap<String, String> headers = new HashMap<>();
    private String contentType;
    private String body;

    public Request(@NonNull Method method)
    {
        this.method = method;
    }

    @NonNull
    public Method getMethod()
    {
        return method;
    }

    /**
     * Returns the live map; entries put here are sent as headers.
     */
    @NonNull
    public HashMap<String, String> getHeaders()
    {
        return headers;
    }

    @Nullable
    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(@Nullable String contentType)
    {
        this.contentType = contentType;
    }

    @Nullable
    public String getBody()
    {
        return body;
    }

    public void setBody(@Nullable String body)
    {
        this.body = body;
    }
}
