/*
 * Stream helpers built on fusion.lang.Streams. They hash an InputStream with a named MessageDigest
 * algorithm and turn strings into bytes or streams using the encoding an XML declaration names.
 * They also buffer a whole stream in memory and close resources while swallowing every error.
 * md5Digest is the hashing entry point used by Files.
 */
package fad.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ixrerix.Xml;
import ixrerix.Xml_input_stream;

public class Streams extends fusion.lang.Streams {
  private static final int DEFAULT_BUFFER_SIZE = 4096;

  public static byte[] messageDigest(InputStream is, String algorithm) throws NoSuchAlgorithmException, IOException {
    MessageDigest md = MessageDigest.getInstance(algorithm);
    byte[] buffer = new byte[8192];
    int read;
    // The stream is read to its end but not closed; closing it stays the caller's job.
    while ((read = is.read(buffer)) > -1) {
      md.update(buffer, 0, read);
    }
    return md.digest();
  }

  public static byte[] md5Digest(InputStream is) throws NoSuchAlgorithmException, IOException {
    return messageDigest(is, "MD5");
  }

  public static InputStream toInputStream(String content) {
    // Xml.standardEncoding is the fallback used when the content has no XML declaration naming an
    // encoding.
    return new ByteArrayInputStream(toBytes(content, Xml.standardEncoding));
  }

  /** Encodes in the charset the XML declaration names, the given encoding without one. */
  public static byte[] toBytes(String content, String encoding) {
    // Only the first 1024 characters are encoded as UTF-8 and examined for the declaration; the
    // full content is then encoded in the charset found.
    String prolog = content.substring(0, Math.min(content.length(), 1024));
    Charset charset = new Xml_input_stream(new ByteArrayInputStream(prolog.getBytes(StandardCharsets.UTF_8)),
        encoding).encoding();
    return content.getBytes(charset);
  }

  public static InputStream clone(InputStream is) throws IOException {
    // Reads the source to its end, so the original stream is used up, and returns an in-memory
    // copy that reads from the start.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    copy(is, outputStream);
    return new ByteArrayInputStream(outputStream.toByteArray());
  }

  public static byte[] copyToByteArray(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
    copy(in, out);
    return out.toByteArray();
  }

  public static void close(Closeable closing) {
    // Any Throwable from the inherited close, errors included, is swallowed.
    try {
      fusion.lang.Streams.close(closing);
    } catch (Throwable ignored) {
    }
  }

  public static void close(Closeable closing, boolean suppress) {
    // Any Throwable from the inherited close, errors included, is swallowed, whatever value
    // suppress has.
    try {
      fusion.lang.Streams.close(closing, suppress);
    } catch (Throwable ignored) {
    }
  }
}
