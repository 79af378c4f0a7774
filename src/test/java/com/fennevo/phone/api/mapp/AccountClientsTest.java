/*
 * Robolectric tests of the account API clients against the test server: a payment that is recorded
 * and raises the balance, and the server's refusal of an unknown token and of a wrong app key.
 * Each test starts from a fresh app process. Each client reports through a callback that fills an
 * AtomicReference, and await polls that reference for up to ten seconds.
 */
package com.fennevo.phone.api.mapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fennevo.phone.content.Payment;
import com.fennevo.phone.session.Provisioning;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.SignUp;

import java.security.InvalidParameterException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import egle.android.util.ResultAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AccountClientsTest {

    @Before
    public void setUp() throws Exception {
        // A fresh process per test keeps accounts and sessions from one test out of the next.
        AppProcess.fresh();
    }

    /**
     * Waits for a non-null value, so a callback that sets null is never seen as done. That is why
     * the refusal test stores the task rather than its null result.
     */
    private static <T> T await(AtomicReference<T> result) {
        Host.await(() -> result.get() != null, Duration.ofSeconds(10));
        return result.get();
    }

    @Test
    public void aPaymentIsRecordedAndRaisesTheBalance() throws Exception {
        String token = SignUp.token("34600200001");
        AtomicReference<Payment> payment = new AtomicReference<>();
        // A recurrent payment of 12.5; the callback stores the Payment the server returns.
        PaymentClient.execute(Host.app(), token, PaymentClient.Type.RECURRENT, 12.5f, (task, result) -> payment.set(result));
        assertEquals(12.5f, await(payment).getAmount(), 0f);
        assertEquals("RECURRENT", payment.get().getType());
        assertNotNull(payment.get().getId());
        assertNotNull(payment.get().getCustomerTransactionOkUrl());

        AtomicReference<String> balance = new AtomicReference<>();
        BalanceClient.execute(Host.app(), token, (task, result) -> balance.set(result));
        // A single 12.5 payment on a new account shows as "12.50", with two decimals.
        assertEquals("12.50", await(balance));

        try {
            // A negative amount must be rejected by execute itself with InvalidParameterException.
            // The callback's fail() would catch a request that got sent anyway.
            PaymentClient.execute(Host.app(), token, PaymentClient.Type.PREPAID, -1f, (task, result) -> fail());
            fail();
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void theServerRefusesAnUnknownTokenAndAWrongAppKey() throws Exception {
        // Signs up a real account, so the 403 comes from the made-up token and not from an empty
        // server.
        SignUp.token("34600200002");
        AtomicReference<ResultAsyncTask<Provisioning>> provisioning = new AtomicReference<>();
        // The callback asserts that the result is null and keeps the task, whose response code is
        // read next.
        ProvisioningClient.execute(Host.app(), "not-a-token", (task, result) -> {
            assertNull(result);
            provisioning.set(task);
        });
        assertEquals(403, ((ProvisioningClient) await(provisioning)).getResponseCode());

        AtomicReference<ResultAsyncTask<String>> token = new AtomicReference<>();
        // TokenClient is built directly so that it can carry an app key the server does not know.
        // Its URL is the client base URL plus "/mapp/token".
        new TokenClient("not-the-app", "123456", null,
                new java.net.URL(com.fennevo.phone.api.Client.getBaseUrlString(Host.app()) + "/mapp/token"), (task, result) -> {
            assertNull(result);
            token.set(task);
        }).execute();
        assertEquals(403, ((TokenClient) await(token)).getResponseCode());
    }
}
