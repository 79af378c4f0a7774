// Stand-in for the pjsua2 SIP stack (native, served by no registry): the SIP transports.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e implements SwigEnum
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

    public static pjsip_transport_type_e swigToEnum(int value)
    {
        return SwigEnum.find(values(), value);
    }
}
