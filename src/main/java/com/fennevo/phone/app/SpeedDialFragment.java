/*
 * Shows up to twenty recently dialed numbers that have a contact name, as a grid of tiles. Tapping
 * a tile's photo passes its number to callPhoneNumber, and the detail button opens the matching
 * contact. onStart binds the one adapter to the grid and starts or restarts the cursor loader. The
 * loader callbacks read outgoing call-log rows newest first, merge rows whose numbers normalize
 * alike, and swap the new list into the adapter. Each tile keeps a Holder that handles clicks for
 * the item it currently shows and takes asynchronous photo results, keyed by the contact URI it
 * last asked for.
 */
package com.fennevo.phone.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fennevo.phone.R;
import com.fennevo.phone.content.CallLogContract;
import com.fennevo.phone.content.contacts.Contact;
import com.fennevo.phone.content.contacts.ContactsDAO;
import com.fennevo.phone.content.contacts.Phone;
import com.fennevo.phone.content.contacts.PhoneLookup;
import com.fennevo.phone.graphics.LetterTileDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpeedDialFragment extends CallerFragment {

	private static final int RECENTS_LOADER = 0;
	/**
	 * Caps distinct tiles, not rows read: onLoadFinished stops reading the cursor once this many
	 * items exist, so merged duplicate rows don't count toward it.
	 */
	private static final int LIMIT = 20;
	/**
	 * Every column read by getColumnIndex in onLoadFinished must stay in this projection, or that
	 * read fails and the catch there ends the load early.
	 */
	private static final String []
			CALLS_PROJECTION = new String[] {
			CallLogContract.Calls._ID,
			CallLogContract.Calls.NUMBER,
			CallLogContract.Calls.DATE,
			CallLogContract.Calls.CACHED_NAME,
			CallLogContract.Calls.CACHED_LOOKUP_URI,
			CallLogContract.Calls.CACHED_NUMBER_TYPE,
			CallLogContract.Calls.CACHED_NUMBER_LABEL
	};

	/**
	 * The adapter lives as long as the fragment; onLoadFinished and onLoaderReset replace its list
	 * and then notify it.
	 */
	private Adapter adapter = new Adapter();

	private RecentsLoaderCallbacks recentsLoaderCallbacks = new RecentsLoaderCallbacks();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each attach starts from an empty list, so the grid shows its empty view until the first
		// load arrives.
		this.adapter.items = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// With no parent passed, the fragment container decides the view's size rather than the
		// layout's root layout attributes.
		return inflater.inflate(R.layout.fragment_speed_dial, null);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((GridView)view.findViewById(R.id.grid)).setEmptyView(view.findViewById(R.id.empty));
	}

	@Override
	public void onStart() {
		super.onStart();

		GridView gridView = (GridView)getView().findViewById(R.id.grid);

		gridView.setAdapter(this.adapter);

		// setNestedScrollingEnabled only exists from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			gridView.setNestedScrollingEnabled(true);
		}

		// Runs on every start, so the call log is queried again each time the fragment becomes
		// visible.
		reloadData();
	}

	private void reloadData() {
		if (getActivity() == null) {
			// not attached
			return;
		}

		LoaderManager loaderManager = getLoaderManager();
		// The first start creates the loader; later starts use restartLoader, so the query runs
		// again instead of handing back the cursor already loaded.
		if (loaderManager.getLoader(RECENTS_LOADER) == null) {
			loaderManager.initLoader(RECENTS_LOADER, null, this.recentsLoaderCallbacks);
		}
		else {
			loaderManager.restartLoader(RECENTS_LOADER, null, this.recentsLoaderCallbacks);
		}
	}

	private class Adapter extends BaseAdapter {

		/**
		 * The whole list is replaced rather than changed in place; getView always indexes into
		 * whichever list is current.
		 */
		List<Item> items = new ArrayList<>();

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int i) {
			return this.items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return this.items.get(i).id;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			Context context = viewGroup.getContext();
			Holder holder;

			if (view == null) {
				Resources resources = context.getResources();

				view = LayoutInflater.from(context).inflate(R.layout.grid_view_item_favorite, null);

				// Splits the grid's measured width into two columns after taking off three item
				// spacings. For example, 1080 px with 16 px spacing gives (1080 - 48) / 2 = 516
				// wide and 516 * 3 / 4 = 387 high.
				int w = (viewGroup.getMeasuredWidth() - ((int) resources.getDimension(R.dimen.recents_grid_view_item_spacing) * 3)) / 2;
				view.setLayoutParams(new AbsListView.LayoutParams(w, w * 3 / 4));

				holder = new Holder();

				holder.photoImageView = view.findViewById(R.id.photo);
				holder.nameTextView = view.findViewById(R.id.name);
				holder.typeTextView = view.findViewById(R.id.type);
				holder.detailImageButton = view.findViewById(R.id.detail);

				// One holder listens to both the photo and the detail button; onClick tells them
				// apart by comparing view identity.
				holder.photoImageView.setOnClickListener(holder);
				holder.detailImageButton.setOnClickListener(holder);

				view.setTag(holder);
			}
			else {
				holder = (Holder)view.getTag();
			}

			// Recycled views are bound to the new item here, so clicks and photo results refer to
			// the tile's current position.
			holder.item = this.items.get(i);

			// set name
			holder.nameTextView.setText(holder.item.name);

			// set type
			if (holder.item.type.length() > 0) {
				// type holds the label from Phone.getTypeString; when it is empty, the raw number
				// is shown in its place.
				holder.typeTextView.setText(holder.item.type);
			}
			else {
				holder.typeTextView.setText(holder.item.number);
			}

			// set photo
			LetterTileDrawable letterTileDrawable = new LetterTileDrawable(context.getResources());
			// The letter tile is set first as a placeholder; onBitmapLoaded replaces it if a photo
			// arrives for this same contact.
			letterTileDrawable.setOffset(-0.1f);
			letterTileDrawable.setScale(0.75f);
			letterTileDrawable.setContactDetails(holder.item.name, holder.item.lookup);
			holder.photoImageView.setImageDrawable(letterTileDrawable);

			// load the contact photo into the holder; a tile with no lookup matches no pending load
			holder.contactUri = null;
			if (holder.item.lookup != null) {
				// The URI stored here is what onBitmapLoaded compares against, so a photo that was
				// requested for this view's previous item is ignored.
				holder.contactUri = Uri.parse(holder.item.lookup);
				if (holder.contactUri != null) {
					Contact.loadPhoto(context.getContentResolver(), holder.contactUri, holder);
				}
			}

			return view;
		}
	}

	/**
	 * Stored as the tile view's tag. Besides holding the views, it receives photo results and
	 * clicks for the item bound in getView.
	 */
	private class Holder implements Contact.BitmapLoadCompletion, View.OnClickListener {
		Uri contactUri;
		ImageView photoImageView;
		TextView nameTextView;
		TextView typeTextView;
		ImageButton detailImageButton;
		Item item;

		/**
		 * Drops null bitmaps, so the letter tile stays. It also drops results whose URI differs
		 * from the current contactUri, because the view may have been rebound to another item
		 * since the load started.
		 */
		@Override
		public void onBitmapLoaded(@NonNull Uri contactUri, @Nullable Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			if (!contactUri.equals(this.contactUri)) {
				return;
			}
			this.photoImageView.setImageBitmap(bitmap);
		}

		@Override
		public void onClick(View view) {

			if (this.item == null || TextUtils.isEmpty(this.item.number)) {
				// unassigned view
				return;
			}

			if (view == this.detailImageButton) {

				// The contact id is resolved from the number at click time; if no contact matches,
				// the detail tap does nothing.
				PhoneLookup phoneLookup = ContactsDAO.lookupPhone(view.getContext(), this.item.number);
				if (phoneLookup != null) {
					long contactId = phoneLookup.getId();
					SpeedDialFragment.this.showContactDetail(contactId);
				}
			}
			else {
				// Any view other than the detail button, which here can only be the photo, places
				// the call.
				Application.sendGoogleAnalyticsEvent("speed_dial", "call", null, null);

				SpeedDialFragment.this.callPhoneNumber(this.item.number);
			}
		}
	}

	/**
	 * One tile's data. id is the call-log row id of the row chosen for this number, and lookup is
	 * that row's cached lookup URI string, which may be null or empty.
	 */
	private static class Item {
		long id;
		String number;
		String name;
		String type;
		String lookup;
	}

	private class RecentsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			// Keeps only outgoing calls with a cached name, newest first. The int type constant is
			// concatenated straight into the selection text.
			CursorLoader cursorLoader = new CursorLoader(
					SpeedDialFragment.this.getActivity(),
					CallLogContract.Calls.getUri(getContext()),
					CALLS_PROJECTION,
					CallLogContract.Calls.CACHED_NAME + " IS NOT NULL AND " + CallLogContract.Calls.TYPE + " = " + CallLogContract.Calls.OUTGOING_TYPE,
					null,
					CallLogContract.Calls.DEFAULT_SORT_ORDER
			);

			return cursorLoader;
		}

		/**
		 * Builds a new item list from the cursor and publishes it. Tiles appear in order of the
		 * newest call to each number.
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

			Context context = loader.getContext();
			ArrayList<Item> returnItems = new ArrayList<>();
			// Keys are normalized numbers, so several rows for one number collapse into one tile.
			// Because rows arrive newest first, the first row seen supplies the tile's data.
			HashMap<String, Item> itemNumbersMap = new HashMap<>();

			if (cursor != null) {
				// An exception while reading ends the loop, but the items built so far are still
				// published, and finally still closes the cursor.
				try {
					// Once LIMIT distinct items exist, no more rows are read.
					while (cursor.moveToNext() && returnItems.size() < SpeedDialFragment.LIMIT) {
						String name = cursor.getString(cursor.getColumnIndex(CallLogContract.Calls.CACHED_NAME));
						String number = cursor.getString(cursor.getColumnIndex(CallLogContract.Calls.NUMBER));

						if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {

							// items are grouped by normalized number
							String normalizedNumber = ContactsDAO.normalizeNumber(number);
							// A number that normalizes to empty is skipped and gets no tile.
							if (TextUtils.isEmpty(normalizedNumber)) {
								continue;
							}

							Item item = itemNumbersMap.get(normalizedNumber);
							if (item == null) {
								// add new item
								item = new Item();
								item.id = cursor.getLong(cursor.getColumnIndex(CallLogContract.Calls._ID));
								item.number = number;
								item.name = name;
								item.lookup = cursor.getString(cursor.getColumnIndex(CallLogContract.Calls.CACHED_LOOKUP_URI));
								item.type = Phone.getTypeString(context, cursor.getInt(cursor.getColumnIndex(CallLogContract.Calls.CACHED_NUMBER_TYPE)), cursor.getString(cursor.getColumnIndex(CallLogContract.Calls.CACHED_NUMBER_LABEL)));

								itemNumbersMap.put(normalizedNumber, item);
								returnItems.add(item);
							}
							else if (TextUtils.isEmpty(item.lookup)) {

								// Reached only for a number already seen whose item has no lookup
								// URI. An older row that does have one replaces the item's data,
								// so the tile links to a contact, and the item keeps its place in
								// the list.
								String lookup = cursor.getString(cursor.getColumnIndex(CallLogContract.Calls.CACHED_LOOKUP_URI));
								if (!TextUtils.isEmpty(lookup)) {
									// replace this item with current data
									item.id = cursor.getLong(cursor.getColumnIndex(CallLogContract.Calls._ID));
									item.number = number;
									item.name = name;
									item.lookup = lookup;
									item.type = Phone.getTypeString(context, cursor.getInt(cursor.getColumnIndex(CallLogContract.Calls.CACHED_NUMBER_TYPE)), cursor.getString(cursor.getColumnIndex(CallLogContract.Calls.CACHED_NUMBER_LABEL)));
								}
							}
						}
					}
				}
				catch (Exception ex) { }
				finally {
					cursor.close();
				}
			}

			// Assigning the new list before notifying makes the grid rebind from returnItems.
			SpeedDialFragment.this.adapter.items = returnItems;
			SpeedDialFragment.this.adapter.notifyDataSetChanged();
		}

		/**
		 * Clears all tiles when the loader's data is reset.
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			SpeedDialFragment.this.adapter.items = new ArrayList<>();
			SpeedDialFragment.this.adapter.notifyDataSetChanged();
		}
	}
}
