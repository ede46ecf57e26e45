package com.pelmezo.app.store;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals short secrets with AES-GCM under a random 256-bit key kept in the app's private,
 * non-backed-up files. A sealed value is Base64 of the 12-byte nonce followed by the ciphertext.
 */
public final class SecretBox {
    private static final String KEY_FILE = "secret-box.key";

    private SecretBox() {}

    private static synchronized byte[] key(Context context) throws Exception {
        File file = new File(context.getNoBackupFilesDir(), KEY_FILE);
        byte[] value = new byte[32];
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                if (in.read(value) != value.length) throw new IllegalStateException("key_damaged");
            }
        } else {
            new SecureRandom().nextBytes(value);
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(value); }
        }
        return value;
    }

    public static String seal(Context context, String plain) throws Exception {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(context), "AES"), new GCMParameterSpec(128, nonce));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[nonce.length + body.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(body, 0, out, nonce.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Throws when the value was not sealed here or was changed. */
    public static String open(Context context, String sealed) throws Exception {
        byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(context), "AES"), new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }
}
