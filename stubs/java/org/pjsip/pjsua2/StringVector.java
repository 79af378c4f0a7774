// Stand-in for the pjsua2 SIP stack (native, served by no registry): a list of strings.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector
{
    final ArrayList<String> items = new ArrayList<>();

    public void add(String item)
    {
        items.add(item);
    }
}
