/*
 * Collects every phone number in the contacts provider, sends them with the session token to
 * CheckFriendsClient, and rebuilds this account's raw contacts from the numbers the server
 * returns. onPerformSync runs on the sync thread and turns it into a looper thread. It posts the
 * client call to the main thread, and the result callback posts back to the sync thread, which
 * writes the contacts and then quits the loop so that onPerformSync can return. The token comes
 * from Session at construction, or from the sync extras when that is empty.
 */
package com.fennevo.phone.session;

import android.Manifest;
import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.fennevo.phone.api.mapp.CheckFriendsClient;
import com.fennevo.phone.content.contacts.ContactsDAO;
import com.fennevo.phone.content.contacts.PhoneLookup;
import com.fennevo.phone.content.contacts.FennevoPhone;

import egle.android.util.ResultAsyncTask;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Handle the transfer of data between a server and an
 * app, using the Android sync adapter framework.
 */
public class CheckFriendsSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * 60 * 60 * 24 * 7 = 604800; Session passes it to ContentResolver.addPeriodicSync, which takes
	 * seconds.
	 */
	public static final long SYNC_POLL_FREQUENCY = 60 * 60 * 24 * 7; // 1 week (in seconds)
	/**
	 * Key in the sync extras Bundle, read only while no session token is held.
	 */
	public static final String EXTRA_TOKEN = "token";
	/**
	 * NORMALIZED_NUMBER is read from Jelly Bean on, and NUMBER on older releases.
	 */
	private static final String[] PROJECTION = new String[] {
		Phone._ID,
		Phone.NORMALIZED_NUMBER,
		Phone.NUMBER
	};
	/**
	 * Kept across syncs: once it is non-empty, the extras are no longer consulted.
	 */
	private String token;

	public CheckFriendsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		init(context);
	}

	/**
	 * Set up the sync adapter; parallel syncs are always disabled.
	 */
	public CheckFriendsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		// The allowParallelSyncs argument is ignored and false is passed instead.
		super(context, autoInitialize, false);
		init(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
							  ContentProviderClient provider, SyncResult syncResult) {
		// Without WRITE_CONTACTS the sync returns without flagging any error in syncResult.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) return ;
		if (TextUtils.isEmpty(token)) {
			token = extras.getString(EXTRA_TOKEN, null);
			if (TextUtils.isEmpty(token)) return ;
		}
		Cursor cursor;
		try {
			// The selection keeps only Data rows of the phone mimetype.
			cursor = provider.query(Data.CONTENT_URI, PROJECTION, Phone.MIMETYPE + " = ?", new String[] { Phone.CONTENT_ITEM_TYPE }, null);
		} catch (RemoteException e) {
			syncResult.databaseError = true;
			return ;
		}
		if (cursor == null) {
			syncResult.databaseError = true;
			return ;
		}
		// Sized to the row count; rows whose number is null are skipped, so the list may end up
		// shorter.
		ArrayList<String> normalizeds = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			String normalized;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				normalized = cursor.getString(cursor.getColumnIndex(Phone.NORMALIZED_NUMBER));
			} else {
				normalized = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				if (normalized != null) {
					normalized = ContactsDAO.normalizeNumber(normalized);
				}
			}
			if (normalized != null) {
				// All plus signs are removed, so "+33612345678" is sent as "33612345678"; a single
				// plus is put back when DATA2 is written.
				normalized = StringUtils.replace(normalized, "+", "");
				normalizeds.add(normalized);
			}
		}
		cursor.close();
		// With no numbers, nothing is sent and no looper is prepared.
		if (normalizeds.size() == 0) return ;
		String[] phoneNumbers = normalizeds.toArray(new String[normalizeds.size()]);
		// Gives the sync thread a looper so that the result can be handled back on this thread.
		Looper.prepare();
		final Looper looper = Looper.myLooper();
		Handler handler = new Handler(looper);
		// This first task runs only once Looper.loop starts below.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// CheckFriendsClient.execute is started from the main thread.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						CheckFriendsClient.execute(getContext(), token, phoneNumbers, new ResultAsyncTask.OnResultListener<String[]>() {
							@Override
							public void onResult(ResultAsyncTask<String[]> task, final String[] result) {
								// Moves result handling back onto the sync thread's looper, where
								// the provider client is used.
								Handler myHandler = new Handler(looper);
								myHandler.post(new Runnable() {
									@Override
									public void run() {
										// A null result leaves the existing contacts untouched and
										// just ends the loop.
										if (result != null) {
											Context context = getContext();
											String accountName = account.name;
											String type = account.type;
											String mimetype = FennevoPhone.getMimeType(context);
											if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(type)) return ;
											try {
												// Every row with this app's mimetype and every raw
												// contact of the account is deleted, then rebuilt
												// from the result. An empty result therefore clears
												// them all. As the sync adapter, the raw contacts are
												// removed instead of only marked deleted.
												provider.delete(Data.CONTENT_URI, Data.MIMETYPE + " = ?", new String[] { mimetype });
												provider.delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
														RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ?", new String[] { type, accountName });
												if (result.length > 0) {
													ArrayList<ContentProviderOperation> operations = new ArrayList<>();
													for (String normalized : result) {
														// Numbers with no local match produce no contact.
														PhoneLookup record = ContactsDAO.lookupPhone(context, normalized);
														if (record != null) {
															// index of the raw contact insert, referenced by the data rows below
															int rawContactIndex = operations.size();
															operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
																	.withValue(RawContacts.ACCOUNT_TYPE, type)
																	.withValue(RawContacts.ACCOUNT_NAME, accountName)
																	.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT)
																	.build());
															operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
																	.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
																	.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
																	.withValue(StructuredName.DISPLAY_NAME, record.getDisplayName())
																	.build());
															operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
																	.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
																	.withValue(Data.MIMETYPE, mimetype)
																	.withValue(Data.DATA1, type)
																	.withValue(Data.DATA2, "+" + normalized)
																	.build());
														}
													}
													// Only the inserts are batched; the deletes above
													// have already run on their own.
													provider.applyBatch(operations);
												}
											} catch (Exception e) {
												// Reported as a soft error, so the sync manager runs the
												// sync again and the deleted rows are rebuilt.
												syncResult.stats.numIoExceptions++;
											}
										}
										// Ends Looper.loop, which lets onPerformSync return.
										looper.quit();
									}
								});
							}
						});
					}
				});
			}
		});
		// Blocks the sync thread until looper.quit is called from the result handler.
		Looper.loop();
	}

	private void init(@NonNull Context context) {
		// May be null when no session token is stored.
		token = Session.from(context).getToken();
	}

}
