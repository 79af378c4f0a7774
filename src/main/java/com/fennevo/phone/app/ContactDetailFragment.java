/*
 * Shows one contact's details. onStart looks the contact up off the main thread, using the id that
 * newInstance stored in the arguments. updateUI then fills in the toolbar, the name, a colored
 * photo tile, the phone rows and the company rows. The status bar color is saved in onAttach,
 * replaced with a darkened tile color while the contact is shown, and restored in onDetach.
 * Tapping any phone row reads the number from that row's text and passes it to callPhoneNumber.
 */
package com.fennevo.phone.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.fennevo.phone.R;
import com.fennevo.phone.content.contacts.Contact;
import com.fennevo.phone.content.contacts.ContactsDAO;
import com.fennevo.phone.content.contacts.Organization;
import com.fennevo.phone.content.contacts.Phone;
import com.fennevo.phone.content.contacts.FennevoPhone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactDetailFragment extends CallerFragment
{
    /* Fragment Arguments */
    public static final String ARG_CONTACT_ID = "contactId";

    /* Menu Identifiers */
    public static final int ACTION_EDIT = 0;

    /* Field Attributes */
    private int statusBarColor;
    /**
     * Null until the background lookup returns a contact. updateUI draws nothing while it is null,
     * and onStart tries the lookup again on its next run.
     */
    private Contact contact;
    /** True while the lookup started in onStart runs, so a second onStart starts no other. */
    private boolean loading;

    /**
     * Stores the contact id in the arguments, where onStart reads it back. An id of -1 counts as
     * absent there, so it never starts a lookup.
     */
    @NonNull
    public static ContactDetailFragment newInstance(long contactId)
    {
        Bundle args = new Bundle();
        args.putLong(ARG_CONTACT_ID, contactId);

        ContactDetailFragment fragment = new ContactDetailFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The status bar color can only be read from Lollipop on. The saved value is what onDetach
        // restores after updateUI has tinted the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            statusBarColor = activity.getWindow().getStatusBarColor();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_contact_detail, null);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // The close icon pops the back stack, which removes this fragment when it was added with
        // addToBackStack, as ContactSearchActivity does.
        toolbar.setNavigationIcon(R.drawable.ic_close_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Check that we haven't already loaded or are loading the contact information
        if (contact == null && !loading)
        {
            // Check that we have arguments
            Bundle args = getArguments();
            if (args != null)
            {
                // The context is taken once here, on the main thread, and reused by the background
                // query.
                final Context context = getActivity();
                long contactId = args.getLong(ARG_CONTACT_ID, -1);

                // -1 is also the fallback when the argument is missing, so a bundle without an id
                // loads nothing and the view stays unfilled.
                if (contactId != -1)
                {
                    loading = true;
                    // AsyncTask runs findContact on a worker thread and hands the result to
                    // onPostExecute on the main thread, where the fields and views can be touched.
                    new AsyncTask<Long, Void, Contact>() {
                        @Override
                        protected Contact doInBackground(Long... params)
                        {
                            return ContactsDAO.findContact(context, params[0]);
                        }

                        @Override
                        protected void onPostExecute(Contact contact)
                        {
                            // If the lookup returns null, contact stays null. Because loading is
                            // cleared either way, a later onStart can try again, and updateUI
                            // ignores the null.
                            ContactDetailFragment.this.contact = contact;
                            loading = false;
                            updateUI();
                        }
                    }.execute(contactId);
                }
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Restores the color saved in onAttach, undoing the tile color that updateUI set.
            getActivity().getWindow().setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Fills the view from contact. It does nothing if the view is gone, which can happen when the
     * task finishes after the view is destroyed, or if the contact is null. The phone list is
     * cleared before it is rebuilt.
     */
    private void updateUI()
    {
        View view = getView();

        if (view != null)
        {
            if (contact != null)
            {
                final Context context = view.getContext();
                final ContentResolver contentResolver = context.getContentResolver();
                final Resources resources = context.getResources();
                Toolbar toolbar;
                final ImageView photoImageView;
                final TextView nameView;
                final LinearLayout phonesContainer;

                toolbar = view.findViewById(R.id.toolbar);

                // The edit action is added here rather than in onCreateView, so it appears only
                // once a contact has loaded.
                toolbar.getMenu()
                       .add(Menu.NONE, ACTION_EDIT, Menu.NONE, R.string.edit)
                       .setIcon(R.drawable.ic_mode_edit_white_36dp)
                       .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        if (item.getItemId() == ACTION_EDIT)
                        {
                            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(Long.toString(contact.getId()))));

                            context.startActivity(intent);

                            return true;
                        }

                        return false;
                    }
                });

                photoImageView = view.findViewById(R.id.photo);
                nameView = view.findViewById(R.id.name);
                phonesContainer = view.findViewById(R.id.phones_container);

                nameView.setText(contact.getDisplayName());

                final TypedArray tileColors = resources.obtainTypedArray(R.array.letter_tile_colors);
                final int defaultTileColor = resources.getColor(R.color.letter_tile_default_color);
                // The color comes from the lookup key's hash, so a given key maps to the same
                // entry every time. For example, a hash of 17 with 8 colors picks index 1.
                // defaultTileColor is used if that entry holds no color.
                int hash = Math.abs(contact.getLookupKey().hashCode());
                int tileColor = tileColors.getColor(hash % tileColors.length(), defaultTileColor);
                // The TypedArray is recycled right after its last read.
                tileColors.recycle();

                photoImageView.setBackgroundColor(tileColor);

                // Status bar tinting needs Lollipop. The mask below clears the low six bits of
                // each RGB channel and keeps alpha, so 0xFFE0A040 becomes 0xFFC08040.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Make the tile color a little darker to the eye.
                    final int darkenedTileColor = tileColor & ~0x3F3F3F;

                    getActivity().getWindow().setStatusBarColor(darkenedTileColor);
                }

                // Tries the full-size photo first. Its callback falls back to the thumbnail when
                // no bitmap comes back. If neither loads, the plain tile color stays as the
                // background.
                contact.loadPhoto(contentResolver, new Contact.BitmapLoadCompletion()
                {
                    @Override
                    public void onBitmapLoaded(@NonNull Uri photoUri, @Nullable Bitmap bitmap)
                    {
                        if (bitmap != null)
                        {
                            // CENTER_CROP fills the tile. The tint that follows lays the tile's
                            // RGB over the photo at alpha 0x88, which is about 53% opacity.
                            photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            photoImageView.setImageBitmap(bitmap);

                            // Darken the image a little.
                            photoImageView.setColorFilter(0x88000000 + (tileColor & 0x00FFFFFF));
                        }
                        else
                        {
                            // The photo couldn't be loaded, so let's load the smaller thumbnail instead.
                            contact.loadThumnail(contentResolver, new Contact.BitmapLoadCompletion()
                            {
                                @Override
                                public void onBitmapLoaded(@NonNull Uri thumbnailUri, @Nullable Bitmap bitmap)
                                {
                                    if (bitmap != null)
                                    {
                                        photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        photoImageView.setImageBitmap(bitmap);

                                        // Darken the image a little.
                                        photoImageView.setColorFilter(0x88000000 + (tileColor & 0x00FFFFFF));
                                    }
                                }
                            });
                        }
                    }
                });

                // Cleared first so that a repeated updateUI does not stack duplicate rows.
                phonesContainer.removeAllViews();

                LayoutInflater inflater = LayoutInflater.from(context);
                // One listener serves every phone row. It reads the number back from the clicked
                // row's phone text view, so it needs no per-row state, and a row with empty text
                // places no call.
                View.OnClickListener clickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Application.sendGoogleAnalyticsEvent("contact_detail", "call", null, null);

                        String phoneNumber = ((TextView)v.findViewById(R.id.phone)).getText().toString();

                        if (phoneNumber.length() > 0)
                        {
                            callPhoneNumber(phoneNumber);
                        }
                    }
                };

                // Fennevo numbers are listed before ordinary phones. They carry the launcher icon
                // and the phone_uri_scheme string as their type. Empty numbers get no row.
                ArrayList<FennevoPhone> fennevoPhones = contact.getFennevoPhones();
                int fennevoPhonesCt = fennevoPhones.size();
                for (int i = 0; i < fennevoPhonesCt; i++)
                {
                    FennevoPhone fennevoPhone = fennevoPhones.get(i);
                    String phoneNumber = fennevoPhone.getNumber();

                    if (! TextUtils.isEmpty(phoneNumber))
                    {
                        View item = inflater.inflate(R.layout.view_contact_detail_phone, null);
                        ImageView iconView;
                        TextView phoneView;
                        TextView typeView;

                        item.setOnClickListener(clickListener);

                        iconView = item.findViewById(R.id.icon);
                        iconView.setImageResource(R.drawable.ic_launcher);

                        phoneView = item.findViewById(R.id.phone);
                        phoneView.setText(phoneNumber);

                        typeView = item.findViewById(R.id.type);
                        typeView.setText(R.string.phone_uri_scheme);

                        phonesContainer.addView(item);
                    }
                }

                // Ordinary phones are deduplicated by normalized number, falling back to the raw
                // number when no normalized number is stored. The first phone with a given key
                // keeps its place and its type and label; later phones with the same key get no
                // row. Phones with an empty number are dropped before the check.
                ArrayList<Phone> uniquePhones = new ArrayList<>();
                {
                    HashSet<String> addedPhoneNumbers = new HashSet<>();

                    ArrayList<Phone> unsortedPhones = contact.getPhones();
                    for (Phone phone : unsortedPhones)
                    {
                        String phoneNumber = phone.getNumber();
                        if (TextUtils.isEmpty(phoneNumber))
                        {
                            continue;
                        }

                        String phoneLookupKey = phone.getNormalizedNumber();
                        if (TextUtils.isEmpty(phoneLookupKey))
                        {
                            phoneLookupKey = phoneNumber;
                        }

                        if (addedPhoneNumbers.contains(phoneLookupKey))
                        {
                            continue;
                        }

                        addedPhoneNumbers.add(phoneLookupKey);
                        uniquePhones.add(phone);
                    }
                }

                // Rows follow the order of uniquePhones. Only the last ordinary phone hides its
                // separator, so Fennevo rows above it always keep theirs.
                int phonesCt = uniquePhones.size();
                int p;

                for (p = 0; p < phonesCt; p++)
                {
                    Phone phone = uniquePhones.get(p);
                    View item = inflater.inflate(R.layout.view_contact_detail_phone, null);
                    TextView phoneView;
                    TextView typeView;

                    item.setOnClickListener(clickListener);

                    phoneView = item.findViewById(R.id.phone);
                    phoneView.setText(phone.getNumber());

                    int type = phone.getType();
                    typeView = item.findViewById(R.id.type);
                    typeView.setText(Phone.getTypeString(context, type, phone.getLabel()));

                    if (p == phonesCt - 1)
                    {
                        View separatorView = item.findViewById(R.id.separator);
                        separatorView.setVisibility(View.GONE);
                    }

                    phonesContainer.addView(item);
                }

                View infoLabelView = view.findViewById(R.id.info);
                List<Organization> organizations = contact.getOrganizations();

                // The info label shows whenever organizations exist, even if none of them has a
                // company name and no row gets added.
                if (organizations.size() > 0)
                {
                    infoLabelView.setVisibility(View.VISIBLE);

                    LinearLayout infoContainer = view.findViewById(R.id.info_container);

                    int organizationsCt = organizations.size();
                    int i;
                    View lastItem = null;

                    for (i = 0; i < organizationsCt; i++)
                    {
                        Organization organization = organizations.get(i);
                        String companyName = organization.getCompany();

                        if (companyName != null && companyName.length() != 0)
                        {
                            View item = inflater.inflate(R.layout.view_contact_detail_organization, null);
                            TextView companyView;

                            companyView = item.findViewById(R.id.company);
                            companyView.setText(companyName);

                            infoContainer.addView(item);
                            lastItem = item;
                        }
                    }

                    // The last row shown has no separator under it, even when entries with no
                    // company follow it.
                    if (lastItem != null)
                    {
                        View separatorView = lastItem.findViewById(R.id.separator);
                        separatorView.setVisibility(View.GONE);
                    }
                }
                else {
                    infoLabelView.setVisibility(View.GONE);
                }
            }
        }
    }
}
