// Stand-in for the pjsua2 SIP stack (native, served by no registry): the settings the endpoint is initialised with.
package org.pjsip.pjsua2;

public class EpConfig
{
    final UaConfig uaConfig = new UaConfig();
    final MediaConfig medConfig = new MediaConfig();

    public UaConfig getUaConfig()
    {
        return uaConfig;
    }

    public MediaConfig getMedConfig()
    {
        return medConfig;
    }

    public void delete()
    {
    }
}
