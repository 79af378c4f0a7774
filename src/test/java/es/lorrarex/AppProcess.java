package es.lorrarex;

import com.fennevo.phone.app.CheckFriendsService;
import com.fennevo.phone.graphics.LetterTileDrawable;
import com.fennevo.phone.notification.MessagingService;
import com.fennevo.phone.session.Session;
import com.fennevo.phone.sip.SipManager;

import org.pjsip.pjsua2.Endpoint;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's process as Android gives it: Robolectric keeps one JVM for all the tests, so what a
 * process holds in memory (the loaded session, the SIP stack, the push token) is dropped here, and
 * only what the app saved stays.
 */
public final class AppProcess {

    public static void fresh() throws Exception {
        Host.endProcess();
        clear(Session.class, "instance");
        clear(MessagingService.class, "currentToken", "isRegistrationClientExecuting");
        clear(CheckFriendsService.class, "checkFriendsSyncAdapter");
        clear(LetterTileDrawable.class, "colors");
        clear(Endpoint.class, "instance");
        // the SIP manager is a singleton held in a final field: its state is renewed in place
        Field holder = Class.forName(SipManager.class.getName() + "$SingletonHolder").getDeclaredField("INSTANCE");
        holder.setAccessible(true);
        Constructor<SipManager> constructor = SipManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        SipManager fresh = constructor.newInstance();
        for (Field field : SipManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(holder.get(null), field.get(fresh));
            }
        }
    }

    private static void clear(Class<?> cls, String... names) throws Exception {
        for (String name : names) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    private AppProcess() { }
}
