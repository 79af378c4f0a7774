// Stand-in for the pjsua2 SIP stack (native, served by no registry): minimum, maximum and mean of a sampled value.
package org.pjsip.pjsua2;

public class MathStat
{
    int min;
    int max;
    int mean;

    public int getMin()
    {
        return min;
    }

    public int getMax()
    {
        return max;
    }

    public int getMean()
    {
        return mean;
    }
}
