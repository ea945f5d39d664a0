/*
 * Checks site-key encryption for an agent whose key lives in the channel key store under its home.
 * A value is encoded, decoded in this JVM, then decoded again in a child JVM pointed at the same
 * home. This shows the key persists. Tampered ciphertext must fail on decode and give an empty
 * string on safeDecode. The legacy MAC-then-encrypt encryptor is checked the same way.
 */
package com.soltatra.kernel.ext.security.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltatra.kernel.ext.security.Jvm;
import com.soltatra.kernel.ext.security.channel.ChannelKeyStoreCreator;
import com.soltatra.kernel.ext.security.fips.HmacThenEncryptSecretKeyEncryptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An agent's site-key encryption, its keys in the channel key store named by its agent.properties.
 */
class SiteKeyEncryptionTest {

  static Path home;

  @BeforeAll
  static void agentHome() throws Exception {
    // The passphrase in agent.properties opens the channel key store that holds the site key.
    home = Jvm.twHome("agent.properties", "tw.services.passphrase=open sesame");
  }

  /** Decodes its argument, Base64, with the site key, in another JVM. */
  public static void main(String[] args) {
    System.out.print(new String(SiteKeyEncryptor.decode(Base64.getDecoder().decode(args[0])), StandardCharsets.UTF_8));
  }

  @Test
  void encodesWithTheSiteKeyAndDecodesInTheNextJvm() throws Exception {
    byte[] plain = "the secret".getBytes(StandardCharsets.UTF_8);
    byte[] cipher = SiteKeyEncryptor.encode(plain);
    // Encoding is what creates the key store file under the home.
    assertTrue(Files.exists(home.resolve("data/security/channel.ks")));
    assertEquals("the secret", SiteKeyEncryptor.safeDecode(cipher, "UTF-8"));
    // Empty input gives empty output without error.
    assertArrayEquals(new byte[0], SiteKeyEncryptor.decode(new byte[0]));

    // The child gets only tw.home, so decoding there proves the key is read from disk and not held
    // in memory.
    String next = Jvm.output(Jvm.start(List.of("tw.home=" + home), SiteKeyEncryptionTest.class.getName(),
        Base64.getEncoder().encodeToString(cipher)));
    // Other output may come first, so only the end is matched.
    assertTrue(next.endsWith("the secret"), next);

    // Flipping one bit of the last byte must make decode throw, while safeDecode swallows the
    // failure and returns "".
    cipher[cipher.length - 1] ^= 1;
    assertThrows(MisconfiguredError.class, () -> SiteKeyEncryptor.decode(cipher));
    assertEquals("", SiteKeyEncryptor.safeDecode(cipher, "UTF-8"));
  }

  @Test
  void legacyEncryptorMacsThenEncryptsAndRefusesAChangedCipherText() throws Exception {
    HmacThenEncryptSecretKeyEncryptor encryptor = new HmacThenEncryptSecretKeyEncryptor(ChannelKeyStoreCreator.getInstance());
    byte[] plain = "legacy value".getBytes(StandardCharsets.UTF_8);
    byte[] cipher = encryptor.encrypt(plain);
    // A second, separate instance decrypts, so the key comes from the store rather than from the
    // encryptor object.
    assertArrayEquals(plain, new HmacThenEncryptSecretKeyEncryptor(ChannelKeyStoreCreator.getInstance()).decrypt(cipher));
    // One flipped bit inside the ciphertext must make decrypt refuse the value.
    cipher[cipher.length - 20] ^= 1;
    assertThrows(RuntimeException.class, () -> encryptor.decrypt(cipher));
  }
}
