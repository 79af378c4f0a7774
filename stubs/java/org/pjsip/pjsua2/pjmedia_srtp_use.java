// Stand-in for the pjsua2 SIP stack (native, served by no registry): whether media is encrypted.
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use implements SwigEnum
{
    PJMEDIA_SRTP_DISABLED(0),
    PJMEDIA_SRTP_OPTIONAL(1),
    PJMEDIA_SRTP_MANDATORY(2);

    private final int value;

    pjmedia_srtp_use(int value)
    {
        this.value = value;
    }

    public int swigValue()
    {
        return value;
    }

    public static pjmedia_srtp_use swigToEnum(int value)
    {
        return SwigEnum.find(values(), value);
    }
}
