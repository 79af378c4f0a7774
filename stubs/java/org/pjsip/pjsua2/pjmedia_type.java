// Stand-in for the pjsua2 SIP stack (native, served by no registry): the kinds of media stream.
package org.pjsip.pjsua2;

public enum pjmedia_type implements SwigEnum
{
    PJMEDIA_TYPE_NONE(0),
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2);

    private final int value;

    pjmedia_type(int value)
    {
        this.value = value;
    }

    public int swigValue()
    {
        return value;
    }

    public static pjmedia_type swigToEnum(int value)
    {
        return SwigEnum.find(values(), value);
    }
}
