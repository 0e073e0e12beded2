/*
 * Opens the system chooser to compose an email with the given address, subject and body, showing a
 * short toast when no app can take it.
 */
package com.solneren.android.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class PDEmail {

    public static void send(Context context, String body, String subject, String emailAddress) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email rather than
        // any share target.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + emailAddress));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
