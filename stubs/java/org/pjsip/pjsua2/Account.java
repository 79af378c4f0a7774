// Stand-in for the pjsua2 SIP stack (native, served by no registry): a SIP account. The registrar
// accepts an account that has credentials.
package org.pjsip.pjsua2;

public class Account
{
    AccountConfig config;
    private pjsip_status_code regStatus;
    private boolean regActive;
    private int regExpiresSec;

    public void create(AccountConfig config) throws Exception
    {
        if(Endpoint.instance == null || !Endpoint.instance.isStarted())
        {
            throw new Exception("Library not started");
        }
        String idUri = config.idUri;
        // Only a bare sip:user@host passes here, whereas pjsua2 also accepts a URI with a quoted
        // display name before <sip:user@host>.
        if(idUri == null || !idUri.matches("sip:[^@\\s]+@[^@\\s]+"))
        {
            throw new Exception("Invalid account URI: " + idUri);
        }
        this.config = config;
        if(config.regConfig.registerOnAdd)
        {
            setRegistration(true);
        }
    }

    /**
     * Sends REGISTER, or an unregistration when renew is false; onRegState follows.
     */
    public void setRegistration(boolean renew) throws Exception
    {
        if(config == null)
        {
            throw new Exception("Account not created");
        }
        if(config.regConfig.registrarUri == null)
        {
            throw new Exception("No registrar");
        }
        final boolean active = renew;
        final int expires = renew ? config.regConfig.timeoutSec : 0;
        Endpoint.log("REGISTER " + config.regConfig.registrarUri + " From: " + config.idUri + " Expires: " + expires);
        Endpoint.instance.handler.post(new Runnable()
        {
            public void run()
            {
                // The outcome is decided locally, without contacting the registrar as pjsua2 does:
                // 200 once any credential was added, 403 otherwise.
                boolean accepted = !config.sipConfig.authCreds.items.isEmpty();
                regStatus = accepted ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_FORBIDDEN;
                regActive = accepted && active;
                regExpiresSec = regActive ? expires : 0;
                onRegState(new OnRegStateParam());
            }
        });
    }

    public AccountInfo getInfo() throws Exception
    {
        if(config == null)
        {
            throw new Exception("Account not created");
        }
        AccountInfo info = new AccountInfo();
        info.regStatus = regStatus;
        info.regIsConfigured = config.regConfig.registrarUri != null;
        info.regIsActive = regActive;
        info.regExpiresSec = regExpiresSec;
        return info;
    }

    public void delete()
    {
        config = null;
    }

    public void onRegState(OnRegStateParam prm)
    {
    }

    public void onIncomingCall(OnIncomingCallParam prm)
    {
    }

    public void onInstantMessage(OnInstantMessageParam prm)
    {
    }
}
