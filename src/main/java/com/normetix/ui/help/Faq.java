/*
 * Builds a dialog whose body is a web view showing a fixed portal login page, with a cancel button
 * that dismisses the fragment. The layout is inflated without a parent, and its web view gets
 * JavaScript turned on and a client that holds the layout root. When the page finishes loading,
 * that client hides the layout's loading indicator.
 */
package com.normetix.ui.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnovio.wings.R;

public class Faq extends DialogFragment {
    /**
     * Private, and read only in onCreateDialog, so each new dialog loads this same page afresh.
     */
    private static final String loginUrl = "https://portal.example/app/Login.do";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setTitle(R.string.faq)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Faq.this.dismiss();
                    }
                });
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because builder.setView below makes it the dialog's content
        // view.
        final View view = inflater.inflate(R.layout.faq, null, false);
        WebView webview = view.findViewById(R.id.webview);

        webview.getSettings().setJavaScriptEnabled(true);
        // The client is given the layout root rather than the web view, so it can find the sibling
        // loading indicator by id.
        webview.setWebViewClient(new LoadingPageClient(view));
        webview.loadUrl(loginUrl);

        builder.setView(view);
        return builder.create();
    }

    // Hides the loading indicator once the page has loaded
    private final class LoadingPageClient extends WebViewClient {

        private View rootView;

        public LoadingPageClient(View rootView) {
            this.rootView = rootView;
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Setting GONE again is harmless if this runs more than once for one dialog.
            rootView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        }
    }

}
