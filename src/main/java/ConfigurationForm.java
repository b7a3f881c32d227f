/*
 * Shows a form for configuring the GPS receiver: the output protocol and its baud rate, SBAS, the
 * DGPS port rate, and the rate of one chosen NMEA sentence. Each "Set ..." command reads only the
 * fields that belong to it and makes one matching call on the shared GPS object. The form then
 * shows a "Sent" alert that leads back to itself. Back sends nothing and leaves for
 * nextDisplayable, which show() can replace before the form is displayed again.
 */
import gps.GPS;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Configuration form screen.
 * 
 * Displays multiple choices to configure the device.
 */
public class ConfigurationForm extends Form implements CommandListener
{
  /**
   * These indices must follow the append order of fieldMessages, since the send switch compares
   * getSelectedIndex() against them; moving an append without renumbering would set the wrong
   * sentence's rate.
   */
  private static final int GGA = 0;
  private static final int GSA = 1;
  private static final int RMC = 2;
  private static final int GSV = 3;
  private static final int VTG = 4;
  private static final int GLL = 5;
  
  /**
   * Next screen to be shown.
   */
  private Displayable nextDisplayable;

  /**
   * GPS connection.
   */
  private GPS gps;
  
  /**
   * Viewmap used to display various screens.
   */
  private ViewMap viewmap;
  
  private Command back;
  private Command sendProtocol;
  private Command sendSBAS;
  private Command sendDGPS;
  private Command sendMessage;
  
  private ChoiceGroup fieldProtocol;
  private ChoiceGroup fieldSBAS;
  private ChoiceGroup fieldMessages;
  /**
   * The protocol rate and the DGPS rate use separate popups with the same label, so each command
   * keeps its own selection; both list 4800, 9600, 19200 and 38400 in the order their switch cases
   * expect.
   */
  private ChoiceGroup fieldRateProtocol;
  private ChoiceGroup fieldRateDGPS;
  private TextField fieldRate;
  
  /**
   * Configuration form constructor.
   *
   * @param viewmap          Viewmap used to show the various screens.
   * @param nextDisplayable  Default next screen to be shown if subscreens are
   *                         finished.
   * @param gps              GPS object used to send various parameters.
   */
  public ConfigurationForm(ViewMap viewmap, Displayable nextDisplayable, GPS gps)
  {
    super("GPS Configuration");
    
    this.gps = gps;
    this.viewmap = viewmap;
    
    this.nextDisplayable = nextDisplayable;
    setCommandListener(this);
    
    // Commands definition.
    back = new Command("Back", Command.EXIT, 0);
    addCommand(back);
    
    sendProtocol = new Command("Set protocol", Command.ITEM, 0);
    addCommand(sendProtocol);
    
    sendSBAS = new Command("Set SBAS", Command.ITEM, 0);
    addCommand(sendSBAS);
    
    sendDGPS = new Command("Set DGPS", Command.ITEM, 0);
    addCommand(sendDGPS);
    
    sendMessage = new Command("Set message", Command.ITEM, 0);
    addCommand(sendMessage);
    
    // GPS Protocol ChoiceGroup
    fieldProtocol = new ChoiceGroup("Set protocol to:", Choice.EXCLUSIVE);
    fieldProtocol.append("NMEA", null);
    fieldProtocol.append("SiRF", null);
    append(fieldProtocol);
    
    // DGPS Port changing
    fieldRateDGPS = new ChoiceGroup("Set the rate of the protocol:", Choice.POPUP);
    fieldRateDGPS.append("4800", null);
    fieldRateDGPS.append("9600", null);
    fieldRateDGPS.append("19200", null);
    fieldRateDGPS.append("38400", null);
    append(fieldRateDGPS);

    // SBAS
    fieldSBAS = new ChoiceGroup("SBAS:", Choice.EXCLUSIVE);
    fieldSBAS.append("On", null);
    fieldSBAS.append("Off", null);
    append(fieldSBAS);
    
    // Rate of the protocol
    fieldRateProtocol = new ChoiceGroup("Set the rate of the protocol:", Choice.POPUP);
    fieldRateProtocol.append("4800", null);
    fieldRateProtocol.append("9600", null);
    fieldRateProtocol.append("19200", null);
    fieldRateProtocol.append("38400", null);
    append(fieldRateProtocol);

    // Choice of the message
    fieldMessages = new ChoiceGroup("Set the rate of NMEA messages:", Choice.POPUP);
    fieldMessages.append("GGA", null);
    fieldMessages.append("GSA", null);
    fieldMessages.append("RMC", null);
    fieldMessages.append("GSV", null);
    fieldMessages.append("VTG", null);
    fieldMessages.append("GLL", null);
    append(fieldMessages);

    // Choice of the rate for the message
    fieldRate = new TextField("Rate of the message (every t seconds):", "", 3, TextField.NUMERIC);
    append(fieldRate);
  }
  
  /**
   * Shows this screen.
   *
   * @param nextDisplayable Screen to be shown when this one is left.
   */
  public void show(Displayable nextDisplayable)
  {
    // Replaces the target given to the constructor, so Back returns to whichever screen opened the
    // form most recently.
    this.nextDisplayable = nextDisplayable;
    viewmap.setCurrent(this);
  }
  
