// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), a share service: hands what the
// app set (title, text, link, picture) to Android's ACTION_SEND chooser, so the user shares through
// an app on the phone.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

public class OnekeyShare {

    private String title;
    private String text;
    private String imagePath;
    private String url;
    private String site;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** A picture file on the device, sent with the text when it exists. */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** A link, appended to the text. */
    public void setUrl(String url) {
        this.url = url;
    }

    /** The name of the sharing app, the chooser's title. */
    public void setSite(String site) {
        this.site = site;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        String body = text == null ? "" : text;
        if (url != null) {
            body = body.isEmpty() ? url : body + "\n" + url;
        }
        send.putExtra(Intent.EXTRA_TEXT, body);
        File image = imagePath == null ? null : new File(imagePath);
        if (image != null && image.isFile()) {
            send.setType("image/*");
            // a content:// Uri from the app's FileProvider (a file:// Uri is refused from API 24)
            send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(send, site != null ? site : title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
