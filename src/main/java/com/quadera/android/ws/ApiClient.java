/*
 * Talks to the media and registration servers. uploadMedia is static: it prepares a chat item's
 * media, reserves a file id from the media server, then streams the file as a multipart POST.
 * Progress, the final id or any failure go back through the three callbacks it is given. The
 * registration methods build form parameters and hand an ApiRequest to the shared request queue,
 * and the response is delivered to the caller's listener. The single instance is created on first
 * use and keeps the context and URLs it was first given.
 */
package com.quadera.android.ws;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.exceptions.CancelledException;
import com.quadera.android.media.MediaPrepareResult;
import com.quadera.android.media.MediaPreparer;
import com.quadera.android.task.BackgroundTask;
import com.quadera.android.util.AppVersionUtils;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.JsonUtils;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.ws.response.RegistrationCodeConfirmResponse;
import com.quadera.android.ws.response.RegistrationPhoneResponse;
import com.quadera.android.ws.response.S3UploadResponse;
import com.quadera.android.xmpp.XMPPService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;

public final class ApiClient extends BaseWebService
{
    private static ApiClient instance;

    private ApiClient(Context context, String apiUrl, String mediaUrl)
    {
        super(context, apiUrl, mediaUrl);
    }

    /**
     * Later calls return the first instance and ignore their arguments, so the URLs can't change
     * once it exists.
     */
    public static ApiClient getInstance(Context context, String apiUrl, String mediaUrl)
    {
        if(instance == null)
            instance = new ApiClient(context, apiUrl, mediaUrl);
        return instance;
    }

