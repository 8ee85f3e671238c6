/*
 * Keeps at most one cloud access record per store as AES-GCM ciphertext in an atomic file in the
 * no-backup directory. It is encrypted with an Android Keystore key that shares the store's alias.
 * The file holds a version byte 1, a 12-byte IV, then the ciphertext with its 16-byte tag; load
 * decrypts it and validate checks the seven-field record shape. save refuses to overwrite a stored
 * record with one of a different origin, client or token. verified builds such a record from a
 * server status reply, and forOrigin adds origin and expiry checks before use.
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
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Stores only ScamHawk's individual access value under a non-exportable key. */
final class CloudCredentials {
  /**
   * Bound as associated data on both encrypt and decrypt, so ciphertext sealed with any other
   * associated data fails authentication.
   */
  private static final byte[] AAD = "ScamHawk cloud access v1".getBytes(StandardCharsets.UTF_8);

  private final AtomicFile file;
  private final String alias;

  CloudCredentials(Context context) {
    this(context, "scamhawk_cloud_access_v1");
  }

  private CloudCredentials(Context context, String alias) {
    this.alias = alias;
    // AtomicFile writes through a backup copy, so an interrupted write leaves the previous content
    // recoverable.
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), alias + ".enc"));
  }

  /** Opens a separate store for a validation namespace matching a strict pattern. */
  static CloudCredentials forValidation(Context context, String namespace) {
    // The namespace becomes both the file name and the keystore alias, so the pattern keeps it a
    // plain identifier distinct from the default alias.
    if (!namespace.matches("cloud_validation_[0-9a-f]{32}")) {
      throw new IllegalArgumentException("Invalid validation namespace");
    }
    return new CloudCredentials(context, namespace);
  }

  private boolean exists() {
    // AtomicFile can leave a ".bak" file during or after a failed write; either file counts as a
    // stored record.
    return file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists();
  }

  private SecretKey key(boolean create) throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (keys.containsAlias(alias)) return (SecretKey) keys.getKey(alias, null);
    // Reading never creates a key: without one the file cannot be decrypted.
    if (!create) throw new IOException("Cloud credential key unavailable");
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(alias,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true).build());
    return generator.generateKey();
  }

  static JSONObject verified(String origin, String token, JSONObject status, long now)
      throws Exception {
    CloudPolicy.capability(token);
    // Exactly seven fields, the count validate requires.
    JSONObject record = new JSONObject()
        .put("version", 1)
        .put("origin", CloudPolicy.origin(origin, BuildConfig.DEBUG))
        .put("token", token)
        .put("client_id", status.get("client_id"))
        .put("expires_at", status.get("expires_at"))
        .put("analysis_allowed", status.get("analysis_allowed"))
        .put("assistant_implemented", status.get("assistant_implemented"));
    validate(record);
    // Expiry is checked against now, both in seconds since the epoch.
    CloudPolicy.live(record.getLong("expires_at"), now);
    return record;
  }

  private static void validate(JSONObject record) throws Exception {
    // Requires exactly seven keys, and the client id must survive a UUID round trip unchanged, so
    // a non-canonical form such as an uppercase id is rejected.
    if (record.length() != 7
        || !(record.get("version") instanceof Integer) || record.getInt("version") != 1
        || !record.getString("origin").equals(
            CloudPolicy.origin(record.getString("origin"), BuildConfig.DEBUG))
        || !(record.get("analysis_allowed") instanceof Boolean)
        || !(record.get("assistant_implemented") instanceof Boolean)
        || !(record.get("expires_at") instanceof Long || record.get("expires_at") instanceof Integer)
        || record.getLong("expires_at") < 0
        || !UUID.fromString(record.getString("client_id")).toString()
            .equals(record.getString("client_id"))) {
      throw new IOException("Invalid cloud credential");
    }
    CloudPolicy.capability(record.getString("token"));
  }

  synchronized JSONObject load() throws Exception {
    if (!exists()) return null;
    byte[] data;
    try (InputStream input = file.openRead();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024];
      int n;
      while ((n = input.read(buffer)) != -1) {
        // Reading is capped at 4096 bytes; save limits plaintext to 4000, and 4000 + 1 + 12 + 16 =
        // 4029 fits.
        if (output.size() + n > 4096) throw new IOException("Invalid credential size");
        output.write(buffer, 0, n);
      }
      data = output.toByteArray();
    }
    // 29 bytes is 1 version byte + 12 IV bytes + 16 tag bytes, the size of an encrypted empty
    // plaintext.
    if (data.length < 29 || data[0] != 1) throw new IOException("Unsupported cloud credential");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The IV is bytes 1 to 12, and the ciphertext with its tag starts at byte 13.
    cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, data, 1, 12));
    cipher.updateAAD(AAD);
    JSONObject record = new JSONObject(new String(cipher.doFinal(data, 13, data.length - 13),
        StandardCharsets.UTF_8));
    validate(record);
    return record;
  }

  synchronized void save(JSONObject record) throws Exception {
    validate(record);
    boolean hadRecord = exists();
    if (hadRecord) {
      // An existing record can only be overwritten by one with the same origin, client and token,
      // such as a refreshed expiry from checkSaved.
      JSONObject old = load();
      if (!old.getString("origin").equals(record.getString("origin"))
          || !old.getString("client_id").equals(record.getString("client_id"))
          || !old.getString("token").equals(record.getString("token"))) {
        throw new IOException("Remove existing cloud access before saving another key");
      }
    }
    byte[] clear = record.toString().getBytes(StandardCharsets.UTF_8);
    if (clear.length > 4000) throw new IOException("Credential too large");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A new key is generated only when no record exists; otherwise the existing key must still be
    // present.
    cipher.init(Cipher.ENCRYPT_MODE, key(!hadRecord));
    cipher.updateAAD(AAD);
    byte[] encrypted = cipher.doFinal(clear);
    byte[] iv = cipher.getIV();
    // The file layout reserves exactly 12 bytes for the IV, and load reads exactly that many.
    if (iv.length != 12) throw new IOException("Unsupported encryption IV");
    FileOutputStream out = null;
    try {
      out = file.startWrite();
      out.write(1);
      out.write(iv);
      out.write(encrypted);
      file.finishWrite(out);
    } catch (Exception e) {
      // failWrite discards the partial new file and keeps the previous content.
      if (out != null) file.failWrite(out);
      throw e;
    } finally {
      // Zeroes this byte copy of the plaintext whether or not the write succeeded.
      Arrays.fill(clear, (byte) 0);
    }
  }

  JSONObject forOrigin(String selectedOrigin) throws Exception {
    JSONObject record = load();
    if (record == null) throw new IOException(
        "Set up Cloud access first. On-device scanning remains available.");
    CloudPolicy.sameOrigin(record.getString("origin"), selectedOrigin, BuildConfig.DEBUG);
    CloudPolicy.live(record.getLong("expires_at"), System.currentTimeMillis() / 1000L);
    return record;
  }

  synchronized void delete() throws Exception {
    file.delete();
    // Both the file and its backup must be gone before the key is deleted, so the key is never
    // removed while encrypted data remains.
    if (exists()) throw new IOException("Saved key could not be removed");
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (keys.containsAlias(alias)) keys.deleteEntry(alias);
  }
}
