/*
 * Keeps upload grants, one per owner and session, and a single automation record on disk, all
 * encrypted with one AES-GCM key held in the Android keystore. Each write goes through AtomicFile
 * as one IV-length byte, the IV, then the ciphertext with its 128-bit tag, and each read parses
 * that layout back. Associated data binds every blob to its own name, so a renamed or swapped file
 * fails decryption. saveAutomation loads the whole automation state, replaces only its active
 * record and writes the state back.
 */
package expo.modules.creweldble

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class FieldBleSecrets(context: Context) {
  /**
   * Under noBackupFilesDir, these files are left out of automatic backup; mkdirs does nothing when
   * the folder already exists.
   */
  private val directory = File(context.noBackupFilesDir, "ble-grants").also(File::mkdirs)
  private val alias = "com.norrivel.ble.upload.v1"

  private fun file(owner: String, session: String): AtomicFile {
    // Both calls throw IllegalArgumentException for anything not shaped as a UUID, so the joined
    // file name cannot carry path separators.
    UUID.fromString(owner); UUID.fromString(session)
    return AtomicFile(File(directory, "$owner-$session"))
  }

  /**
   * Looks the key up on every call and generates it only when the alias is missing; randomized
   * encryption means encrypting callers never pass an IV and must read cipher.iv afterwards.
   */
  private fun key(): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(alias, null) as? SecretKey)?.let { return it }
    return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
      init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true).build())
      generateKey()
    }
  }

  fun save(owner: String, session: String, endpoint: String, token: String) {
    // The token must be exactly 64 lowercase hex characters, or check throws IllegalStateException
    // before anything is written.
    check(token.matches(Regex("[a-f0-9]{64}"))) { "Alıcı gönderim yetkisi geçersiz." }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      // The owner:session bytes as associated data tie the ciphertext to this pair, so read
      // succeeds only with the same owner and session.
      init(Cipher.ENCRYPT_MODE, key()); updateAAD("$owner:$session".toByteArray())
    }
    val encrypted = cipher.doFinal(JSONObject().put("endpoint", endpoint).put("token", token).toString().toByteArray())
    val atomic = file(owner, session); val stream = atomic.startWrite()
    // Stored as: IV length byte, IV, ciphertext.
    try {
      // write(Int) keeps only the low byte, which holds the 12-byte IV size; on any failure
      // failWrite drops the partial file and the earlier one stays.
      stream.write(cipher.iv.size); stream.write(cipher.iv); stream.write(encrypted); atomic.finishWrite(stream)
    } catch (error: Exception) { atomic.failWrite(stream); throw error }
  }

  fun read(owner: String, session: String): JSONObject {
    val blob = file(owner, session).readFully()
    val ivLength = blob.firstOrNull()?.toInt() ?: 0
    // A valid blob needs the length byte, the 12-byte IV and at least the 16-byte tag, so at least
    // 29 bytes; an empty file reads as length 0 and fails here.
    check(ivLength == 12 && blob.size > ivLength + 16) { "Alıcı yetkisi okunamadı." }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, blob.copyOfRange(1, ivLength + 1)))
      updateAAD("$owner:$session".toByteArray())
    }
    // doFinal throws AEADBadTagException when the bytes, the key or the owner:session pair differ
    // from those used in save.
    val plain = cipher.doFinal(blob.copyOfRange(ivLength + 1, blob.size))
    return JSONObject(String(plain))
  }

  fun saveAutomation(value: JSONObject) {
    val state = readAutomationState(); state.active = value; saveAutomationState(state)
  }

  fun readAutomation(): JSONObject? = readAutomationState().active

  /**
   * Declared below the methods but still initialized after directory, because property
   * initializers run in declaration order.
   */
  private val automationFile = AtomicFile(File(directory, "automation.v1"))

  internal fun saveAutomationState(state: FieldBleAutomationState) {
    // When record() returns null, the file is deleted instead of written.
    val value = state.record() ?: return automationFile.delete()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      // The fixed associated data keeps this blob apart from grant files encrypted with the same
      // key.
      init(Cipher.ENCRYPT_MODE, key()); updateAAD("automation.v1".toByteArray())
    }
    val encrypted = cipher.doFinal(value.toString().toByteArray())
    val stream = automationFile.startWrite()
    try {
      stream.write(cipher.iv.size)
      stream.write(cipher.iv)
      stream.write(encrypted)
      automationFile.finishWrite(stream)
    } catch (error: Exception) {
      automationFile.failWrite(stream); throw error
    }
  }

  internal fun readAutomationState(): FieldBleAutomationState {
    val blob = try {
      automationFile.readFully()
    } catch (error: FileNotFoundException) {
      // AtomicFile restores from the .bak file an interrupted write leaves behind, so a missing
      // file means empty state only when neither file exists; otherwise the error propagates.
      if (automationFile.baseFile.exists() || File("${automationFile.baseFile.path}.bak").exists()) {
        throw error
      }
      return FieldBleAutomationState()
    }
    // first() throws NoSuchElementException on an empty file, where read turns that case into a
    // failed check.
    val ivLength = blob.first().toInt()
    check(ivLength == 12 && blob.size > ivLength + 16); val cipher =
      Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, blob.copyOfRange(1, ivLength + 1)))
      updateAAD("automation.v1".toByteArray())
    }
    return FieldBleAutomationState(JSONObject(String(cipher.doFinal(
      blob.copyOfRange(ivLength + 1, blob.size)))))
  }
}
