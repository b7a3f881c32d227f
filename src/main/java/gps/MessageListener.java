package gps;

/**
 * Receives each NMEA sentence that the connection to the GPS device reads, one call a sentence,
 * without its CR LF.
 */
public interface MessageListener {

	void messageReceived(String message);

}
