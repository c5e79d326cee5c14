package fad.pgp;

import de.zendavio.util.Assert;

import fad.app.impl.Application;
import fad.util.SystemUtil;
import fad.util.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class to use GPG as utility in Java. Provides methods for encrypting, decrypting, and, most
 * importantly, generating GPG keys.
 */
public class FastGPG {
  /** The buffer size when copying files. */
  private static final int BUFFER_SIZE = 4096;

  /** Flag defining if error output of GPG should be printed. */
  private static final boolean ENABLE_ERROR_OUT = true;

  /** The home directory for the keys. */
  private final String homedir;

  /** The executable to use. */
  private String executablePath;

  /**
   * Constructs a GPG helper class using the default home directory to store keys. This directory is
   * erased when the program exits.
   */
  public FastGPG() {
    this(getDefaultHomeDirectory());
  }

  /** Constructs a GPG helper class with the given home directory to store keys. */
  private FastGPG(String homedir) {
    if (homedir == null) throw new IllegalArgumentException("Home directory must not be null");
    this.homedir = homedir;
  }

  /** Gets the default home directory to store keys. The directory will be deleted when the JVM exits. */
  private static String getDefaultHomeDirectory() {
    File directory = null;
    try {
      directory = File.createTempFile("gpg", "");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    directory.delete();
    directory.mkdir();
    directory.deleteOnExit();
    new File(directory.getAbsolutePath() + "/pubring.gpg").deleteOnExit();
    new File(directory.getAbsolutePath() + "/pubring.gpg~").deleteOnExit();
    new File(directory.getAbsolutePath() + "/secring.gpg").deleteOnExit();
    new File(directory.getAbsolutePath() + "/trustdb.gpg").deleteOnExit();
    new File(directory.getAbsolutePath() + "/random_seed").deleteOnExit();
    return directory.getAbsolutePath();
  }

  /** Generates a private-public key pair and returns an array with the keys. */
  public String[] generateKeyPair(String name) throws IOException, InterruptedException {
    return generateKeyPair(name, "ELG-E");
  }

  /** Generates a private-public key pair and returns an array with the keys. */
  public String[] generateKeyPair(String name, String subkeyType) throws IOException, InterruptedException {
    return generateKeyPair(name, subkeyType, 2048);
  }

  /** Generates a private-public key pair and returns an array with the keys. */
  public String[] generateKeyPair(String name, String subkeyType, int keySize) throws IOException, InterruptedException {
    return generateKeyPair(name, subkeyType, keySize, "DSA");
  }

  /** Generates a private-public key pair and returns an array with the keys. */
  public String[] generateKeyPair(String name, String subkeyType, int keySize, String keyType) throws IOException, InterruptedException {
    if (subkeyType == null || keyType == null) throw new IllegalArgumentException("Encryption must not be null");
    File publicKeyFile = File.createTempFile("gpg", ".asc");
    File privateKeyFile = File.createTempFile("gpg", ".asc");
    File parameters = File.createTempFile("gpg", ".asc");
    publicKeyFile.deleteOnExit();
    privateKeyFile.deleteOnExit();
    privateKeyFile.setReadable(false, false);
    privateKeyFile.setReadable(true, true);
    privateKeyFile.setWritable(false, false);
    privateKeyFile.setWritable(true, true);
    parameters.deleteOnExit();
    String gpgConf = "%pubring " + publicKeyFile.getAbsolutePath()
        + "\n%secring " + privateKeyFile.getAbsolutePath()
        + "\nKey-Type: " + singleLine(keyType)
        + "\nKey-Length: " + keySize
        + "\nSubkey-Type: " + singleLine(subkeyType)
        + "\nSubkey-Length: " + keySize
        + "\nName-Real: " + singleLine(name)
        + "\nExpire-Date: 0";
    System.out.println(gpgConf);
    Files.writeFile(parameters, gpgConf);
    execute(Arrays.asList("--armor", "--gen-key", "--batch", parameters.getAbsolutePath()), null, true);
    String[] keys = {Files.readFile(publicKeyFile), Files.readFile(privateKeyFile)};
    publicKeyFile.delete();
    privateKeyFile.delete();
    return keys;
  }

  /** Removes line breaks so that a value stays on its own parameter line. */
  private static String singleLine(String value) {
    return value == null ? null : value.replaceAll("[\\r\\n]", "");
  }

  /** Adds a key to the GPG instance. */
  public void addKey(String keyData) throws IOException {
    execute(Collections.singletonList("--fast-import"), new ByteArrayInputStream(keyData.getBytes()), true);
  }

  /** Encrypts a string and returns the result. */
  public String encrypt(String message, String recipient) throws IOException {
    return new String(encrypt(message.getBytes(StandardCharsets.UTF_8), recipient));
  }

  /** Decrypts a string with the private key belonging to {@code recipient} and returns the result */
  public String decrypt(String message, String recipient) throws IOException {
    return new String(decrypt(message.getBytes(), recipient), StandardCharsets.UTF_8);
  }

  /** Encrypts the data using the public key of {@code recipient} and returns the result. */
  public byte[] encrypt(byte[] data, String recipient) throws IOException {
    return execute(Arrays.asList("--trust-model", "always", "--armor", "--encrypt", "-r", recipient), new ByteArrayInputStream(data), false);
  }

  /** Decrypts a string with the private key belonging to {@code recipient} and returns the result */
  public byte[] decrypt(byte[] data, String recipient) throws IOException {
    return execute(Arrays.asList("--batch", "--armor", "--decrypt", "-r", recipient), new ByteArrayInputStream(data), false);
  }

  public void clear() {
    try {
      Files.delete_directory(new File(homedir));
    } catch (Exception e) {
      Assert.debug(e);
    }
  }

  private byte[] execute(List<String> args, InputStream stdin, boolean ignore) throws IOException {
    try {
      List<String> argsUsed = new ArrayList<>();
      argsUsed.add(getExecutablePath());
      argsUsed.add("--homedir");
      argsUsed.add(homedir);
      argsUsed.add("--no-permission-warning");
      argsUsed.add("--no-verbose");
      argsUsed.add("--quiet");
      argsUsed.addAll(args);
      ProcessBuilder processBuilder = new ProcessBuilder(argsUsed);

      File out = null;
      if (!ignore) {
        out = File.createTempFile("gpg.out.", null);
        out.deleteOnExit();
        processBuilder.redirectOutput(out);
      }

      Process process = processBuilder.start();
      byte[] buffer = new byte[BUFFER_SIZE];
      while (stdin != null && stdin.available() > 0) {
        int read = stdin.read(buffer);
        process.getOutputStream().write(buffer, 0, read);
      }
      process.getOutputStream().close();
      int exitCode = process.waitFor();

      // Redirect error stream to current error stream
      if (ENABLE_ERROR_OUT) {
        while (process.getErrorStream().available() > 0) {
          int read = process.getErrorStream().read(buffer);
          System.err.write(buffer, 0, read);
        }
      }

      if (exitCode != 0) {
        if (out != null) out.delete();
        throw new IOException("gpg exited with code " + exitCode);
      }

      if (out == null) return null;
      byte[] output = Files.toByteArray(out);
      out.delete();
      return output;
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  /**
   * Returns the GPG executable file.
   */
  private String getExecutablePath() {
    if (executablePath == null) {
      String gpg = "gpg";
      if (gpg.startsWith("/")) {
        File gpgFile = new File(gpg);
        if (gpgFile.isAbsolute() && gpgFile.exists()) {
          return gpgFile.getAbsolutePath();
        }
        return null;
      }
      String prefix = Application.IDE_MODE ? "../ima/" : "";
      executablePath = new File(prefix + "external/" + gpg + "/linux/" + gpg).getAbsolutePath();
      if (SystemUtil.is_mac()) {
        executablePath = new File(prefix + "external/" + gpg + "/osx/" + gpg).getAbsolutePath();
        // fallback to the system installation
        if (!new File(executablePath).exists()) {
          executablePath = "/opt/local/bin/" + gpg;
        }
      } else if (SystemUtil.is_windows()) {
        String windowsPrefix = Application.IDE_MODE ? "..\\ima\\" : "";
        executablePath = new File(windowsPrefix + "external\\" + gpg + "\\windows\\" + gpg + ".exe").getAbsolutePath();
      }
    }
    return executablePath;
  }

}
