package gps;

/**
 * Builds SiRF binary frames around a payload and sends each through the connection given to the
 * constructor.
 */
class SIRFMessages {
    
//--------------------------------------------------------------------------
//  Constants
//--------------------------------------------------------------------------    
    private final int CHECKSUM_15BIT_LIMIT = 32767;

    //SiRF to NMEA switch payload. The last two bytes set the baud rate 
    //to 4800 (0x12C0).
    private int SWITCH_SIRF_TO_NMEA_PAYLOAD[] = {0x81, 0x02, 0x01, 0x01, 0x00, 0x01, 
                                                 0x05, 0x01, 0x05, 0x01, 0x00, 0x01, 
                                                 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 
                                                 0x00, 0x01, 0x00, 0x01, 0x12, 0xC0
                                                 };
    //Member variables
    private BluetoothConnection bt = null;
    
//--------------------------------------------------------------------------
//  Methods
//--------------------------------------------------------------------------    
    public SIRFMessages(BluetoothConnection p_bt)
    {
        // Not null-checked here, so both send methods need a non-null connection.
        bt = p_bt;
    }

    public void sendSIRFMessageToNMEAProtocol()
    {
        // Sends the fixed payload above, which carries 0x12, 0xC0 as its two baud bytes.
        int SIRF_Switch_NMEA_Message[] = createSIRFMessage(SWITCH_SIRF_TO_NMEA_PAYLOAD);
        bt.sendSIRFMessage(SIRF_Switch_NMEA_Message);
    }

    public void sendSIRFMessageToNMEAProtocol(   int configGGA,
                                                 int configGLL, 
                                                 int configGSA, 
                                                 int configGSV, 
                                                 int configRMC, 
                                                 int configVTG, 
                                                 int configMSS, 
                                                 int configBaudRate)
    {
        //To configure baudrate, configGGA, configGLL ... into the appropriate 
        //positions in the configureProtocolPayload.
        int configureProtocolPayload[] = new int[24];
        //PayloadID that configures protocol
        configureProtocolPayload[0] = 0x81;
        //msgID
        configureProtocolPayload[1] = 0x02;
        // Round-trips the value unchanged, so each rate should already fit one byte; nothing masks
        // it. A negative rate gives eight hex digits and parseInt throws NumberFormatException.
        configureProtocolPayload[2] = 0x00 + Integer.parseInt(Integer.toHexString(configGGA), 16);
        // Each rate byte is followed by 0x01, giving rate, 0x01 pairs up to byte 21.
        configureProtocolPayload[3] = 0x01;
        configureProtocolPayload[4] = 0x00 + Integer.parseInt(Integer.toHexString(configGLL), 16);
        configureProtocolPayload[5] = 0x01;
        configureProtocolPayload[6] = 0x00 + Integer.parseInt(Integer.toHexString(configGSA), 16);
        configureProtocolPayload[7] = 0x01;
        configureProtocolPayload[8] = 0x00 + Integer.parseInt(Integer.toHexString(configGSV), 16);
        configureProtocolPayload[9] = 0x01;
        configureProtocolPayload[10] = 0x00 + Integer.parseInt(Integer.toHexString(configRMC), 16);
        configureProtocolPayload[11] = 0x01;
        configureProtocolPayload[12] = 0x00 + Integer.parseInt(Integer.toHexString(configVTG), 16);
        configureProtocolPayload[13] = 0x01;
        configureProtocolPayload[14] = 0x00 + Integer.parseInt(Integer.toHexString(configMSS), 16);
        configureProtocolPayload[15] = 0x01;

        //The next six bytes are for configuring some other protocol that we 
        //are not concerned with so just using default values.
        configureProtocolPayload[16] = 0x00;
        configureProtocolPayload[17] = 0x01;
        configureProtocolPayload[18] = 0x00;
        configureProtocolPayload[19] = 0x01;
        configureProtocolPayload[20] = 0x00;
        configureProtocolPayload[21] = 0x01;
        //set baudrate to configBaudRate
        String baudRateHex = Integer.toHexString(configBaudRate);
        
        //The hex String should have 4 characters in it. If it has only 3, 
        //pad it with a leading 0.
        if (baudRateHex.length() == 3)
        {
            // Example: 2400 is "960", padded to "0960", giving bytes 0x09 and 0x60. Rates from
            // 0x100 to 0xFFFF give the two bytes; fewer than three hex digits makes substring
            // throw.
            baudRateHex = '0' + baudRateHex;
        }
        //Convert each pair of hex characters of the baudrate into one byte
        configureProtocolPayload[22] = 0x00 + Integer.parseInt(baudRateHex.substring(0, 2), 16);
        configureProtocolPayload[23] = 0x00 + Integer.parseInt(baudRateHex.substring(2, 4), 16);

        //Pass the configureProtocolPayload to create the entire SIRF message.
        int SIRF_Switch_NMEA_Message[] = createSIRFMessage(configureProtocolPayload);
        
        bt.sendSIRFMessage(SIRF_Switch_NMEA_Message);
    }

        //Calculate the checksum
    private int calculateSIRFChecksum(int[] payload)
    {
        // Worked example: the fixed switch payload sums to 362 (0x016A), so its checksum bytes are
        // 0x01, 0x6A.
        int checksum = 0;
        for (int i = 0; i < payload.length; i++)
        {
          checksum += payload[i];
        }
        //value of checksum should be a 15 bit binary number
        checksum = (checksum &  CHECKSUM_15BIT_LIMIT);

        return checksum;
    }

    //Complete SIRF message is 
    //Start-of-Message Sequence, Message Length, Payload, 
    //Checksum, and End-of-Message Sequence

    //Start-of-Message Sequence, Message Length: Set bytes 0, 1, 2 and 3 in newSIRFMessage
    //Payload: Copy payload to newSIRFMessage (payload starts at byte 4 in newSIRFMessage)
    //Checksum: Set checksum at byte length - 4 in newSIRFMessage
    //End-of-Message Sequence: Set last 2 bytes in newSIRFMessage
    private int[] createSIRFMessage(int[] payload)
    {
        //The length of the full SIRF message is payload.length + 2 bytes 
        //for Start-of-Message Sequence + 2 bytes for Message Length + 
        //2 bytes for checksum + 2 bytes for  End-of-Message Sequence.
        int newSIRFMessage[] = new int[payload.length + 8];
        
        //start flag
        newSIRFMessage[0] = 0xA0;
        newSIRFMessage[1] = 0xA2;
        //set the length of the payload
        newSIRFMessage[2] = (payload.length & 0xFF00) >> 8;
        newSIRFMessage[3] = payload.length & 0xFF;
        //Add the payload
        System.arraycopy(payload, 0, newSIRFMessage, 4, payload.length);
        //caluclate the checksum
        int checksum = calculateSIRFChecksum(payload);
        // For a 24-byte payload the frame is 32 bytes, so the checksum goes at indexes 28 and 29,
        // right after the payload.
        newSIRFMessage[newSIRFMessage.length - 4] = (checksum & 0xFF00) >> 8;
        newSIRFMessage[newSIRFMessage.length - 3] = checksum & 0xFF;
        //end flag of message
        newSIRFMessage[newSIRFMessage.length - 2] = 0xB0;
        newSIRFMessage[newSIRFMessage.length - 1] = 0xB3;
        
        return newSIRFMessage;
    }
}
