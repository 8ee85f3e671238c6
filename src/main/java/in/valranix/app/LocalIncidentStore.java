/*
 * Keeps one short text note encrypted on the device, with AES-GCM under a key held in the Android
 * Keystore and an expiry after seven days. The file is a version byte 1, a 12-byte IV and the
 * ciphertext with its 16-byte tag, written through AtomicFile. The load, save and delete methods
 * are synchronized on the store. load() deletes an expired note, and save() calls load() first, so
 * an unreadable existing note stops a save.
 */
package in.valranix.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class LocalIncidentStore {
    private static final String ALIAS = "incident_note_v1";
    /**
     * Bound into every encryption and decryption as associated data; a file written with different
     * bytes here fails authentication.
     */
    private static final String AAD = "ValraNix incident v1";
    /**
     * 7 days = 604,800,000 ms.
     */
    private static final long RETENTION = 7L * 24 * 60 * 60 * 1000;
    private final AtomicFile file;

    LocalIncidentStore(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "incident_v1.enc"));
    }

    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        if (!create) throw new IOException("Saved note key is unavailable");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption makes the cipher choose a fresh IV on each save, which save() then
        // stores in the file.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    synchronized String load() throws Exception {
        // An absent note, with neither the base file nor its backup present, is reported as ""
        // rather than an error.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) return "";
        byte[] stored;
        try (InputStream input = file.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Caps the read at 65,536 bytes, well above any valid note.
                if (output.size() + read > 65536) throw new IOException("Invalid note size");
                output.write(buffer, 0, read);
            }
            stored = output.toByteArray();
        }
        // 29 = 1 version byte + 12 IV bytes + 16 tag bytes, the smallest well-formed file.
        if (stored.length < 29 || stored[0] != 1) throw new IOException("Unsupported note");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // key(false) throws if the key is gone, so a file without its key is an error, not an
        // empty note.
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, stored, 1, 12));
        cipher.updateAAD(AAD.getBytes(StandardCharsets.UTF_8));
        JSONObject object = new JSONObject(new String(cipher.doFinal(stored, 13, stored.length - 13), StandardCharsets.UTF_8));
        long saved = object.getLong("saved_ms"); long now = System.currentTimeMillis();
        // A timestamp in the future or one at least 7 days old removes the note and its key.
        if (saved > now || now - saved >= RETENTION) { delete(); return ""; }
        String text = object.getString("text");
        if (text.codePointCount(0, text.length()) > 4000) throw new IOException("Invalid note text");
        return text;
    }

    synchronized void save(String text) throws Exception {
        if (text.trim().isEmpty() || text.codePointCount(0, text.length()) > 4000) {
            throw new IllegalArgumentException("Invalid note length");
        }
        boolean exists = file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists();
        // Loading first makes a corrupt or undecryptable note throw here instead of being silently
        // replaced.
        if (exists) load();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A new key is allowed when no note existed, or when load() has just deleted an expired
        // note together with its key.
        cipher.init(Cipher.ENCRYPT_MODE, key(!exists || !file.getBaseFile().exists()));
        cipher.updateAAD(AAD.getBytes(StandardCharsets.UTF_8));
        byte[] clear = new JSONObject().put("saved_ms", System.currentTimeMillis())
                .put("text", text).toString().getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = cipher.doFinal(clear), iv = cipher.getIV();
        if (iv.length != 12) throw new IOException("Unsupported encryption IV");
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            // The bytes are written in the order load() expects: version, IV, ciphertext.
            // failWrite leaves the previous file in place.
            out.write(1); out.write(iv); out.write(encrypted); file.finishWrite(out);
        } catch (Exception error) {
            if (out != null) file.failWrite(out);
            throw error;
        }
    }

    synchronized void delete() throws Exception {
        file.delete();
        // The key is removed only after both files are confirmed gone, so a leftover note never
        // loses its key.
        if (file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists()) {
            throw new IOException("Could not delete note");
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
    }
}
