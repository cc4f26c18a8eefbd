/*
 * Posts a user's feedback text as a URL-encoded form, with account, app, locale and device
 * details, to the address in the feedback_url string resource. runTask only delegates to
 * sendFeedback, whose returned string becomes the task result. That result is a fixed success
 * message, or on failure the exception message, with the exception itself kept in the inherited
 * exception field.
 */
package com.quadera.android.ws;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quadera.android.App;
import com.quadera.android.task.BackgroundTask;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.PreferenceUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Locale;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jxmpp.stringprep.XmppStringprepException;

public final class FeedbackTask extends BackgroundTask
{
    final String feedback;
    final ApiClient apiClient;
    final Context context;

    public FeedbackTask(ApiClient apiClient, BackgroundTask.ResultCallback resultCallback, String feedback, Context context)
    {
        super(resultCallback);
        this.apiClient = apiClient;
        this.feedback = feedback;
        this.context = context;
    }

    @Override
    protected final Object runTask() throws SmackException.NotConnectedException, SmackException.NoResponseException, XMPPException.XMPPErrorException, InvalidObjectException, XmppStringprepException, InterruptedException, SmackException, IOException, XMPPException
    {
        return sendFeedback();
    }

    private String sendFeedback()
    {
        try
        {
            URL url = new URL(context.getString(com.quadera.android.lite.R.string.feedback_url));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Each value is keyed by a fixed form entry name. Names and values are encoded
            // separately and joined with = and &.
            String content = URLEncoder.encode("entry.669595862", "UTF-8") + "=" + URLEncoder.encode(feedback, "UTF-8");
            content += "&" + URLEncoder.encode("entry.1541456198", "UTF-8") + "=" + URLEncoder.encode("Android ", "UTF-8");
            content += "&" + URLEncoder.encode("entry.2022159366", "UTF-8") + "=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
            content += "&" + URLEncoder.encode("entry.1175604746", "UTF-8") + "=" + URLEncoder.encode(PreferenceUtils.getAccountId(), "UTF-8");

            content += "&" + URLEncoder.encode("entry.1709075792", "UTF-8") + "=" + URLEncoder.encode(App.getConfigString2(), "UTF-8");

            // In lite mode this field gets a fixed marker instead of the device locale code; the
            // next field always sends the locale code in upper case.
            if (!App.isQuaderaLiteMode())
            {
                content += "&" + URLEncoder.encode("entry.1482617928", "UTF-8") + "=" + URLEncoder.encode(ChatUtils.getLocaleCode(context), "UTF-8");
            }
            else
            {
                content += "&" + URLEncoder.encode("entry.1482617928", "UTF-8") + "=" + URLEncoder.encode("EXAMPLECHAT_LITE", "UTF-8");
            }

            content += "&" + URLEncoder.encode("entry.2013229448", "UTF-8") + "=" + URLEncoder.encode(ChatUtils.getLocaleCode(context).toUpperCase(Locale.ENGLISH), "UTF-8");

            // If the package lookup fails, the version and device fields are left out and the form
            // is still sent.
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        context.getPackageName(), 0);

                content += "&" + URLEncoder.encode("entry.1730341833", "UTF-8") + "=" + URLEncoder.encode(packageInfo.versionName + ", " + packageInfo.versionCode
                        + ", " + new Timestamp(packageInfo.lastUpdateTime).toString(), "UTF-8");
                content += "&" + URLEncoder.encode("entry.1213536887", "UTF-8") + "=" + URLEncoder.encode(Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build.MODEL, "UTF-8");

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // getBytes uses the platform default charset, and the body is plain ASCII after URL
            // encoding.
            wr.write(content.getBytes());
            wr.flush();
            wr.close();

            // The response body is read in full but not used. An HTTP error status surfaces here
            // as an IOException from getInputStream and lands in the catch.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder json = new StringBuilder();
            for (String inputLine; (inputLine = reader.readLine()) != null; )
            {
                json.append(inputLine);
            }
            reader.close();
            conn.disconnect();

            return "Feedback sent!";
        }
        catch (Exception e)
        {
            // Every failure, including a malformed URL or a network error, is stored for the task,
            // and its message is returned instead of being thrown.
            exception = e;
            return e.getMessage();
        }
    }
}
