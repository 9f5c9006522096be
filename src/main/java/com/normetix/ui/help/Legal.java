/*
 * Builds a dialog that shows a bundled HTML page of legal text in a web view, with a cancel button
 * that dismisses the fragment. Unlike the FAQ dialog, it keeps the default web settings, so
 * JavaScript stays off, and it sets no client and does no loading-indicator handling.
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

import com.elnovio.wings.R;

public class Legal extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_menu_gallery)
                .setTitle(R.string.legal_information)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Legal.this.dismiss();
                    }
                });
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.legal_information, null, false);
        WebView webview = view.findViewById(R.id.webview);
        webview.loadUrl("file:///android_asset/legal.html");
        builder.setView(view);
        return builder.create();
    }

}
