import gps.BluetoothConnection;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Connect form screen.
 * 
 * Displays various forms. The screen changes depending on what the user
 * wishes to do.
 */
public class ConnectForm extends Form implements CommandListener, Runnable
{
	
  /**
   * Confirmation screen.
   */
	private Form confirmation;
  
  /**
   * Bluetooth connection to the GPS device.
   */
	private static BluetoothConnection bt;

  /**
   * Multiples command at our disposal.
   */
	private Command back;
  
  /**
   * This has the same label as back, but selecting it also stops the background thread.
   */
  private Command backClose;
  
	private Command deviceSelection;
	
	private Command directConnection;  // Connects the last device used
	
	private Command searchConnection;  // Searches for other devices
	
	private Command disconnect;
	
	private ViewMap viewmap;
  
  private Displayable nextDisplayable;
  
	private Thread mClientThread = null;
  
	private volatile boolean mEndNow = false,
		              connectionLastDevice = false,
		              isConnected = false,
		              serviceNotConnected = false,
			            deviceFind = false;
  
  private List listServers = new List("liste serveur",List.EXCLUSIVE);
  
	private StringItem searchItem;
	
	private Alert alert; 
	
	/**
	 * Constructor.
	 * 
	 * @param viewmap          Viewmap used to control what is displayed.
	 * @param nextDisplayable  Next screen to be shown when the user clicks 
	 *                         that button.
	 * @param bt               Bluetooth connection object used to control the
	 *                         GPS device.
	 */
	public ConnectForm(ViewMap viewmap, Displayable nextDisplayable, BluetoothConnection bt)
	{
		super("Connect");
		
		this.viewmap = viewmap;
    this.nextDisplayable = nextDisplayable;
		// The field is static, so every ConnectForm shares the connection most recently passed in.
		ConnectForm.bt = bt;
    
    setCommandListener(this);
    
    back = new Command("Back", Command.EXIT, 0);
		backClose = new Command("Back", Command.EXIT, 0);
		deviceSelection = new Command("Select", Command.SCREEN, 3);
    
    directConnection = new Command("Connect", Command.EXIT, 0);
    searchConnection = new Command("Search", Command.EXIT, 1);
    disconnect = new Command("Disconnect", Command.EXIT, 1);
		
		searchItem = new StringItem("", "Searching...");
		
		addCommand(backClose);
    append(searchItem);
	}

  /**
   * Chooses how it should connect to the GPS device.
   */
	public void connectDevice()
	{
    // The text depends on whether the GPS device is already connected or not.
		if(bt.isServiceConnected())
		{
			// When already connected, only Back or Disconnect are offered. Disconnect leads to the
			// new-connection screen.
			confirmation = new Form("Confirmation");
      confirmation.append("You are already connected, do you want to disconnect?"); 
			confirmation.addCommand(back);
			confirmation.addCommand(disconnect);
			confirmation.setCommandListener(this);
			
			viewmap.setCurrent(confirmation);
		}
		else
		{
			confirmation();
		}
	}

  /**
   * Connects the last device used if possible.
   */
	public void connectLastDevice()
	{
		connectionLastDevice = true;
		// The connection attempt starts before the thread begins polling its state.
		bt.connectLastDevice();
    
		startThread();
	}
  
  /**
   * Searches for devices.
   */
	public void newSearchDevices()
	{
		connectionLastDevice = false;
		bt.searchDevices();
		
		startThread();
	}

  /**
   * Fills the list of devices.
   */
	public void createListServers()
	{
		listServers.deleteAll();
		// The list shown is the one returned by bt, not the instance created in the field
		// initializer.
		listServers = bt.getDevicesList();
    
		// Commands.
		listServers.addCommand(deviceSelection);
		listServers.addCommand(backClose);
		listServers.setCommandListener(this);
		
		viewmap.setCurrent(listServers);
	}

  /**
   * Confirmation screen.
   */
	public void confirmation()
	{
		confirmation = new Form("Confirmation");
    confirmation.append("New Connection");
		
    // Direct connection is offered only when bt reports a last device.
    if(bt.isLastDevice())
    {
      confirmation.addCommand(directConnection);
    }
    
    confirmation.addCommand(searchConnection);
		
		confirmation.setCommandListener(this);
		
		viewmap.setCurrent(confirmation);
	}

