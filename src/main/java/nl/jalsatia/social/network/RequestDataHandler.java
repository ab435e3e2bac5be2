package nl.jalsatia.social.network;

/**
 * Receives the result of a request on the UI thread.
 */
public interface RequestDataHandler {
	public void update(Object data);
}
