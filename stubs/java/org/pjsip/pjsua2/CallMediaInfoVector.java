// Stand-in for the pjsua2 SIP stack (native, served by no registry): the media of a call.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector
{
    final ArrayList<CallMediaInfo> items = new ArrayList<>();

    public CallMediaInfo get(int index)
    {
        return items.get(index);
    }

    public int size()
    {
        return items.size();
    }
}
