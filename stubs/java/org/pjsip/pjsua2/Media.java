// Stand-in for the pjsua2 SIP stack (native, served by no registry): a port of the conference bridge.
package org.pjsip.pjsua2;

public class Media
{
}
