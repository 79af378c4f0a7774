package es.lorrarex;

import com.fennevo.phone.api.mapp.ProvisioningClient;
import com.fennevo.phone.api.mapp.TokenClient;
import com.fennevo.phone.api.mapp.ValidateClient;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.session.Session;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A session as sign-up leaves it: the app's own clients validate a number with the stand-in
 * server, trade the SMS code for a token and the token for the provisioning, and the session is
 * saved.
 */
public final class SignUp {

    public static Session session(String number) throws Exception {
        String token = token(number);
        AtomicReference<Provisioning> provisioning = new AtomicReference<>();
        ProvisioningClient.execute(Host.app(), token, (task, result) -> provisioning.set(result));
        Host.await(() -> provisioning.get() != null, Duration.ofSeconds(10));
        Session session = Session.from(Host.app());
        session.setToken(token);
        session.setProvisioning(provisioning.get());
        session.save(Host.app());
        return session;
    }

    /**
     * A token of the stand-in server for the number (E.164 without '+').
     */
    public static String token(String number) throws Exception {
        MappServerProcess.start();
        AtomicReference<Integer> validated = new AtomicReference<>();
        ValidateClient.execute(Host.app(), "+" + number, (task, code) -> validated.set(code));
        Host.await(() -> validated.get() != null, Duration.ofSeconds(10));
        String sms = MappServerProcess.sms(number);
        AtomicReference<String> token = new AtomicReference<>();
        TokenClient.execute(Host.app(), sms.substring(sms.lastIndexOf(' ') + 1), (task, result) -> token.set(result));
        Host.await(() -> token.get() != null, Duration.ofSeconds(10));
        return token.get();
    }

    private SignUp() { }
}
