/*
 * Gathers device identifiers: the first IPv4 address, a Widevine device ID with its security
 * level, and SHA-1 hashes of email-shaped account names. The Widevine pair takes two steps.
 * loadWidevineInfo starts a background task that queries MediaDrm and commits both values to the
 * private "baseInfo" preferences, and getWidevineId and getLevelInfo read them back afterwards.
 * getAccountID hashes each name through SHA1, which formats the digest with convertToHex.
 */
package com.jaltabex.ad.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Pattern;

public class AdJoinInformationUtils {

    /**
     * Scheme identifier passed to the MediaDrm constructor, built from its high and low 64-bit
     * halves.
     */
    private static final UUID WIDEVINE_UUID =
            new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * 수행중인 기기의 IPv4 주소를 가져온다.
     * @return 없으면 빈 문자열
     */
    public static String getIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in the order the interfaces and their
            // addresses are enumerated, skipping IPv6; any exception during the walk falls through
            // to the empty string.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Widevine id 값을 가져온다.
     * @param context
     * @return null일수도 있다
     */
    public static String getWidevineId(Context context) {
        // Null until the background task started by loadWidevineInfo has committed. This uses the
        // same "baseInfo" file as JaltabexAdUtils.
        SharedPreferences sp = context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
        return sp.getString("widevineId", null);
    }

    /**
     * Security Level 정보를 가져온다.
     * @param context
     * @return null일수도 있다
     */
    public static String getLevelInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
        return sp.getString("levelInfo", null);
    }

    /**
     * Widevine 정보 가져와서 SharedPreferences에 저장함
     * @param context
     */
    public static void loadWidevineInfo(Context context) {
        // Returns at once; the values reach preferences later on a worker thread, and nothing
        // signals completion.
        new GetWidevineInfo(context).execute();
    }

    /**
     * 메일 주소 형식의 계정들을 sha-1 으로 변환해 쉼표로 이어서 가져옴
     * maybe 없을 수 있어요 (null)
     * @param activity
     */
    public static String getAccountID(Activity activity) {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(activity);
        Account[] accounts = manager.getAccounts();
        // Stays null when no account name matches the email pattern, so callers get null rather
        // than an empty string.
        String result = null;
        // Counts hashes already appended so that only later ones get a leading comma, e.g. two
        // matching accounts give "h1,h2"; an account whose hashing throws is skipped without
        // raising the count.
        int i = 0;
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                try {
                    if (i > 0) {
                        result += ("," + SHA1(account.name));
                    } else {
                        result = SHA1(account.name);
                    }
                    i++;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Queries the DRM plugin off the main thread and stores the device ID (Base64, no line wrap)
     * and the "securityLevel" property together in one synchronous commit.
     */
    private static class GetWidevineInfo extends AsyncTask<Void, Void, Void> {

        private Context context;

        public GetWidevineInfo(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A failure before the commit, such as an unsupported scheme or a missing property, is
            // swallowed and leaves the stored values unchanged.
            try {
                // MediaDrm exists only from API 18, so older devices store nothing and both
                // getters keep returning null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
                    String widevineId = Base64.encodeToString(
                            mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID), Base64.NO_WRAP).trim();
                    String securityLevel = mediaDrm.getPropertyString("securityLevel");
                    SharedPreferences preferences = context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("widevineId", widevineId);
                    editor.putString("levelInfo", securityLevel);
                    editor.commit();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        mediaDrm.close();
                    } else {
                        mediaDrm.release();
                    }
                }
            } catch (Throwable t) {
                // no op
            }
            return null;
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so a 20-byte SHA-1 digest
     * becomes 40 characters; e.g. byte 0xA3 gives 'a' for nibble 10, then '3'.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The mask keeps four bits even though a negative byte is sign-extended to int before
            // the shift.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs exactly twice, with two_halfs tested as 0 and then as 1.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * sha-1 결과를 리턴함
     * @param text
     * @return 소문자 16진수 문자열
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    private static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // ISO-8859-1 maps each char to one byte, so text.length() equals the number of bytes
        // hashed.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
}
