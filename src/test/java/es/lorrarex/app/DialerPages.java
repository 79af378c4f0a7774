/*
 * open starts the dialer through its URI, turns the pager, and idles so that the page's fragment
 * is attached before it is looked up. fragment returns the first fragment in the activity's
 * support manager that is of the given class, or null when there is none.
 */
package es.lorrarex.app;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import es.lorrarex.Host;
import es.lorrarex.R;

/**
 * The dialer opened by its own URI, turned to one of its pages.
 */
final class DialerPages {

    static <T extends Fragment> T open(int page, Class<T> cls) {
        DialerActivity dialer = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://dialer")));
        ((ViewPager) dialer.findViewById(R.id.pager)).setCurrentItem(page);
        // Without this idle, the fragment for the new page may not be attached yet, and the lookup
        // would return null.
        Host.idle();
        return fragment(dialer, cls);
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        return null;
    }

    private DialerPages() { }
}
