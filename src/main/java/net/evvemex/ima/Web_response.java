/*
 * Collects a response for the embedded engine in memory: output goes to a ByteArrayOutputStream,
 * and the content type is stored. Status codes, redirects, encoding and headers are not recorded;
 * their setters keep nothing and their getters report nothing.
 */
package net.evvemex.ima;

import fad.web_engine.Web_response_base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

public class Web_response
    extends Web_response_base {

  /**
   * Package-private, so code in this package can read the written bytes directly; the second
   * constructor lets the caller supply the stream instead.
   */
  ByteArrayOutputStream byte_stream = new ByteArrayOutputStream ();
  private String content_type;

  public Web_response() {;}

  public Web_response(ByteArrayOutputStream byte_stream) {
    this.byte_stream = byte_stream;
  }

  @Override
  public ByteArrayOutputStream output_stream() throws IOException {
    return byte_stream;
  }

  @Override
  public Optional<String> content_type_string() {
    return Optional.ofNullable (content_type);
  }

  @Override
  public wt_kit.Web_response content_type_string(String content_type) {
    this.content_type = content_type;
    return this;
  }

  @Override
  public wt_kit.Web_response status_code(int code) {
    // not supported here
    return null;
  }

  @Override
  public Optional<Integer> status_code() {
    // not supported here
    return Optional.empty ();
  }

  @Override
  public wt_kit.Web_response redirect(String new_location) throws IOException {
    return null;
  }

  @Override
  public wt_kit.Web_response encoding(String charset_name) {
    return null;
  }

  @Override
  public boolean has_written_to() {
    return false;
  }

  @Override
  public void header(String header, String value) {

  }

  @Override
  public Optional<String> header(String header) {
    return Optional.empty ();
  }

  @Override
  public boolean is_closed() {
    throw new UnsupportedOperationException ("not implemented yet");
  }
}
