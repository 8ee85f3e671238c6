/*
 * Keeps one family record as encrypted JSON in the no-backup files directory, written through
 * AtomicFile so that a failed write leaves the previous file. save encrypts with AES-GCM under a
 * keystore key held at ALIAS and writes version byte 1, the cipher's 12-byte IV, then ciphertext
 * and tag; load reverses this, binding the same AAD. The key is created only when no record file
 * exists, so a record whose key is gone fails both to load and to save rather than being
 * overwritten. load, save and delete synchronize on the instance, and delete removes the file
 * before the key.
 */
package in.valranix.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * The family record, encrypted under a non-exportable key with the layout of CloudCredentials: a
 * version byte, a 12-byte IV, then ciphertext with its 16-byte tag.
 */
final class FamilyCredentials {
  /**
   * Names both the keystore entry and the file, which is family_record_v1.enc.
   */
  private static final String ALIAS = "family_record_v1";
  /**
   * Bound as associated data on every encrypt and decrypt; changing it makes every saved record
   * fail its tag check.
   */
  private static final byte[] AAD = "family record v1".getBytes(StandardCharsets.UTF_8);
  private final AtomicFile file;

  FamilyCredentials(Context context) {
    // getNoBackupFilesDir keeps the file out of automatic backup.
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), ALIAS + ".enc"));
  }

  /** A new individual record; its device id and backup code are fresh 256-bit secrets. */
  static JSONObject individual(String origin, String alias, boolean recover) throws Exception {
    // recover selects the recover action, otherwise enroll; device_id and backup_pending each hold
    // 64 hex characters from randomHex.
    return new JSONObject().put("origin", origin).put("label", alias)
        .put("device_id", randomHex()).put("enrollment_kind", "individual")
        .put("registration_action", recover ? "recover" : "enroll")
        .put("backup_pending", randomHex());
  }

  /** Lowercase hex SHA-256 of the UTF-8 text; the server keeps only this of a backup code. */
  static String secretHash(String secret) throws Exception {
    // Any input gives exactly 64 hex characters, because SHA-256 yields 32 bytes.
    return hex(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)));
  }

  private static String randomHex() {
    // 32 bytes are 256 bits, which hex turns into 64 characters.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return hex(bytes);
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // %02x on a negative byte prints its unsigned value, so -1 becomes ff and each byte always
    // gives two characters.
    for (byte b : bytes) out.append(String.format("%02x", b));
    return out.toString();
  }

  private boolean exists() {
    // AtomicFile can leave a .bak file after an interrupted write, which openRead restores from,
    // so either file counts as a saved record.
    return file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists();
  }

  private SecretKey key(boolean create) throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore is opened with load(null), without a stream or password.
    keys.load(null);
    if (keys.containsAlias(ALIAS)) return (SecretKey) keys.getKey(ALIAS, null);
    if (!create) throw new IOException("Family record key unavailable");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // GCM without padding and with randomized encryption required, so the keystore picks a fresh
    // IV for each encryption and refuses one supplied by the caller.
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true).build());
    return generator.generateKey();
  }

  /** null when nothing is saved; an unreadable record throws. */
  synchronized JSONObject load() throws Exception {
    if (!exists()) return null;
    byte[] data;
    try (InputStream input = file.openRead()) { data = input.readNBytes(65_537); }
    // At least 29 bytes means 1 version byte, a 12-byte IV and a 16-byte tag around empty
    // ciphertext; reading up to 65,537 bytes lets a file over 65,536 be detected without reading
    // all of it.
    if (data.length < 29 || data.length > 65_536 || data[0] != 1) throw new IOException("Unsupported family record");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The IV is taken from bytes 1 to 12, and the 128-bit tag length matches the 16 bytes the
    // layout reserves.
    cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, data, 1, 12));
    cipher.updateAAD(AAD);
    // Ciphertext and tag start at byte 13; a wrong key, a different AAD or a changed byte makes
    // doFinal throw instead of returning text.
    return new JSONObject(new String(cipher.doFinal(data, 13, data.length - 13), StandardCharsets.UTF_8));
  }

  synchronized void save(JSONObject record) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // An existing file keeps its key, so a record that cannot be read is never silently replaced.
    cipher.init(Cipher.ENCRYPT_MODE, key(!exists()));
    // Same AAD as load, added before doFinal as GCM requires.
    cipher.updateAAD(AAD);
    byte[] encrypted = cipher.doFinal(record.toString().getBytes(StandardCharsets.UTF_8));
    FileOutputStream out = null;
    try {
      out = file.startWrite();
      out.write(1);
      // The IV is read from the cipher after init, because the keystore chose it.
      out.write(cipher.getIV());
      out.write(encrypted);
      // finishWrite commits the new file only after all three parts have been written.
      file.finishWrite(out);
    } catch (Exception e) {
      // failWrite discards the partial file so the previous record stays; out is null only when
      // startWrite itself threw.
      if (out != null) file.failWrite(out);
      throw e;
    }
  }

  synchronized void delete() throws Exception {
    // File first, then key: if the file cannot be removed, the method throws before touching the
    // key, so the record stays readable.
    file.delete();
    if (exists()) throw new IOException("Family record could not be removed");
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    // Skipped when no key exists under the alias.
    if (keys.containsAlias(ALIAS)) keys.deleteEntry(ALIAS);
  }
}
