/*
 * Provides AES-CBC helpers with PKCS7 padding and a small encrypted key-value store in private
 * SharedPreferences named after TAG. Values are UTF-8 encoded and encrypted with the first 32
 * characters of the caller's secret as key and the mIV bytes as IV, then stored Base64-encoded;
 * reads reverse these steps. init must run first, because the store and jniGetUUID use the state
 * it sets. Most failures are caught and logged, and callers get null or an empty string in place
 * of an exception.
 */
package com.wellevex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LuaSecureBindings {


    public static final String TAG = "LuaSecureBindings";
    /**
     * Key length in bytes for AES-256, also used as the character count taken from secrets; 32
     * single-byte characters give 32 key bytes.
     */
    private static final int KEY_SIZE = 32;
    private static final String mCipher = "AES/CBC/PKCS7Padding";

    private static Context mContext;
    private static final byte[] mIV = new byte[] {0x00, 0x03, 0x01, 0x04, 0x00, 0x05, 0x06, 0x09, 0x02, 0x00, 0x05, 0x08, 0x00, 0x03, 0x01, 0x00};
    static SharedPreferences sharedPreferences;

    public static void init(Context inContext) {
        mContext = inContext;
        sharedPreferences=inContext.getSharedPreferences(LuaSecureBindings.TAG,Context.MODE_PRIVATE);
    }


    private static byte[] encrypt(byte[] keyBytes, byte[] iv,byte[] value) throws Exception {

        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher = Cipher.getInstance(mCipher);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value);
        return encrypted;
    }

    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase hex digits, high nibble first: 0x3F gives "3f", and -1 masks
     * to 0xFF and gives "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        String ret = null;
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        ret = new String(hexChars);
        return ret;
    }


    /**
     * Unlike encrypt, a failing doFinal (wrong key or bad padding) is logged and yields null in
     * place of an exception; errors from key or IV setup still throw to the caller.
     */
    private static byte[] decrypt(byte[] keyBytes, byte[] ivBytes,byte[] bytesEncoded) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
        Cipher cipher = Cipher.getInstance(mCipher);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec,new IvParameterSpec(ivBytes, 0, ivBytes.length));
        byte[] decrypted=null;
        try {
            decrypted=cipher.doFinal(bytesEncoded);
        }catch (Throwable t){
            Logger.logThrowable(t);
        }
        return decrypted;
    }

    public static byte[] jniDecryptAes256Data(final byte[] keyBytes,final byte[] ivBytes,final byte[] encrypted  ){
        byte[] ret=null;
        try{
            ret=decrypt( keyBytes,ivBytes, encrypted);
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t);
        }
        return ret;
    }


    /**
     * Characters 0 to 31 of the digest string become the key and 32 to 47 the IV, so the string
     * needs at least 48 characters or substring throws before the try.
     */
    public static byte[] jniEncryptAes256Data(final byte[] unencrypted ,final String sha384  ) {
        byte[] keyBytes=sha384.substring(0,KEY_SIZE).getBytes();
        byte[] iv=sha384.substring(KEY_SIZE,KEY_SIZE+16).getBytes();
        byte[] ret=null;
        try{
            ret=encrypt( keyBytes,iv, unencrypted);
        }
        catch (Throwable t) {
            Logger.logThrowable(t);
        }
        return ret;
    }


    /**
     * Returns the platform's ANDROID_ID setting for this device, read through the context stored
     * by init.
     */
    public static String jniGetUUID(){
         return   Settings.Secure.getString(mContext.getContentResolver(),
                 Settings.Secure.ANDROID_ID);
    }

    public static Boolean jniIsJailbroken(){
        return false;
    }

    public static SharedPreferences getSharedPreferences(){
        return  sharedPreferences;
    }

    /**
     * Returns the Base64 SHA-1 digest of the app's signing certificate, read through the activity
     * singleton, or an empty string when there is not exactly one signature or any step throws.
     */
    public static String jniCheckPersistentValue(){
        String ret="";

        Context activity=WelbeLioActivity.mSingleton;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length != 1) {
                return "";         //check for one Key
            }
            MessageDigest md = MessageDigest.getInstance("SHA");

            md.update(signatures[0].toByteArray());
            ret = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();

        } catch (Exception e) {
        }

        return ret;
    }

    public static String jniGetPersistentValue(String secret,String key) {

        String ret="";
        // A secret shorter than 32 characters makes substring throw before any read; a longer one
        // is cut to the key length.
        secret=secret.substring(0,KEY_SIZE);
        String encrypted="";
        SharedPreferences settings=getSharedPreferences();
        try {
            encrypted=settings.getString(key, "");
            // A missing key returns an empty string without decrypting.
            if (encrypted.length() == 0) {
                return "";
            }
            // When decrypt yields null, the String constructor throws, and the catch leaves ret as
            // the empty string.
            byte[] decrytedBytes=decrypt(secret.getBytes(), mIV, Base64.decode(encrypted, Base64.DEFAULT));
            ret = new String(decrytedBytes, "UTF-8");
        
        }catch (Throwable t)
        {
            Logger.logThrowable(t);
        }
        return  ret;
    }

    public static void jniSetPersistentValue(String secret,String key,String value){
     
        secret=secret.substring(0,KEY_SIZE);
        SharedPreferences settings=getSharedPreferences();
        SharedPreferences.Editor editor=settings.edit();

        try {
            byte[] encryptedValue= encrypt(secret.getBytes(), mIV, value.getBytes("UTF-8"));

            String encryptedString= Base64.encodeToString(encryptedValue, Base64.DEFAULT);
            editor.putString(key,encryptedString);

        }catch(Throwable t){
           
            Logger.logThrowable(t);
        }
        // apply runs even when encryption failed; the editor then holds no change for key, and any
        // old stored value stays.
        editor.apply();
    }

    /**
     * Removes the entry whatever its contents; a later get for this key returns an empty string.
     */
    public static void jniDiscardPersistentValue(String key){
        SharedPreferences settings=getSharedPreferences();
            settings.edit().remove(key).apply();

    }

}
