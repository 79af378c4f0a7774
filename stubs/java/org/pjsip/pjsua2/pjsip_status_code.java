// Stand-in for the pjsua2 SIP stack (native, served by no registry): the SIP status codes the app meets.
package org.pjsip.pjsua2;

/**
 * Maps SIP status codes to constants; swigToEnum throws for unlisted ones like 404, which pjsua2
 * defines.
 */
public enum pjsip_status_code implements SwigEnum
{
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_OK(200),
    PJSIP_SC_PAYMENT_REQUIRED(402),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_TOO_MANY_HOPS(483),
    PJSIP_SC_ADDRESS_INCOMPLETE(484),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_NOT_ACCEPTABLE_HERE(488),
    PJSIP_SC_NOT_IMPLEMENTED(501),
    PJSIP_SC_BAD_GATEWAY(502),
    PJSIP_SC_SERVICE_UNAVAILABLE(503),
    PJSIP_SC_SERVER_TIMEOUT(504),
    PJSIP_SC_DECLINE(603),
    PJSIP_SC_DOES_NOT_EXIST_ANYWHERE(604);

    private final int value;

    pjsip_status_code(int value)
    {
        this.value = value;
    }

    public int swigValue()
    {
        return value;
    }

    public static pjsip_status_code swigToEnum(int value)
    {
        return SwigEnum.find(values(), value);
    }
}
