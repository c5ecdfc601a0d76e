/*
 * Keeps one email and password pair in private SharedPreferences, encrypted with AES-GCM. By
 * default the key comes from the Android Keystore; a Keys supplier can provide it instead. save()
 * encrypts a two-element JSON array and stores the text "v1.<base64 nonce>.<base64 ciphertext>".
 * read() reverses this after checking the prefix, the part count, the nonce length and the array
 * size. Any failure in either direction removes the stored value, so a broken or undecryptable
 * entry is dropped rather than kept.
 */
package io.milalia.usuarios;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

final class RememberedLogin {
    private static final String VALUE = "encrypted_credentials";
    private static final String ALIAS = "mando_remembered_login";

    /**
     * Source of the AES key that both save() and read() use.
     */
    interface Keys { SecretKey get() throws Exception; }

    static final class Entry {
        final String username;
        final String password;

        Entry(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    private final SharedPreferences prefs;
    private final Keys keys;

    RememberedLogin(Context context) {
        this(context.getSharedPreferences("remembered_access", Context.MODE_PRIVATE), RememberedLogin::deviceKey);
    }

    RememberedLogin(SharedPreferences prefs, Keys keys) {
        this.prefs = prefs;
        this.keys = keys;
    }

    Entry read() {
        String packed = prefs.getString(VALUE, null);
        // A null return from read() means either that nothing was saved or that the stored value
        // was discarded.
        if (packed == null) return null;
        try {
            // Base64 output never contains '.', so a value written by save() always splits into
            // exactly three parts.
            String[] parts = packed.split("\\.");
            if (parts.length != 3 || !parts[0].equals("v1")) throw new IllegalArgumentException();
            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            // Any stored nonce that is not 12 bytes is rejected before decryption is attempted.
            if (iv.length != 12) throw new IllegalArgumentException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, doFinal throws if the ciphertext was altered or the key no
            // longer matches, and the catch below then drops the entry.
            cipher.init(Cipher.DECRYPT_MODE, keys.get(), new GCMParameterSpec(128, iv));
            JSONArray values = new JSONArray(new String(cipher.doFinal(
                Base64.decode(parts[2], Base64.NO_WRAP)), StandardCharsets.UTF_8));
            if (values.length() != 2) throw new IllegalArgumentException();
            // Storing the values as a JSON array keeps email first and password second, and it
            // escapes any characters they contain.
            return new Entry(values.getString(0), values.getString(1));
        } catch (Exception ignored) {
            // A lost Keystore key, corrupt text or a format mismatch all clear the entry, so the
            // next read() finds nothing instead of failing again.
            clear();
            return null;
        }
    }

    boolean save(String email, String password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No nonce is passed, so the cipher picks one itself; it is read back with getIV()
            // after encryption and stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, keys.get());
            byte[] encrypted = cipher.doFinal(new JSONArray()
                .put(email).put(password).toString().getBytes(StandardCharsets.UTF_8));
            // commit() writes synchronously, and its success is the return value of save().
            return prefs.edit().putString(VALUE, "v1."
                + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit();
        } catch (Exception ignored) {
            // A failed save also erases any entry saved earlier.
            clear();
            return false;
        }
    }

    void clear() {
        prefs.edit().remove(VALUE).commit();
    }

    /**
     * The key is created once under ALIAS on first use and reused afterwards. load(null) must run
     * before the keystore can be queried. GCM with no padding matches the transformation used by
     * save() and read().
     */
    private static SecretKey deviceKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        return generator.generateKey();
    }
}
