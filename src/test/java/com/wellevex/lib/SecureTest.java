package com.wellevex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureTest {

    private static final String SECRET = "0123456789abcdef0123456789abcdef-and-more";

    @Test
    public void persistentValuesRoundTripEncrypted() {
        AppLauncher.launch();
        LuaSecureBindings.jniSetPersistentValue(SECRET, "coins", "1500");
        String stored = LuaSecureBindings.getSharedPreferences().getString("coins", "");
        assertNotEquals("", stored);
        assertFalse(stored.contains("1500"));
        assertEquals("1500", LuaSecureBindings.jniGetPersistentValue(SECRET, "coins"));
        assertEquals("", LuaSecureBindings.jniGetPersistentValue("ffffffffffffffffffffffffffffffff", "coins"));

        LuaSecureBindings.jniDiscardPersistentValue("coins");
        assertEquals("", LuaSecureBindings.jniGetPersistentValue(SECRET, "coins"));
    }

    @Test
    public void aesRoundTripAndSignatureHash() throws Exception {
        WelbeLioActivityGoogleplay activity = AppLauncher.launch();
        String sha384 = "00112233445566778899aabbccddeeff0011223344556677";
        byte[] plain = "secret data".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = LuaSecureBindings.jniEncryptAes256Data(plain, sha384);
        assertFalse(java.util.Arrays.equals(plain, encrypted));
        byte[] key = sha384.substring(0, 32).getBytes(StandardCharsets.UTF_8);
        byte[] iv = sha384.substring(32, 48).getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(plain, LuaSecureBindings.jniDecryptAes256Data(key, iv, encrypted));

        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[] {new Signature("cafe")};
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(new byte[] {(byte) 0xca, (byte) 0xfe}), Base64.DEFAULT).trim();
        assertEquals(expected, LuaSecureBindings.jniCheckPersistentValue());
        info.signatures = new Signature[] {new Signature("cafe"), new Signature("beef")};
        assertEquals("", LuaSecureBindings.jniCheckPersistentValue());
    }
}
