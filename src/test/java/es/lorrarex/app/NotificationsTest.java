/*
 * Tests the notification mailbox. store() inserts a row through the content resolver, using the
 * same bundle-to-content-values conversion the action notification service uses, with a title, a
 * body and an optional cmd0 command. Rows are reached through the dialer's mailbox tab, or by
 * opening NotificationActivity on a deep link that ends in the row id. readed() reads a row's read
 * flag back and style() reads a list row's text style, which is how the tests see the read state
 * change.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


import com.fennevo.phone.app.NofificationListFragment;
import com.fennevo.phone.content.MailboxContract;
import com.fennevo.phone.notification.ActionNotification;
import com.fennevo.phone.notification.ActionNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.R;
import es.lorrarex.SignUp;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        SignUp.session("34601100001");
    }

    /** A mailbox row as the action notification service stores it. */
    private static Uri store(String title, String cmd0) {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("title", title);
        // The body starts with "About " plus the title, which the share_notification case checks
        // in the shared text.
        bundle.putString("body", "About " + title + " http://www.lorrarex.example");
        bundle.putString("cmd0", cmd0);
        // The returned URI ends in the row id; open() builds its deep link from that segment, and
        // readed() queries the URI directly.
        return Host.app().getContentResolver().insert(MailboxContract.Notifications.getUri(Host.app()),
                ActionNotificationService.getContentValues(ActionNotification.fromBundle(bundle)));
    }

    private static NotificationActivity open(Uri row) {
        return Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://notification/" + row.getLastPathSegment())));
    }

    private static int readed(Uri row) {
        Cursor cursor = Host.app().getContentResolver().query(row, null, null, null, null);
        // Gives -1 when the query finds no row, so a deleted row is told apart from an unread row
        // (0) and a read row (1).
        return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("readed")) : -1;
    }

    private static int style(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.text)).getTypeface();
        // A TextView with no typeface set counts as normal style.
        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
    }

    @Test
    public void theTabListsTheMailboxAndOpensANotificationWhichIsThenRead() {
        Uri first = store("Welcome", null);
        store("Rates", "lorrarex://rating");
        // Tab index 5 of the dialer pages hosts the notification list.
        ListView list = DialerPages.open(5, NofificationListFragment.class).getListView();
        ListView mailbox = list;
        Host.await(() -> mailbox.getAdapter().getCount() == 2, Duration.ofSeconds(5));
        // With two rows the later-stored one is at position 0, so position 1 holds "Welcome", the
        // first stored.
        View row = mailbox.getAdapter().getView(1, null, mailbox);
        assertEquals("Welcome", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // An unread row is shown in bold.
        assertEquals(Typeface.BOLD, style(row));

        mailbox.performItemClick(row, 1, mailbox.getAdapter().getItemId(1));
        NotificationActivity activity = Host.start(Host.nextStarted());
        assertEquals("Welcome", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // A null command hides the command button.
        assertEquals(View.GONE, activity.findViewById(R.id.cmd0).getVisibility());
        // Opening the notification marks its row read, so the flag reads 1.
        assertEquals(1, readed(first));
        // The list refreshes asynchronously, so this waits until the row's style drops from bold
        // to normal.
        Host.await(() -> style(mailbox.getAdapter().getView(1, null, mailbox)) == Typeface.NORMAL, Duration.ofSeconds(5));
        assertEquals(Typeface.NORMAL, style(mailbox.getAdapter().getView(1, null, mailbox)));
    }

    @Test
    public void aNotificationIsDeletedOnRequest() {
        Uri row = store("Old", null);
        NotificationActivity activity = open(row);
        // Menu item 1 asks for deletion, which only happens once the confirmation dialog's
        // positive button is clicked.
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
        assertEquals(-1, readed(row));
        // Opening a row that no longer exists finishes the activity at once.
        assertTrue(open(row).isFinishing());
    }

    @Test
    public void theButtonRunsTheCommand() {
        Button share = open(store("Share", "lorrarex://share")).findViewById(R.id.cmd0);
        share.performClick();
        // The share command starts a chooser; the wrapped EXTRA_INTENT carries the store URL as
        // its text.
        Intent sent = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Host.app().getString(R.string.phone_app_google_play_url), sent.getStringExtra(Intent.EXTRA_TEXT));

        open(store("Rates", "lorrarex://rating")).findViewById(R.id.cmd0).performClick();
        // The rating command opens the store URL directly as the intent's data.
        assertEquals(Uri.parse(Host.app().getString(R.string.phone_app_google_play_url)), Host.nextStarted().getData());

        open(store("News", "lorrarex://share_notification")).findViewById(R.id.cmd0).performClick();
        sent = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // share_notification shares the title, a blank line and then the body, e.g. "News\n\nAbout
        // News ...".
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("News\n\nAbout News"));

        NotificationActivity account = open(store("Balance", "lorrarex://to/account"));
        Button button = account.findViewById(R.id.cmd0);
        assertEquals(account.getString(R.string.go_to_my_account), button.getText().toString());
        button.performClick();
        assertEquals(DialerActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // Before opening the dialer, the account command stores page 3 as the last page and
        // finishes the notification.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(account).getInt(DialerActivity.PREFERENCE_LAST_PAGE, -1));
        assertTrue(account.isFinishing());

        // A plain web address is not one of the app's commands, so the button stays hidden.
        assertEquals(View.GONE, open(store("Web", "https://www.lorrarex.example")).findViewById(R.id.cmd0).getVisibility());
    }
}
