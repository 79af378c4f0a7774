// Stand-in for the pjsua2 SIP stack (native, served by no registry): the argument of Call.onCallMediaState.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam
{
}
