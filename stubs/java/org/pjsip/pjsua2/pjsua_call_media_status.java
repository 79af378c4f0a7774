// Stand-in for the pjsua2 SIP stack (native, served by no registry): the states of a call's medium.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status implements SwigEnum
{
    PJSUA_CALL_MEDIA_NONE(0),
    PJSUA_CALL_MEDIA_ACTIVE(1),
    PJSUA_CALL_MEDIA_LOCAL_HOLD(2),
    PJSUA_CALL_MEDIA_REMOTE_HOLD(3),
    PJSUA_CALL_MEDIA_ERROR(4);

    private final int value;

    pjsua_call_media_status(int value)
    {
        this.value = value;
    }

    public int swigValue()
    {
        return value;
    }

    public static pjsua_call_media_status swigToEnum(int value)
    {
        return SwigEnum.find(values(), value);
    }
}
