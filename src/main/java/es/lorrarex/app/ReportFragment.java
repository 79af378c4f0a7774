/*
 * Builds a two-tab support screen: a feedback form and an FAQ page in a WebView. Each tab label
 * shows its own pane and hides the other, making itself bold with a flat arrow and the other label
 * plain with an empty arrow. The feedback tab starts active. FaqClient fetches the FAQ HTML when
 * the view is created, and it is loaded through a weak reference to the web view. Sending feedback
 * needs a stored token, an active SIP provisioning and a non-empty issue, and FeedbackClient posts
 * it while a progress bar replaces the form. The host activity must be a DialerActivity, because
 * the send handler casts to it.
 */
package es.lorrarex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fennevo.phone.api.mapp.FeedbackClient;
import com.fennevo.phone.app.BaseActivity;
import com.fennevo.phone.session.Session;
import com.fennevo.phone.sip.SipManager;

import egle.android.util.ResultAsyncTask;

import es.lorrarex.R;
import es.lorrarex.api.user.FaqClient;

import java.lang.ref.WeakReference;

public class ReportFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view
        final View view = inflater.inflate(R.layout.fragment_report, null);

        // Set the nested scrolling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // View-level nested scrolling only exists from Lollipop on.
            view.setNestedScrollingEnabled(true);
        }

        final TextView feedbackTextView = view.findViewById(R.id.feedback);
        final TextView faqTextView = view.findViewById(R.id.faq);
        final ScrollView formContainerScrollView = view.findViewById(R.id.form_container);
        final View formView = view.findViewById(R.id.form);
        final EditText issueEditText = view.findViewById(R.id.issue);
        final EditText commentEditText = view.findViewById(R.id.comment);
        final WebView webView = view.findViewById(R.id.web);
        final ProgressBar progressBar = view.findViewById(R.id.progress);

        // Keep http and https links inside the web view
        webView.setWebViewClient(new WebViewClient() {

            // http and https links are loaded in this same web view and reported as handled. Any
            // other scheme, or an unparsable URL, returns false so the WebView loads it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Uri uri = Uri.parse(url);

                if (uri != null) {
                    String scheme = uri.getScheme();

                    if ("http".equals(scheme) || "https".equals(scheme)) {
                        webView.loadUrl(uri.toString());

                        return true;
                    }
                }

                return false;
            }
        });

        WebSettings settings = webView.getSettings();

        // JavaScript is enabled, while file and content access, including from file URLs, stays
        // off and zoom is disabled.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(false);
        settings.setLoadsImagesAutomatically(true);

        // The FAQ callback may run after the view is discarded. Holding the web view weakly lets
        // it be collected, and the result is then dropped.
        final WeakReference<WebView> webViewWeakReference = new WeakReference<WebView>(webView);

        // Load the FAQ into the web view
        FaqClient.execute(inflater.getContext(), new ResultAsyncTask.OnResultListener<String>() {

            @Override
            public void onResult(ResultAsyncTask<String> task, String result) {
                WebView webView = webViewWeakReference.get();

                if (webView == null) {
                    return;
                }

                // The HTML is loaded with the app's asset folder as its base URL, so relative
                // links and images resolve against bundled assets.
                webView.loadDataWithBaseURL("file:///android_asset/", result, "text/html; charset=UTF-8", "UTF-8", null);
            }
        });


        // Selecting feedback shows the form container and hides the FAQ web view.
        final View.OnClickListener feedbackClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Application.sendGoogleAnalyticsScreenView("/app/feedback");

                feedbackTextView.setTypeface(null, Typeface.BOLD);
                feedbackTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_up_flat);

                faqTextView.setTypeface(null, Typeface.NORMAL);
                faqTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_up_empty);

                formContainerScrollView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        };
        // The initial styling marks feedback as the active tab, matching the starting visibility
        // of the two panes.
        feedbackTextView.setTypeface(null, Typeface.BOLD);
        feedbackTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_up_flat);
        feedbackTextView.setOnClickListener(feedbackClickListener);

        faqTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_up_empty);
        faqTextView.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Application.sendGoogleAnalyticsScreenView("/app/faq");

                        feedbackTextView.setTypeface(null, Typeface.NORMAL);
                        feedbackTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_up_empty);

                        faqTextView.setTypeface(null, Typeface.BOLD);
                        faqTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_up_flat);

                        formContainerScrollView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }
        );

        // Send the feedback
        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = view.getContext();

                // Get the token
                String token = Session.from(context).getToken();
                // Without a stored token the tap silently does nothing.
                if (TextUtils.isEmpty(token)) {
                    return;
                }

                // Check if there is an active provisioning
                final DialerActivity dialerActivity = (DialerActivity) getActivity();
                // Also returns silently when no provisioning is active. This cast fails if the
                // fragment is hosted by any activity other than DialerActivity.
                if (SipManager.getInstance(dialerActivity).getProvisioning(dialerActivity) == null) {
                    return;
                }

                // Check the issue
                String issue = issueEditText.getText().toString().trim();
                // The issue is required after trimming. A blank issue shows a toast and sends
                // nothing.
                if (TextUtils.isEmpty(issue)) {
                    Toast.makeText(formView.getContext(), R.string.feedback_issue_empty, Toast.LENGTH_LONG).show();

                    return;
                }

                // Check the comment
                String comment = commentEditText.getText().toString().trim();
                if (TextUtils.isEmpty(comment)) {
                    // An empty comment is sent as a single space instead of an empty string.
                    comment = " ";
                }

                formView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // The last text argument is the app name and its version name joined by one space.
                FeedbackClient.execute(
                        context,
                        token,
                        issue,
                        comment,
                        getString(R.string.phone_app_name) + " " + BaseActivity.getAppVersionName(formView.getContext()),
                        new ResultAsyncTask.OnResultListener<Integer>() {

                            @Override
                            public void onResult(ResultAsyncTask<Integer> task, Integer code) {
                                formView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);

                                // Only status 200 counts as success, and only success clears both
                                // fields. Any other result keeps the typed text and shows an alert
                                // through the DialerActivity captured at tap time.
                                if (code != null && code == 200) {

                                    Toast.makeText(formView.getContext(), R.string.feedback_send_ok, Toast.LENGTH_LONG).show();

                                    issueEditText.setText("");
                                    commentEditText.setText("");
                                } else {
                                    dialerActivity.showAlertDialog(R.string.error, R.string.feedback_send_error);
                                }
                            }
                        }
                );
            }
        });

        return view;
    }
}
