/*
 * Forwards each call to a BluetoothConnectionToGPS that handles device search, connection and
 * sending NMEA and SiRF messages, and logs each message it sends at debug level 2.
 * setMessageListener must run first, since it alone creates that connection.
 */
package gps;

import javax.microedition.lcdui.List;

/** BluetoothConnection
 *  That class connect to a GPS 
 *  receives and sent nmea/sirf messages
 */
public class BluetoothConnection {
	/**
	 * Null until setMessageListener runs; every other method calls through it, so before then each
	 * one throws NullPointerException.
	 */
	private BluetoothConnectionToGPS btConnectionToGPS;
	
	void setMessageListener(MessageListener messageListener){
		// Each call builds a new connection for the given listener, replacing any earlier one held
		// here.
		btConnectionToGPS = new BluetoothConnectionToGPS(messageListener);
	}
	public void sendNMEAMessage(String message){
		btConnectionToGPS.sendNMEAMessage(message);
		// Logged only after the send returns without throwing.
		Debug.setDebug("The following NMEA message has been sent : "+message, 2);
	}
	public void sendSIRFMessage(int[] message){
		btConnectionToGPS.sendSirfMessage(message);
		// The bytes in hexadecimal, as the array itself prints only its identity.
		String bytes = "";
		// For example, {0xA0, 0x2} gives " a0 2".
		for (int i = 0; i < message.length; i++) bytes += " " + Integer.toHexString(message[i]);
		Debug.setDebug("The following SIRF message has been sent :"+bytes, 2);
	}
	public void connectLastDevice(){
		btConnectionToGPS.connectLastDevice();
	}
	public void searchDevices() {
		btConnectionToGPS.searchDevices();
	}
	public void connectDevice(int index) {
		btConnectionToGPS.connectDevice(index);
	}
	public void stopGPS(){
		btConnectionToGPS.stopGPS();
	}
	public boolean isLastDevice(){
		return btConnectionToGPS.isLastDevice();
	}
	public void setSearchDeviceTime(int time){
		btConnectionToGPS.setSearchDeviceTime(time);
	}
	public void setSearchServiceTime(int time){
		btConnectionToGPS.setSearchServiceTime(time);
	}
	public boolean isDeviceFound(){
		return btConnectionToGPS.isDeviceFound();
	}
	public boolean isServiceConnected(){
		return btConnectionToGPS.isServiceConnected();
	}
	public boolean isServiceDefinitelyNotConnected() {
		return btConnectionToGPS.isServiceDefinitelyNotConnected();
	}
	public List getDevicesList(){
		return btConnectionToGPS.getDevicesList();
	}
	public String getDeviceURL(){
		return btConnectionToGPS.getDeviceUrl(); 
	}
}