    /**
     * After preparation, every failure goes to taskCallback.onError, cancellation included. A
     * preparation error goes to resultCallback.onError instead. Success ends with
     * taskCallback.onComplete and then uploadCallback.onResult with the server's file id.
     */
    public static void uploadMedia(Context context, ChatItem chatItem, BackgroundTask.TaskCallback<S3UploadResponse> taskCallback, BackgroundTask.ChatInputListener<String> uploadCallback, BackgroundTask.ResultCallback<String> resultCallback) throws SmackException, IOException, XMPPException
    {
        try
        {

            final MediaPrepareResult mediaResult = MediaPreparer.prepare(context, chatItem, taskCallback);
            // an empty error means the media is ready
            if (TextUtils.isEmpty(mediaResult.error))
            {

                // A cancelled preparation can still report no error, so it is checked on its own;
                // the CancelledException reaches taskCallback through the catch below.
                if (mediaResult.cancelled)
                    throw new CancelledException();

                // Fraction of the progress bar already used by preparation; upload progress fills
                // the rest.
                float uploadProgress = mediaResult.progress;

                // The local file URI is reported before any network request is made.
                resultCallback.onResult(chatItem.fileUri);

                String to = chatItem.getTo();
                Uri uri = Uri.parse(chatItem.fileUri);
                String appKey = PreferenceUtils.getString("app_key", "");

                // Up to three reserve requests are made. A response without fileid uses up one
                // attempt and the loop retries; when all three miss, the exception after the loop
                // is thrown.
                int attempts = 3;
                while (attempts-- > 0)
                {
                    // Cancellation is checked before each network step and before each file chunk,
                    // so a cancel stops the upload at the next of these points.
                    if (!AvatarImageUtils.isUploadWanted(chatItem.uploadId, false))
                        throw new CancelledException();

                    // The key is replaced only when empty, so a non-empty key whose response lacks
                    // fileid is reused on every retry.
                    if (TextUtils.isEmpty(appKey))
                    {
                        appKey = XMPPService.getAppKey();
                    }

                    // Reserve request: the whole body is joined line by line, with the line breaks
                    // dropped, and parsed as JSON.
                    URL url = new URL(String.format(getMediaUrl("/media/reserve/%s"), appKey));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder json = new StringBuilder();
                    for (String inputLine; (inputLine = reader.readLine()) != null; )
                    {
                        json.append(inputLine);
                    }

                    reader.close();
                    conn.disconnect();
                    JSONObject object = new JSONObject(json.toString());

                    if (object.has("fileid"))
                    {
                        String fileid = object.getString("fileid");
                        if (TextUtils.isEmpty(fileid))
                            throw new Exception("Media server has responded with empty file id!\r\nResponse: " + json.toString());

                        if (!AvatarImageUtils.isUploadWanted(chatItem.uploadId, false))
                            throw new CancelledException();

                        // The reserved id is URL-encoded because it becomes a path segment.
                        URL uploadUrl = new URL(String.format(getMediaUrl("/media/upload/%s/%s"), appKey, URLEncoder.encode(fileid, "utf-8")));
                        HttpURLConnection httpUrlConnection = (HttpURLConnection) uploadUrl.openConnection();
                        httpUrlConnection.setDoInput(true);
                        httpUrlConnection.setDoOutput(true);
                        httpUrlConnection.setUseCaches(false);
                        httpUrlConnection.setRequestMethod("POST");

                        // Pieces of the multipart body. The boundary set in the Content-Type
                        // header must match the one written between the parts.
                        final String requestBoundary = "*****";
                        final String requestCRLF = "\r\n";
                        final String requestCRTD = "Content-Disposition: form-data; name=\"";
                        final String requestCHAR = "--";
                        final String requestSUF = "\"\r\n\r\n";

                        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + requestBoundary);
                        httpUrlConnection.setRequestProperty("Connection", "close");

                        // Two parts: a receiver text field holding the chat item's recipient, then
                        // the file part. The file part's filename is the full URI string, and a
                        // blank line comes before the raw bytes.
                        String multipartHeader = requestCHAR + requestBoundary + requestCRLF;  // start
                        multipartHeader += requestCRTD + "receiver" + requestSUF + to + requestCRLF;    // receiver

                        multipartHeader += requestCHAR + requestBoundary + requestCRLF;  // start
                        multipartHeader += requestCRTD + "inputfile" + "\";filename=\"" + uri.toString() + "\"\r\n";
                        multipartHeader += "\r\n";

                        // The exact body length is declared up front: header bytes, plus the size
                        // on disk of the file at the URI's path, plus the closing boundary line.
                        // If the bytes written don't match this, the connection's stream throws.
                        httpUrlConnection.setFixedLengthStreamingMode(multipartHeader.getBytes().length + (int) new File(uri.getPath()).length() + (requestCRLF + requestCHAR + requestBoundary + requestCHAR + requestCRLF).getBytes().length);
                        DataOutputStream dos = new DataOutputStream(httpUrlConnection.getOutputStream());

                        dos.writeBytes(multipartHeader);
                        boolean uploadCancelled = false;

                        InputStream fileInputStream = App.getInstance().getContentResolver().openInputStream(uri);
                        try
                        {
                            // 16 KB chunks; each is flushed so the progress reported follows the
                            // bytes handed to the connection.
                            int maxBufferSize = 16 * 1024;
                            byte[] buffer = new byte[maxBufferSize];

                            int total = 0;
                            int bytesRead;
                            // One is added so a zero-length file can't cause division by zero; it
                            // also keeps the file percentage just under 100.
                            long fileSize = new File(uri.getPath()).length() + 1;
                            while ((bytesRead = fileInputStream.read(buffer)) != -1)
                            {
                                if (!AvatarImageUtils.isUploadWanted(chatItem.uploadId, false))
                                {
                                    uploadCancelled = true;
                                    break;
                                }
                                dos.write(buffer, 0, bytesRead);
                                dos.flush();
                                total += bytesRead;
                                // Example: preparation at 0.3, 50 bytes sent, 99-byte file
                                // (fileSize 100) gives 30 + round(50 × 0.7) = 65. The file
                                // percentage is integer-divided before it is scaled.
                                taskCallback.onProgress(Math.round(100 * uploadProgress) + Math.round(((total * 100L) / fileSize) * (1 - uploadProgress)));
                            }

                            // The closing boundary is written even when the loop broke on cancel;
                            // the exception is raised only after the streams are closed.
                            dos.writeBytes(requestCRLF + requestCHAR + requestBoundary + requestCHAR + requestCRLF); //end
                        }
                        finally
                        {
                            fileInputStream.close();
                        }

                        dos.flush();
                        dos.close();

                        if (uploadCancelled)
                            throw new CancelledException();

                        BufferedReader uploadReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), "UTF-8"));
                        StringBuilder uploadJson = new StringBuilder();
                        for (String inputLine; (inputLine = uploadReader.readLine()) != null; )
                        {
                            uploadJson.append(inputLine);
                        }
                        uploadReader.close();
                        httpUrlConnection.disconnect();

                        // The upload reply carries the file id passed on to uploadCallback. It
                        // replaces the reserved id and must not be empty.
                        S3UploadResponse uploadResponse = JsonUtils.fromJson(uploadJson.toString(), S3UploadResponse.class);
                        fileid = uploadResponse.getFileId();
                        if (TextUtils.isEmpty(fileid))
                            throw new Exception("Media server has responded with empty file id on file upload!\r\nResponse: " + uploadJson.toString());

                        taskCallback.onComplete();
                        uploadCallback.onResult(fileid);
                        return;
                    }
                }
                // Reached only when none of the three reserve responses contained fileid.
                throw new Exception("Error during resolving app key.");
            }
            else
                resultCallback.onError(new Exception(mediaResult.error));

        }
        catch (Exception ex)
        {
            taskCallback.onError(ex);
        }
    }

    public final void registerPhone(String phone, String validationData, Response.Listener<RegistrationPhoneResponse> listener) throws UnsupportedEncodingException
    {
        FormParams fp = new FormParams();
        phone = ChatUtils.toMsisdn(phone);

        fp.add("phone", phone);
        // The phone is normalized first, so the phone field and the challenge use the same value.
        // The challenge is the MD5 hash of the number twice, followed by a fixed suffix.
        fp.add("challenge", AppVersionUtils.hash("MD5", phone + phone + "examplechat"));
        fp.add("validation_data", validationData);
        fp.add("os", "android");
        // The error listener passed is null, so only the success listener is given to the request.
        addToRequestQueue(new ApiRequest(getApiUrl("/reg/phone/"), fp, RegistrationPhoneResponse.class, listener, null, AppConstants.RequestType.DEFAULT));
    }

    public final void confirmRegistrationCode(String phone, String code, String language, String deviceId, String fbid, String fbtoken, boolean removeFbToken, Response.Listener<RegistrationCodeConfirmResponse> listener, Response.ErrorListener errorListener) throws UnsupportedEncodingException
    {
        FormParams fp = new FormParams();
        fp.add("phone", ChatUtils.toMsisdn(phone));
        fp.add("code", code);
        fp.add("lang", language);
        // The country field reuses the language code in upper case, e.g. "de" gives "DE".
        fp.add("country", language.toUpperCase(Locale.ENGLISH));
        fp.add("deviceid", deviceId);
        // fbid and fbtoken are sent only when non-empty; fbrevoke is always sent, as "true" or
        // "false".
        if (!TextUtils.isEmpty(fbid))
            fp.add("fbid", fbid);
        if (!TextUtils.isEmpty(fbtoken))
            fp.add("fbtoken", fbtoken);
        fp.add("fbrevoke", String.valueOf(removeFbToken));
        addToRequestQueue(new ApiRequest(getApiUrl("/reg/confirm/"), fp, RegistrationCodeConfirmResponse.class, listener, errorListener, AppConstants.RequestType.DEFAULT));
    }
}
