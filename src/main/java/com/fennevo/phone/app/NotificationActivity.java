/*
 * Shows one notification, chosen by the id in the intent's data URI, marks it read, and offers an
 * optional command button and a delete action. onCreate turns the URI into a provider URI through
 * getNotificationUrl and queries that row. It fills the title and body, sets up the cmd0 button
 * from the row's cmd0 column, and then writes readed=true if the row was unread. The delete item
 * asks for confirmation, deletes the same provider URI and closes the screen. An invalid URI or a
 * missing row finishes the activity at once.
 */
package com.fennevo.phone.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.fennevo.phone.R;
import com.fennevo.phone.content.MailboxContract;

public class NotificationActivity extends AppCompatActivity {
	public static final String CMD_RATING = "rating";
	public static final String CMD_SHARE = "share";
	public static final String CMD_SHARE_NOTIFICATION = "share_notification";

	/**
	 * Menu item id that onOptionsItemSelected matches to open the delete dialog.
	 */
	private static final int ACTION_DELETE = 1;

	private TextView titleTextView;
	private TextView bodyTextView;
	private Button cmd0Button;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem deleteMenuItem = menu.add(0, ACTION_DELETE, 0,
				R.string.delete);
		deleteMenuItem.setIcon(R.drawable.ic_delete_white_24dp);
		// The delete icon always shows in the action bar instead of the overflow menu.
		MenuItemCompat.setShowAsAction(deleteMenuItem,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case ACTION_DELETE: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete);
			builder.setMessage(R.string.delete_this_notification);
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.delete,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The URI is worked out again from the intent. The delete runs only
							// when the URI is valid, but the activity finishes in either case.
							Uri uri = getNotificationUrl();

							if (uri != null) {
								getContentResolver().delete(uri, null, null);
							}

							finish();
						}
					});
			builder.create().show();
		}
			break;

		// The Up button only finishes this activity; it does not navigate to a parent.
		case android.R.id.home:
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	protected boolean setupCmdButton(@NonNull Button button, String strCmd) {
		// Hidden first, so every false return leaves the button hidden.
		button.setVisibility(View.GONE);

		if (TextUtils.isEmpty(strCmd)) {
			return false;
		}

		Uri uriCmd = Uri.parse(strCmd);

		if (uriCmd == null
				|| !getString(R.string.phone_uri_scheme).equals(
						uriCmd.getScheme())) {
			return false;
		}

		String cmd = uriCmd.getHost();

		if (CMD_SHARE.equals(cmd)) {
			button.setText(R.string.share);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Application.sendGoogleAnalyticsEvent(
							"notification_detail", "command", null, null);

					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.phone_app_name));
					share.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.phone_app_google_play_url));

					try {
						startActivity(Intent.createChooser(share,
								getString(R.string.share)));
					} catch (Exception ex) {
						// Ignore
					}

				}
			});

			button.setVisibility(View.VISIBLE);

			return true;
		}

		if (CMD_RATING.equals(cmd)) {
			button.setText(R.string.rate_it);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Application.sendGoogleAnalyticsEvent(
							"notification_detail", "command", null, null);

					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(getString(R.string.phone_app_google_play_url)));
						startActivity(intent);
					} catch (Exception ex) {
						// Ignore
					}
				}
			});

			button.setVisibility(View.VISIBLE);

			return true;
		}

		if (CMD_SHARE_NOTIFICATION.equals(cmd)) {
			// The text views are read when the button is set up, so onCreate must fill the title
			// and body before calling this method.
			final CharSequence title = titleTextView.getText();
			final CharSequence body = bodyTextView.getText();

			if (title == null || body == null) {
				return false;
			}

			button.setText(R.string.share_notification);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Application.sendGoogleAnalyticsEvent(
							"notification_detail", "command", null, null);

					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_SUBJECT, title.toString());
					// The shared text is the title, a blank line, then the body.
					share.putExtra(Intent.EXTRA_TEXT, title.toString() + "\n\n"
							+ body.toString());

					try {
						startActivity(Intent.createChooser(share,
								getString(R.string.share)));
					} catch (Exception ex) {
						// Ignore
					}

				}
			});

			button.setVisibility(View.VISIBLE);

			return true;
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		titleTextView = findViewById(R.id.title);
		bodyTextView = findViewById(R.id.body);
		cmd0Button = findViewById(R.id.cmd0);

		ContentResolver cr = getContentResolver();
		Uri uri = getNotificationUrl();
		// A missing, foreign or non-numeric data URI gives null, and the activity closes before
		// any query.
		if (uri == null) {
			finish();
			return;
		}

		Cursor cursor = cr.query(uri, null, null, null, null);

		// An empty result or a null cursor closes the cursor if there is one and ends the
		// activity.
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			finish();
			return;
		}

		String title = cursor.getString(cursor
				.getColumnIndex("title"));
		titleTextView.setText(title);

		String body = cursor.getString(cursor
				.getColumnIndex("body"));
		bodyTextView.setText(body);
		// Runs after setText so that web addresses, emails and phone numbers in the body become
		// clickable.
		Linkify.addLinks(bodyTextView, Linkify.ALL);

		String strCmd0 = cursor.getString(cursor
				.getColumnIndex("cmd0"));
		// Called after both text views are filled, which the share_notification command needs.
		setupCmdButton(cmd0Button, strCmd0);

		// Read before the cursor closes. The update runs only for unread rows, so opening a
		// notification again writes nothing.
		int readed = cursor.getInt(cursor
				.getColumnIndex("readed"));
		cursor.close();
		if (readed == 0) {
			ContentValues values = new ContentValues();
			values.put("readed", true);
			cr.update(uri, values, null, null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Application.sendGoogleAnalyticsScreenView("/app/notification_detail");
	}

	private long getNotificationId() {
		Uri uri = getIntent().getData();

		if (uri == null
				|| !getString(R.string.phone_uri_scheme).equals(
						uri.getScheme())
				|| !getString(R.string.phone_uri_host_notification).equals(
						uri.getHost())) {
			return -1;
		}

		try {
			return Long.valueOf(uri.getLastPathSegment());
		} catch (Exception ex) {
		}

		return -1;
	}

	/**
	 * Appends the id to the provider's notifications URI, for example id 42 gives that URI plus
	 * /42; the sentinel -1 gives null.
	 */
	private Uri getNotificationUrl() {
		long notificationId = getNotificationId();
		if (notificationId == -1) {
			return null;
		}

		return Uri.withAppendedPath(
				MailboxContract.Notifications.getUri(this),
				Long.toString(notificationId));
	}
}
