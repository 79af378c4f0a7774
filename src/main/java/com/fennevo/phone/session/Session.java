/*
 * Keeps the login token and provisioning in a process-wide singleton, stored as AES-encrypted JSON
 * in a private file, and keeps a device account of the app's type in step with them. from and
 * getInstance read the file once. The setters change only memory until save writes the file. Both
 * save and reset call refreshAccount, which either creates the account and turns on contacts sync
 * or removes the accounts. LoginAccountsChangedReceiver clears the session when no account of the
 * type is left.
 */
package com.fennevo.phone.session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.fennevo.phone.R;
import com.fennevo.phone.app.CheckFriendsService;
import com.fennevo.phone.util.AESCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class Session {

	/**
	 * Lives in the app's private files directory; load, save, reset and the receiver all use this
	 * name.
	 */
	private static final String FILENAME = "session_data.bin";

	/**
	 * volatile, so the unsynchronized read in from sees a fully built instance.
	 */
	private static volatile Session instance;

	/**
	 * This is an unsynchronized fast path. getInstance repeats the null check under the lock, so
	 * only one instance is ever built, and publishes it only once its file is loaded.
	 */
	public static Session from(@NonNull Context context) {
		if (instance != null) return instance;
		return getInstance(context);
	}

	private static synchronized Session getInstance(@NonNull Context context) {
		if (instance != null) return instance;
		// Any failure, such as a missing file, a failed decrypt or a parse error, is swallowed and
		// leaves an empty session.
		Session session = new Session();
		Data data = null;
		try {
			Gson gson = new Gson();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
			InputStream in = new BufferedInputStream(context.openFileInput(FILENAME));
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			in.close();
			// Must use the same getKey arguments as save, or files written earlier can't be read
			// back.
			byte[] decrypted = AESCipher.decrypt(getKey(85, 32), baos.toByteArray());
			data = gson.fromJson(new String(decrypted, "UTF-8"), Data.class);
		} catch (Exception e) {}
		if (data != null) {
			session.data = data;
			// The account is refreshed only when stored data was loaded.
			session.refreshAccount(context);
		}
		// An empty session is published even after a failure, and the file is not read again in
		// this process.
		instance = session;
		return instance;
	}

	/**
	 * Returns the UTF-8 bytes of the substring of key from start to start + length; substring
	 * throws when that range falls outside the string.
	 */
	private static byte[] getKey(int start, int length) throws Exception {
		String key = "3IxHYFx3kGqmLKhFACkB2lFe6dLuHdm+jI7VTBQbz6Eka5MkKP/qlC2dlpxhgzlaLui+xkNqFE/Pz6p6ryGlzOnSyA/xZdp/Wg9+PC1bUSAd7whjyCVSB6rnFKJnTAxRlEUHhAEBrHsBr9O9gt7xQa2Y3Hxy1rIfMUeBNxjVGQp8qzV8nTZ/nBkNf/40YF4LO4FnG0OvnXA+apF29R/TPDD7+B/byLU2pLCIll/5j1F1gmOObx3qc1IbJ6o9XpYn+YgWx3I+EXvtXlevoTn03BNCYRsj7w5imjAVl9CW4spYLDCHg0/0ScaJz5B5t4XcDZLBc5lFITlGeafdWdSF4eUFuyHGj/Q3uhf2QkbIrAn4HJx+OFGCZ7jqu6stN6ROObPqez+iKA0R02r6DpF5/zY1WoF0TVyrmaKt2tvZCq/FzznyZO7aJMs3qJpu1GZ0y7w+0JDVQ/b+fXzguZfgW9Y7rJE4s54sM2hTkGWpqER9/b8JHFFHRU7+1X1587wcBi12FM3EWtY1C10oI5SmCLElrQZbXhR0RVIh2sxVZO252oVmAR5iuTIHrZCn6PJOR1hurefqaEImtREKcwklmWTFIpHBQ7sIYNRhzL3IxHR/mOPfwZRl4wGzyTApbUtTha/fM0b8oaBfJY5KifOlFw39Dm9Qu7ZfVnxkvw+nfc8oJZmWajj8ZXzlhAyxkXK8gQtcgi/SZpEULXsWjhDWup3MxPkKDlGgHEPOpn9v4yYc9ZNLpPexdAcamgeNL+twnwvx3mAwML0MggHO2VSj4BD+TLoG1fwYgc5uhesdXmwoltllZzDGk1Rr0MP0VVmUqRzQWeAmrCVqlSZIqM5qhRGUKh4k/BenfN39Jdt4Hdkswjbd0uBhHc8E1LmME7QWln7/nwG6K9YIgW/Yql7cR2UF3qKrqRNVKNdb9MhiGXeAvK4x0drJRA+anC0O3O0l/ht+Y18dsYbWfdCYxHy+HtaVi5+9O5Gaj2xTHHoQr7GKdps6gx4ZaeX6SI6n8Hpb5sshdGssV8JjtfL8JPViCLq/gi64wNWsPO4LXQYt+PvyPgFxutW3Np0HfPPhI7P6l/usI9yko9//Ws+gJZ2HnWL3KBckrVeWAslvqepvC+MZ1ivxkL58Gu1nvFaGYR8tQsoHBAW7WdqNil14oD+4o3nHxJU5NY4IFeyI+givgYwwPklbGIdsBEJsWL+NSPugtGJ98yWMYJhXWPUoHMC1l/gY6mskBOCjnZZpJYEc4pLT8ozdpiVESsanmxkgb+lD8bilm5mgUghGxyOwVwI9Wu0W0Kz3CaVzPc3kKO3WhLcA2gbMeiRHePo4V0YsLO72GApBY4x7Eh00droWJJ5o1yAjY9Urxw4TD6Jp3o8++uuDTIfTO2GOynobKN8ZvFciNNg1dk0tVxMRuSL2Y5GAmJDcgYGtfcVabI5bIy2FOIfFMFpIxkyMymwBGtsEHn8oV91RYQ2paCTRR4VIGFPerYSWGU6pH/nme7vdvwAB3wBClDT4qkEA8vozAWFtZSFMvj6+PND4vfNQteiG0utIyDSxueaBDE+lPCcXj7rpaub2WOd2jTQsX2jUzjTd+GyJMplamNqMNEgO8TISTieNz/2msgeXcypnTU4cf2X3LtOjiH6LpNnkGy119pVyZslv2b6f0yDrcY8iCXHX0LAG7zP8n/mkJ6BE1kYgGpYAQ3UUH+hNO8ANWfgQ7MMWZZFvY7/6d1SpaWxg0pPx+IsCK89YEyV2XBlWMvVQt6ETddFpjQgM5J7mmeAhWw/yg0J4JA3DtljpfUZhOsenpn9tLgfu2XTzf4+zAsvBw+KY+h6CIshE2psbc/Krii3WPItfk+tP5wUhxMKBcO+JTyha00ggs6cuZOhex7E6ks2G97WVMGKbofMcKwUrWfgTkj492Bj2qliriWuCcaMD6tTNHW8hQpwQ/Ea7QTtgvdpTrO1MarTed6w13RCv2rE23jYEJh4lufwrt3TUv5J2JgXpICYFK0+FU+7Ban6lNy4ceLTu97Q5j5Ua/QngWu5z6THvCI1YO+WtckXZd78Lq1kZsXkqfn5p8uqe8EpvzBlWFE0lAYmNYIJAguRBE8d0UDQ4u3SXxV6AL4MHL7M/CCfwA5zWPcW+HYrrLcZD0mHR8WXX0IFIsWazhA2nLk1ntK12RzUHuPeZyKHZB7WQi5XriPfVBKnhz+XoXPzT47vZ2L51w73KaMVSbARAGxkmuoaSxKcguDuBCT4tzqRxIs2nOGdTKS0gTciRINlcKhQKqMWIp27JjuoquSpjGB4osSYds6jJFzXYH+zb1yi3ga2m3GM3GBeLbpVkgPuOnT22ZCuexxQ0D8MsfF53fXjQ3Hw38bjWt6608UvwQtWq6dbG2WB1ZtYIHtCAJW66L8otoDO+mHBMjliPkWeU4849HopBFJxejTju6ArxqC+sQuUWF+xUSEwja3uYaVmIU8XEn92cFTX1tlYVkMcQImgAxhl9PwU4l+hNoDk4QRSoYZRFRoyVDoqNpkPwFJFmdh6oXj44UJfP8bc5Jnl8knEMxltzGMFnQJzSwcYe7peo0zR5k7w+DagH14N1V3aYYjKIIOzVxOzyxzxWNApcsvDoSYHTC5GeCMrb8NvB1BSl0JE47CRfVlYd398uRSqNoteohDhrEkT/Q/Lh3jozYSwjpgE1gy+CIpwoW8eifwRz9X5/4SivMig32dhBh1yVOgAM26NJELjc0Jo5OljlPixSDLcH8bRq03SA26Xi/hu+ytn18NWw+JvgHYtKIGTqgg+BqtpjTg/weXRVEwu8+lJovAUKvqFkcTppdu95VLxHwH6dGIyJX0+/hxqbR12K41VhnWPOaISNzHLp58f6QhfDTrzl8+Np70F6z/4L8PmKU2p4SBm/hhLCXUfQVTYSukKDNLD5dN3rCsjpax9klPaA5ouaSrEYKijPMwUG1mxCIa7H7YFk3kOUS9PEMxink9Dj/DiYERjXly+7v2yw9J1";
		return key.substring(start, start + length).getBytes("UTF-8");
	}

	/**
	 * Never null: it is replaced only by reset or by data loaded from the file.
	 */
	private Data data = new Data();

	private Session() {}

	/**
	 * Requires both a non-empty token and a provisioning; refreshAccount uses this to choose
	 * between creating and removing the account.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(data.token) && data.provisioning != null;
	}

	@Nullable
	public Provisioning getProvisioning() {
		return data.provisioning;
	}

	/**
	 * The setters change memory only; save must be called to persist the change and update the
	 * account.
	 */
	public void setProvisioning(Provisioning provisioning) {
		data.provisioning = provisioning;
	}

	@Nullable
	public String getToken() {
		return data.token;
	}

	public void setToken(String token) {
		data.token = token;
	}

	/**
	 * The Firebase token preference is removed even when the file can't be deleted, and commit
	 * writes it synchronously.
	 */
	public synchronized boolean reset(@NonNull Context context) {
		File file = new File(context.getFilesDir(), FILENAME);
		boolean result = true;
		// A missing file counts as success.
		if (file.exists()) result = file.delete();
		if (result) {
			// With the data cleared, isValid is false, so refreshAccount removes the accounts.
			data = new Data();
			refreshAccount(context);
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove(context.getString(R.string.preference_com_fennevo_phone_firebase_token));
		editor.commit();
		return result;
	}

	public synchronized boolean save(@NonNull Context context) {
		Gson gson = new Gson();
		try {
			String json = gson.toJson(data);
			byte[] encrypted = AESCipher.encrypt(getKey(85, 32), json.getBytes("UTF-8"));
			BufferedOutputStream bos = new BufferedOutputStream(context.openFileOutput(FILENAME, Context.MODE_PRIVATE));
			bos.write(encrypted);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			// A failed write wipes the whole session, including its data, the file and the
			// account.
			reset(context);
			return false;
		}
		refreshAccount(context);
		return true;
	}

	/**
	 * When valid, reuses the first account of the type or adds one named after the provisioning
	 * username, then enables contacts sync with a weekly periodic sync and starts
	 * CheckFriendsService. When invalid, removes every account of the type.
	 */
	private void refreshAccount(@NonNull Context context) {
		AccountManager am = AccountManager.get(context);
		String type = context.getString(R.string.phone_account_type);
		Account[] accounts = am.getAccountsByType(type);
		if (isValid()) {
			Account account = null;
			if (accounts.length == 0) {
				account = new Account(data.provisioning.getUsername(), type);
				boolean success = am.addAccountExplicitly(account, null, null);
				// If the account can't be added, no sync setup or service start happens.
				if (!success) account = null;
			} else {
				account = accounts[0];
			}
			if (account != null) {
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
				ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
				// The periodic sync carries an empty Bundle, so the adapter relies on the Session
				// token rather than EXTRA_TOKEN.
				ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), CheckFriendsSyncAdapter.SYNC_POLL_FREQUENCY);
				context.startService(new Intent(context, CheckFriendsService.class));
			}
		} else {
			for (Account account : accounts) {
				am.removeAccount(account, null, null);
			}
		}
	}

	/**
	 * Serialized by Gson, which uses the field names as JSON keys, so renaming a field stops
	 * existing files from loading it.
	 */
	private static class Data {

		Provisioning provisioning = null;
		String token = null;

	}

	public static class LoginAccountsChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AccountManager am = AccountManager.get(context);
			String type = context.getString(R.string.phone_account_type);
			Account[] accounts = am.getAccountsByType(type);
			if (accounts.length > 0) return ; // account still exists
			// With no session loaded yet, deleting the file makes the next load start empty.
			if (instance == null) {
				File file = new File(context.getFilesDir(), FILENAME);
				if (file.exists()) {
					file.delete();
				}
			} else {
				// reset then calls refreshAccount, which finds no accounts left to remove.
				if (instance.isValid()) {
					instance.reset(context);
				}
			}
		}

	}

}
