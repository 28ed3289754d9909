/*
 * Stateless static helpers used across the app. They cover null-or-empty checks, HTML to styled
 * text, toasts and resource-based dialogs, share and email chooser intents, orientation locking
 * and device, version and network lookups. Each helper works only from its arguments, except
 * showErrorMessage, which uses the App instance as its context.
 */
package com.velnemex.tele.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velnemex.tele.application.App;
import com.velnemex.tele.application.Constant;

import java.util.Collection;

public class Utils {

    /**
     * Both overloads treat null the same as empty, so callers need no separate null check.
     */
    public static boolean isListEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isListEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptyString(String text) {
        // Whitespace-only text counts as empty; for example, "  " returns true.
        return text == null || text.trim().isEmpty();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Null is turned into an empty string before parsing, so the result is never built from a
        // null.
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static void showErrorMessage(int messageResId) {
        // The application instance is the context, so this works without an activity; the argument
        // is a string resource id.
        Toast.makeText(App.getInstance(), messageResId, Toast.LENGTH_LONG).show();
    }

    /** Phones stay in portrait; tablets and TVs turn freely. */
    public static void lockScreen(Activity activity) {
        // The orientation is forced to portrait only when both device flags are false.
        if (!Constant.IS_TABLET && !Constant.IS_TV) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static AlertDialog showDialog(Context context, int title, int message, int positiveButton) {
        // Shortcut with no negative button and no listeners, so the positive button only dismisses
        // the dialog.
        return showDialog(context, title, message, positiveButton, 0, null, null);
    }

    /** A 0 resource leaves that part out. */
    public static AlertDialog showDialog(Context context, int title, int message, int positiveButton, int negativeButton,
                                         DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != 0) builder.setTitle(title);
        if (message != 0) builder.setMessage(message);
        if (positiveButton != 0) builder.setPositiveButton(positiveButton, positiveListener);
        if (negativeButton != 0) builder.setNegativeButton(negativeButton, negativeListener);
        // show() creates and displays the dialog in one call and returns it, so the caller can
        // dismiss it later.
        return builder.show();
    }

    public static void shareContent(String subject, String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The plain-text type lets any sharing app receive the text. The subject doubles as the
        // chooser title.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** The content is HTML. */
    public static void shareEmail(String subject, String content, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type offers email apps. The HTML content is converted to styled text
        // before it is put in the intent.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, fromHtml(content));
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static void sendEmail(Activity activity, String to, String subject, String body) {
        // The recipient is set both in the mailto URI and in EXTRA_EMAIL, for apps that read
        // either one.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string instead of throwing when the package info cannot be found.
            return "";
        }
    }

    public static String getDeviceName() {
        String model = Build.MODEL;
        // Avoids repeating the manufacturer. A model that already starts with it is returned as
        // is; otherwise the two are joined with a space.
        return model.startsWith(Build.MANUFACTURER) ? model : Build.MANUFACTURER + " " + model;
    }

    @SuppressWarnings("deprecation")
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network.
        return cm.getActiveNetworkInfo();
    }

    public static void hideKeyboard(Activity activity) {
        // A null activity, or no focused view, leaves nothing to hide, and the method does
        // nothing.
        View view = activity == null ? null : activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void changeImageColor(ImageView imageView, int color) {
        // SRC_ATOP paints the color over the image's opaque pixels and keeps its transparent
        // areas.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
