// Stand-in for the pjsua2 SIP stack (native, served by no registry): what its enums share, a
// value for each constant and the lookup of a constant by its value.
package org.pjsip.pjsua2;

interface SwigEnum
{
    int swigValue();

    /**
     * Throws IllegalArgumentException for a value no constant has.
     */
    static <E extends SwigEnum> E find(E[] constants, int value)
    {
        for(E e : constants)
        {
            if(e.swigValue() == value)
            {
                return e;
            }
        }
        throw new IllegalArgumentException("No constant with value " + value);
    }
}
