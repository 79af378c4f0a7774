// Stand-in for the pjsua2 SIP stack (native, served by no registry): the headers of a request.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipHeaderVector
{
    final ArrayList<SipHeader> items = new ArrayList<>();

    public void add(SipHeader item)
    {
        items.add(item);
    }
}
