package net.evvemex.ima;

/**
 * The application's routes served in process: the embedded browser hands the requests of its own
 * scheme to this engine (web_request_for, on_request) instead of going over the network. It has
 * the routes of IMA_web_engine on the embedded Web_engine, which has no address.
 */
public class IMA_embedded_web_engine extends IMA_web_engine
{
    public IMA_embedded_web_engine(IMA_app_advisor app_advisor)
    {
        super(app_advisor, new Web_engine(app_advisor));
    }
}
