/*
 * Gathers static helpers for the chat screens, and none of them keep state between calls. Contact,
 * attachment, MMS and email lookups each run one ContentResolver query, read the rows and close
 * the cursor, falling back to the input or an empty result when nothing matches. Telephony,
 * connectivity and Wi-Fi helpers read or set system services. Broadcast helpers send intents with
 * fixed action strings and extra keys that receivers must match. The timestamp formatter and
 * parser share one GMT pattern, and getTimespan turns a millisecond timestamp into a localized
 * relative-age string.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.chat.BBAttachment;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.notification.BBChatNotificationItem;
import com.peldaro.android.social.fenvato.notification.BBChatNotificationManager;
import com.peldaro.android.social.fenvato.notification.BBNotificationManager;
import com.peldaro.android.social.fenvato.notification.BBNotificationType;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBChattingUtilities {

    /**
     * Log tag passed to every RemoteLogger call in this class.
     */
    private static final String TAG = BBChattingUtilities.class.getSimpleName();

    /**
     * Get the device's own phone number as reported by the telephony manager.
     *
     * @return String
     */
    public static String getNumber(Context context) {
        // The line number is passed back unchanged, null included, and also written to the remote
        // log.
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = mngr.getLine1Number();
        RemoteLogger.d(TAG, "Your Own Phone Number: " + number);
        return number;
    }

    public static String getDisplayNameFromPhoneEmail(Context context, String phoneEmail) {
        // Starts as the input, so the caller gets the phone or email back when no contact matches
        // or the query returns no cursor.
        String displayName = phoneEmail;

        // The filter URI matches contacts against the encoded text, and only the first row's
        // display name is used.
        Uri contactData = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(phoneEmail));

        Cursor cursor = context.getContentResolver().query(contactData, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }
        if (cursor != null) cursor.close();

        return displayName;
    }

    public static String getPhoneNumberFromDisplayName(Context context, String strDisplayName) {
        // Starts as the given name, so that string comes back when no phone row matches.
        String strPhoneNumber = strDisplayName;

        Uri uri        = Phone.CONTENT_URI;
        String[] projection = new String[] {
                Phone.DISPLAY_NAME,
                Phone.NUMBER,
                Phone.TYPE };

        String selection = Phone.DISPLAY_NAME + " LIKE ?" ;
        // Wrapping in % makes LIKE a substring match, so "Ann" also matches "Joanna". With the
        // name-ascending sort, the alphabetically first match wins.
        String[] selectionArgs = new String[] { "%" + strDisplayName + "%" };

        Cursor cur = context.getContentResolver().query(uri, projection, selection, selectionArgs, Phone.DISPLAY_NAME + " ASC");
        if (cur != null && cur.moveToFirst()) {
            // Column 1 is Phone.NUMBER because the projection above lists DISPLAY_NAME, NUMBER and
            // TYPE in that order.
            strPhoneNumber = cur.getString(1);
        }
        if (cur != null) {
            cur.close();
        }
        return strPhoneNumber;
    }

    public static ArrayList<BBAttachment> getAttachments(Context context,
                                                            long mid) {
        // Returns an empty list, never null, when the cursor is null or has no rows for this
        // message id.
        ArrayList<BBAttachment> attachments = new ArrayList<BBAttachment>();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(BBAttachment.BOAttachments.CONTENT_URI, null,
                "mid = ?",
                new String[] {String.valueOf(mid)},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                BBAttachment attachment = new BBAttachment();
                // The mid column is read back as an int even though the query parameter is a long.
                attachment.setMid(cursor.getInt(cursor.getColumnIndex("mid")));
                attachment.setType(cursor.getInt(cursor.getColumnIndex("type")));
                attachment.setPath(cursor.getString(cursor.getColumnIndex("path")));
                attachments.add(attachment);

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return attachments;
    }

    // Get the number of MMS from the MMS content provider
    public static int getMMSCount(Context context) {

        Uri uriMMSURI = Uri.parse("content://mms/");
        // Counts the rows whose msg_box is 4 or 1. The sort order does not affect the count.
        Cursor mmsCur = context.getContentResolver().query(uriMMSURI, null,
                "msg_box = 4 or msg_box = 1", null, "_id");
        int iMMSCount = 0;

        // A null cursor or zero rows both leave the count at 0.
        if (mmsCur != null && mmsCur.getCount()>0) {
            iMMSCount =  mmsCur.getCount();
        }
        if (mmsCur != null) {
            mmsCur.close();
        }

        return iMMSCount;
    }

    public static void cancelAlertNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted with id 2.
        notificationManager.cancel(2);
    }

    // Cancel the notification with the given id
    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /*
     * Check if mobile data is enabled (read through reflection) or a 4G network
     * is connected.
     *
     * @return Boolean, if MMS can be used
     */
    public static boolean validateMMS(Context context) {
        // Get the Connectivity Manager
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays false when the reflective call throws for any reason, so the result then depends
        // only on has4GNetwork.
        boolean mobileDataEnabled = false; // Assume disabled
        try {
            // Get the Connectivity Manager class
            Class<?> cmClass = Class.forName(cm.getClass().getName());

            // Get the getMobileDataEnabled method
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            // The hidden ConnectivityManager method is looked up by name on the runtime class and
            // made accessible before it is invoked.
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            RemoteLogger.e(TAG, e.getMessage());
        }
        // MMS counts as usable when mobile data reports enabled, or when the phone is on LTE and
        // has a connected active network.
        return mobileDataEnabled || has4GNetwork(context);
    }

    public static boolean has4GNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both conditions must hold. LTE without a connected active network returns false.
        return (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) &&
                checkInternetConnection(context);
    }

    public static String getMimeType(String url) {
        // Stays null when the URL has no extension or the extension has no known MIME type.
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static byte[] getBytes(String strPath) {

        // Any exception is caught and printed, and the bytes read up to that point are still
        // returned. A missing file gives an empty array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            FileInputStream inputStream = new FileInputStream(strPath);

            //create	byte array	to store	each chunk of data
            byte[]	buffer	= new byte[1024];

            // The file is copied in 1024-byte chunks, and read() returns -1 at end of stream.
            int bytesRead	= 0;

            //	read	bytes	from inputStream	into	the	buffer
            //	and	copy	them	to	the	ByteArrayOutputStream
            while ((bytesRead	= inputStream.read(buffer))	!= -1) {
                bos.write(buffer,	0,	bytesRead);
            }

            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bos.toByteArray();
    }

    /**
     * Converts a hostname to an InetAddress and converts that to an integer.
     * @return Hostname's IP or -1 if hostname can't be resolved.
     */
    public static int lookupHost(String hostname) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);						// Get hostname.
        } catch (UnknownHostException e) {
            // An unresolvable hostname returns -1 instead of throwing.
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();								// Get hostname's bytes.
        addr =
                ((addrBytes[3] & 0xff) << 24)
                        | ((addrBytes[2] & 0xff) << 16)
                        | ((addrBytes[1] & 0xff) << 8)
                        |  (addrBytes[0] & 0xff);								// Convert to integer.
        return addr;
    }


    public static String getExtensionFromUri(Context context, Uri uri) {
        String extension;
        if (!uri.toString().startsWith("file://")) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            String filename = uri.getPath();
            // Takes the text after the last dot, so "/a/b/photo.jpg" gives "jpg". With no dot,
            // lastIndexOf returns -1 and the whole path comes back.
            extension = filename.substring(filename.lastIndexOf(".") + 1);
        }

        return extension;
    }

    public static String getExtensionFromContentType(Context context, String contentType) {
        String extension;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        extension = mime.getExtensionFromMimeType(contentType);
        return extension;
    }

    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        // The output has bmp1's size and config, so any part of bmp2 outside that area is clipped.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);

        // The subtraction and division are done in integers before the float conversion. For
        // example, (100 - 40) / 2 gives 30, and an odd difference of 61 also gives 30.
        float centreX = (bmp1.getWidth()  - bmp2.getWidth()) /2;
        float centreY = (bmp1.getHeight() - bmp2.getHeight()) /2;

        // bmp1 is drawn first so that bmp2 ends up on top of it.
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, centreX, centreY, null);
        return bmOverlay;
    }

    /******************************************************************
     *                          Data checking methods
     ******************************************************************/
    public static String filterPhonenumber(Context context, String phonenumber) {
        // Removes URL-encoded spaces and sms:/smsto: prefixes and decodes %2B to +, then strips
        // separators. For example, "sms:%2B1%20555-0100" becomes "+15550100".
        String result = phonenumber;
        if (result.contains("%20")) {
            result = result.replaceAll("%20", "");
        }
        if (result.contains("%2B")) {
            result = result.replaceAll("%2B", "+");
        }
        if (result.contains("sms:")) {
            result = result.replaceAll("sms:", "");
        }
        if (result.contains("smsto:")) {
            result = result.replaceAll("smsto:", "");
        }

        return PhoneNumberUtils.stripSeparators(result);
    }

    public static boolean checkEmailFormat(String email) {
        // The whole string must match the platform email pattern, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean checkPhonenumberFormat(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connected = false;
        // Requires an active network that is both available and connected. The type name is used
        // only for logging.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected()) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            String connex = ni.getTypeName();
            RemoteLogger.d(TAG, "Active Network Name is " + ((connex==null)?"NULL":connex));
            connected = true;
        }

        return connected;
    }

    public static boolean isNumeric(String value) {
        boolean result = false;
        try {
            // Anything Double.parseDouble accepts counts as numeric, including "1e3" and "-0.5".
            // Only NumberFormatException is caught.
            Double.parseDouble(value);
            result = true;
        } catch(NumberFormatException e) {
            result = false;
        }
        return result;
    }

    public static boolean hasSIM(Context context) {
        boolean result = false;
        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        // Only SIM_STATE_READY gives true. Absent, locked and unknown states all give false.
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:
                result = true;
                break;
        }
        return result;
    }

    public static String getUDID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "acme" with model "X1" gives "Acme X1", while
        // model "acme X1" gives "Acme X1" without repeating the manufacturer.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    private static String capitalize(String s) {
        // Null or empty input gives "", and only the first character is changed.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String md5(String s) {
        // A null input returns null unchanged. If MD5 is unavailable, "" is returned.
        String result = s;
        try {
            if (s != null) {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest
                        .getInstance("MD5");
                // getBytes() uses the platform default charset, so the digest depends on it for
                // non-ASCII text.
                digest.update(s.getBytes());
                byte messageDigest[] = digest.digest();

                // Signum 1 treats the digest as unsigned, and leading zero nibbles are lost. The
                // loop pads back to 32 hex digits, so a digest starting with 0x0f gives "0f…" and
                // not "f…".
                result = new BigInteger(1, messageDigest).toString(16);
                while (result.length() < 32) {
                    result = "0" + result;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    public static String[] getEmailsFromContactID(Context context, String contactID) {
        String[] EmailAddresses = null;
        String[] projection = new String[] {
                Email.DATA1,
                Email.DATA2
        };

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Email.CONTENT_URI, projection, Email.CONTACT_ID + "=?", new String[] { contactID }, null);
        // The array is sized from the row count and filled in row order with column 0, which is
        // Email.DATA1, the address.
        EmailAddresses  = new String[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            EmailAddresses[i] = cursor.getString(0);
            i++;
        }
        cursor.close();

        return EmailAddresses;
    }

    public static void setWifiEnable(Context context, boolean bEnable) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(bEnable);
    }

    public static String getNetworkOperatorName(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        String strNetworkOperatorName = "";
        // Gives "" and not null when the telephony service is unavailable.
        if ( telephonyManager != null ) {
            strNetworkOperatorName = telephonyManager.getNetworkOperatorName();
        }

        return strNetworkOperatorName;
    }

    public static boolean isOnlyMMSSIM(Context context) {
        // Delegates to the carrier-name check below.
        return isTMobileSIM(context);
    }

    private static boolean isTMobileSIM(Context context) {
        // Compares the operator name with a fixed carrier name, ignoring case.
        return getNetworkOperatorName(context).equalsIgnoreCase("T-Mobile");
    }

    public static String getCurrentGMTTimestamp() {
        // Uses the same pattern and GMT zone as parseGMTTimestamp, so this output parses back with
        // it to the second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateResult = dateFormat.format(new Date());
        return dateResult;
    }

    public static long parseGMTTimestamp(String gmtTimestamp) {
        long current = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            Date dateResult = formatter.parse(gmtTimestamp);
            current = dateResult.getTime();
        } catch (ParseException e) {
            // An unparseable string falls back to the current time and does not throw. A null
            // input is not a ParseException and is not caught here.
            current = System.currentTimeMillis();
        }

        return current;
    }

    public static void notifyUser(final Activity activity, Object message) {
        try {
            // JSONObject, String and JSONArray are each shown as a long toast on the UI thread and
            // logged. Any other type is silently ignored.
            if (message instanceof JSONObject) {
                final JSONObject obj = (JSONObject) message;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, obj.toString(), Toast.LENGTH_LONG)
                                .show();
                        RemoteLogger.i("Received msg : ", String.valueOf(obj));
                    }
                });
            } else if (message instanceof String) {
                final String obj = (String) message;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, obj, Toast.LENGTH_LONG)
                                .show();
                        RemoteLogger.i("Received msg : ", obj.toString());
                    }
                });
            } else if (message instanceof JSONArray) {
                final JSONArray obj = (JSONArray) message;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, obj.toString(), Toast.LENGTH_LONG)
                                .show();
                        RemoteLogger.i("Received msg : ", obj.toString());
                    }
                });
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void broadcastNewMessageCreation(Context context, BBChatSignalMessage message) {
        // Receivers must listen for this exact action and read the conversationId, fromUserId and
        // notificationMessage extras.
        Intent intent = new Intent("BROADCAST_NEW_MESSAGE_ARRIVED");

        intent.putExtra("conversationId", message.conversationId);
        intent.putExtra("fromUserId", message.fromUserId);
        intent.putExtra("notificationMessage", message.getNotificationMessage());

        context.sendBroadcast(intent);
    }

    public static void broadcastChatVideoMessage(Context context, BBChatSignalMessage message) {
        // Carries the same three extras as broadcastNewMessageCreation, and only the action string
        // differs.
        Intent intent = new Intent("BROADCAST_CHAT_VIDEO_MESSAGE");

        intent.putExtra("conversationId", message.conversationId);
        intent.putExtra("fromUserId", message.fromUserId);
        intent.putExtra("notificationMessage", message.getNotificationMessage());

        context.sendBroadcast(intent);
    }

    public static void showMessageNotification(Context context, String fromUserId, String conversationId, String message) {
        BBChatNotificationItem item = new BBChatNotificationItem(fromUserId, conversationId, message);
        // The message text is set as the description as well as passed to the constructor.
        item.description = message;

        BBNotificationManager notifManager = BBNotificationManager.getInstance(context);
        // The cast assumes the manager registered for the chat type is a
        // BBChatNotificationManager.
        BBChatNotificationManager chatNotifManger = (BBChatNotificationManager)
                notifManager.getNotifications(BBNotificationType.BBNotificationChat);
        chatNotifManger.add(item);
    }

    public static void broadcaseMessageUpdate(Context context, int rid) {
        Intent intent = new Intent("BROADCAST_MESSAGE_UPDATED");

        // Receivers read the updated row id under the "rid" key.
        intent.putExtra("rid", rid);

        context.sendBroadcast(intent);
    }

    public static String getTimespan(Context context, long timestamp) {
        String timespan = "";
        // A timestamp of zero or less returns "". A future timestamp gives a negative difference
        // and falls into "just now".
        if (timestamp > 0) {
            long timeDiff = new Date().getTime() - timestamp;
            long timeDiffInSec = timeDiff / 1000;
            if (timeDiffInSec < 1) {
                timespan = context.getString(R.string.chat_just_now);
            } else if (timeDiffInSec < 60) {
                // Anything from 1 to 59 seconds is reported as one minute ago.
                timespan = String.format(context.getString(R.string.chat_m_ago), 1);
            } else if (timeDiffInSec < 3600) {
                // The long division truncates before Math.round, so 150 s gives 2 minutes, 7200 s
                // gives 2 hours and 90000 s gives 1 day.
                timespan = String.format(context.getString(R.string.chat_m_ago), Math.round(timeDiffInSec / 60));
            } else if (timeDiffInSec < 86400) {
                timespan = String.format(context.getString(R.string.chat_h_ago), Math.round(timeDiffInSec / 3600));
            } else {
                timespan = String.format(context.getString(R.string.chat_d_ago), Math.round(timeDiffInSec / 86400));
            }
        }
        return timespan;
    }

}
