// Stand-in for the pjsua2 SIP stack (native, served by no registry): the SIP transports.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e
{
    PJSIP_TRANSPORT_UNSPECIFIED(0),
    PJSIP_TRANSPORT_UDP(1),
    PJSIP_TRANSPORT_TCP(2),
    PJSIP_TRANSPORT_TLS(3);

    private final int value;

    pjsip_transport_type_e(int value)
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
    public static pjsip_transport_type_e swigToEnum(int value)
    {
        for(pjsip_transport_type_e e : values())
        {
            if(e.value == value)
            {
                return e;
            }
        }
        throw new IllegalArgumentException("No pjsip_transport_type_e with value " + value);
    }
}