  /**
   * Command listener.
   */
	public void commandAction(Command c, Displayable s)
	{
    // Exiting the screen.
    if(c.equals(backClose))
    {
      stopThread();
      viewmap.setCurrent(nextDisplayable);
    }
    else if(c.equals(back))
		{
			viewmap.setCurrent(nextDisplayable);
		}
		else if (c == deviceSelection)
		{
			// The notify wakes run(), which waits after showing the device list. It must be called
			// while holding this object's monitor.
			bt.connectDevice(listServers.getSelectedIndex());
			
			synchronized (this) 
			{
				notify();
			}
		}
    else if(c == disconnect)
    {
      stopThread();
      confirmation();
    }
    else if(c == directConnection)
    {
      connectLastDevice();
    }
    else if(c == searchConnection)
    {
      newSearchDevices();
    }
	}

  /**
   * Starts the background thread.
   */
	public void startThread()
	{
		if (mClientThread != null)
		{
			// An earlier run() may still loop, e.g. on a link that has dropped: it is told to end.
			mEndNow = true;
			try 
			{
				// join blocks until the earlier run() has returned.
				mClientThread.join();
			} catch (InterruptedException e){}
			mClientThread = null;
		}
		// Flags are reset before the new thread starts, so it does not see results from a previous
		// attempt.
		mEndNow = false;
		isConnected = false;
		serviceNotConnected = false;
		deviceFind = false;
		
		mClientThread = new Thread(this);
		mClientThread.start();
	}
  
  /**
   * Stops the background thread.
   */
  public void stopThread()
  {
    synchronized(this)
    {
      // Wakes a run() blocked waiting for a device selection, so it can see mEndNow and return.
      notify();
    }

    mEndNow = true;
    isConnected = false;
    // The GPS is stopped before waiting for the thread to end.
    bt.stopGPS();

    if (mClientThread != null)
    {
      try 
      {
        mClientThread.join();
      } 
      catch (InterruptedException e)
      {
        
      }
      mClientThread = null;
    }
  }
  
	/**
   * Waits for the user to search or reconnect to a device.
   */
	public void run()
	{
		// connectionLastDevice is set by connectLastDevice or newSearchDevices before the thread
		// starts, and picks the branch.
		if(connectionLastDevice)
		{
			viewmap.setCurrent(this);
			
			// Polls continuously without pausing until the device is connected, reported as
			// definitely not connected, or the thread is asked to stop.
			while((isConnected == false) && (serviceNotConnected == false) && (mEndNow == false))
			{
				isConnected = bt.isServiceConnected();
				serviceNotConnected = bt.isServiceDefinitelyNotConnected();
			}
			if(serviceNotConnected || mEndNow == true)
			{
        alert = new Alert("Connection", "No connection", null, AlertType.CONFIRMATION);
				viewmap.setCurrent(alert, nextDisplayable);
			}
			else
				if(isConnected == true)
				{
          alert = new Alert("Connection", "Connection done", null, AlertType.CONFIRMATION);
					viewmap.setCurrent(alert, nextDisplayable);
					// Keeps the thread running while connected until stopThread sets mEndNow.
					while(mEndNow == false)
					{
						isConnected = true;
					}
				}
		}
		else
			if(connectionLastDevice == false)
		{
			viewmap.setCurrent(this);
			
			// Waits until devices have been found
			while((deviceFind == false) && (mEndNow == false) && (serviceNotConnected == false))
			{
				deviceFind = bt.isDeviceFound();
				serviceNotConnected = bt.isServiceDefinitelyNotConnected();
			}
			if(deviceFind == true)
			{
				createListServers();
				
				// Waits for the user to select a device
				synchronized (this)
				{
					try 
					{
						// Releases the monitor until a device is selected or stopThread calls
						// notify.
						wait();
					}
					catch (Exception e) 
					{
					}
				}
				
				// Polls after the selection until the connection outcome is known or the thread is
				// stopped.
				while((isConnected == false) && (mEndNow == false) && (serviceNotConnected == false))
				{
					isConnected = bt.isServiceConnected();
					serviceNotConnected = bt.isServiceDefinitelyNotConnected();
				}
				
				if(isConnected == true)
				{
          alert = new Alert("Connection", "Connection done", null, AlertType.CONFIRMATION);
					viewmap.setCurrent(alert, nextDisplayable);
					while(mEndNow == false)
					{
						isConnected = true;
					}
				}
				else
					if(serviceNotConnected || mEndNow)
				{
          alert = new Alert("Connection", "No service found.", null, AlertType.CONFIRMATION);
					viewmap.setCurrent(alert, nextDisplayable);
				}
			}
			else
				if(serviceNotConnected || mEndNow)
			{
        alert = new Alert("Connection", "No device found.", null, AlertType.CONFIRMATION);
				viewmap.setCurrent(alert, nextDisplayable);
			}
		}
	}
	
}
