package net.evvemex.ima;

/**
 * The HTTP methods a Web_request of the embedded engine accepts.
 */
public enum Method
{
    GET,
    POST
}
