// Stand-in for the pjsua2 SIP stack (native, served by no registry): whether media is encrypted.
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use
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

    /**
     * Throws IllegalArgumentException for a value no constant has.
     */
    public static pjmedia_srtp_use swigToEnum(int value)
    {
        for(pjmedia_srtp_use e : values())
        {
            if(e.value == value)
            {
                return e;
            }
        }
        throw new IllegalArgumentException("No pjmedia_srtp_use with value " + value);
    }
}