  /**
   * Command listener.
   *
   * @param c Command clicked by the user.
   * @param d Displayable of the screen
   */
  public void commandAction(Command c, Displayable d)
  {
    // Back ends handling at once and skips the "Sent" alert at the bottom.
    if (c.equals(back))
    {
      viewmap.setCurrent(nextDisplayable);
    }
    else
    {
      if (c.equals(sendProtocol))
      {
        // The rate index picks the baud (0 → 4800, 1 → 9600, 2 → 19200, 3 → 38400), and the
        // protocol index picks the call: 0 is NMEA, 1 is SiRF, matching the append order of
        // fieldProtocol.
        switch (fieldRateProtocol.getSelectedIndex())
        {
          case (0):
            if (fieldProtocol.getSelectedIndex() == 0)
            {
              // All four NMEA branches pass the same seven leading arguments; only the final baud
              // rate differs between cases.
              gps.switchToNMEAProtocol(1, 0, 5, 5, 0, 0, 0, 4800);
            }
            else if (fieldProtocol.getSelectedIndex() == 1)
            {
              gps.switchToSIRFProtocol(4800);
            }
            break;
          case (1):
            if (fieldProtocol.getSelectedIndex() == 0)
            {
              gps.switchToNMEAProtocol(1, 0, 5, 5, 0, 0, 0, 9600);
            }
            else if (fieldProtocol.getSelectedIndex() == 1)
            {
              gps.switchToSIRFProtocol(9600);
            }
            break;
          case (2):
            if (fieldProtocol.getSelectedIndex() == 0)
            {
              gps.switchToNMEAProtocol(1, 0, 5, 5, 0, 0, 0, 19200);
            }
            else if (fieldProtocol.getSelectedIndex() == 1)
            {
              gps.switchToSIRFProtocol(19200);
            }
            break;
          case (3):
            if (fieldProtocol.getSelectedIndex() == 0)
            {
              gps.switchToNMEAProtocol(1, 0, 5, 5, 0, 0, 0, 38400);
            }
            else if (fieldProtocol.getSelectedIndex() == 1)
            {
              gps.switchToSIRFProtocol(38400);
            }
            break;
            
        }  
      }
      else
        if (c.equals(sendDGPS))
      {
        // Same index-to-baud mapping as the protocol switch; for example, selecting the third
        // entry calls setDGPSPort(19200).
        switch (fieldRateDGPS.getSelectedIndex())
        {
          case (0):
            gps.setDGPSPort(4800);
            break;
          case (1):
            gps.setDGPSPort(9600);
            break;
          case (2):
            gps.setDGPSPort(19200);
            break;
          case (3):
            gps.setDGPSPort(38400);
            break;

        }
      }
      else
        if (c.equals(sendSBAS))
      {
        // Index 0 is "On" and index 1 is "Off", following the append order above.
        if (fieldSBAS.getSelectedIndex() == 0)
        {
          gps.setSBAS(true);
        }
        else if (fieldSBAS.getSelectedIndex() == 1)
        {
          gps.setSBAS(false);
        }
      }
      else
        if (c.equals(sendMessage))
      {
        // Only rates between 0 and 255 are accepted; an empty field, or the lone minus sign that a
        // numeric field allows, is refused as well.
        if (fieldRate.size() > 0 && !fieldRate.getString().equals("-") && Integer.parseInt(fieldRate.getString()) >= 0 && Integer.parseInt(fieldRate.getString()) <= 255)
        {
          // By this point the text has already been checked and is 0 to 255, so each case can
          // parse it again without failing. For example, "15" with GSV selected calls
          // setGSVRate(15).
          switch (fieldMessages.getSelectedIndex())
          {
            case (GGA):
              gps.setGGARate(Integer.parseInt(fieldRate.getString()));
              break;
            case (GSA):
              gps.setGSARate(Integer.parseInt(fieldRate.getString()));
              break;
            case (RMC):
              gps.setRMCRate(Integer.parseInt(fieldRate.getString()));
              break;
            case (GSV):
              gps.setGSVRate(Integer.parseInt(fieldRate.getString()));
              break;
            case (VTG):
              gps.setVTGRate(Integer.parseInt(fieldRate.getString()));
              break;
            case (GLL):
              gps.setGLLRate(Integer.parseInt(fieldRate.getString()));
              break;
          }
        }
        else
        {
          // An invalid rate shows the warning and returns early. Because of that return, the
          // "Sent" alert is not shown and no GPS call is made.
          Alert alerte = new Alert("Illegal number", "Rate must be between 0 and 255", null, AlertType.WARNING);
          viewmap.setCurrent(alerte);
          return;
        }

      }
      
      // Show an alert and go back to ConfigurationForm
      Alert alerte = new Alert("Sent", "Your command has been sent", null, AlertType.INFO);
      // Reached after each send command, with or without a matching GPS call. The form is passed
      // as the screen to show once the alert is dismissed, so the user stays in the configuration
      // screen.
      viewmap.setCurrent(alerte, this);
    }
  }
}
