/*
 * Turns the device's raw byte stream into packets and acts on each one by its command code.
 * ReadData passes every byte to ReadSignals, a decoder whose state lives in static fields and
 * which rebuilds 10-bit channel values from 7-bit bytes. For each complete packet, byte 1 picks a
 * MessageProcessor once, and byte 2 is then dispatched by processData. Calibration packets fill
 * the processor's coefficients, which are then copied into WebaContext. Monitor packets go to the
 * processor, or in calibration mode into a 500-sample force average, and results reach the UI as
 * mHandler messages.
 */
package com.garlabex.io;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garlabex.dashboard.KayakMessageProcessor;
import com.garlabex.dashboard.MessageProcessor;
import com.garlabex.dashboard.OarMessageProcessor;
import com.garlabex.dashboard.PowerGrinderMessageProcessor;
import com.garlabex.dashboard.WebaContext;

import java.util.concurrent.atomic.AtomicBoolean;

public class ReadUtils
{
    private static final String TAG = "ReadUtils";
    private static final boolean D = true;

    /**
     * Each code is compared with byte 2 of a decoded packet in processData; codes without a case
     * there are ignored.
     */
    public static final short CMD_NONE = 0;
	public final static short CMD_NOT_RECOGNIZED = 127;
	public final static short CMD_RESPONCE = 126;
	public final static short CMD_GET_VERSION = 28;
	public final static short CMD_SET_COEFS = 29;
	public final static short CMD_SET_DATE_TIME = 27;
	public final static short CMD_GET_DATE_TIME = 26;
	public final static short CMD_GET_OFFSET_VALUES = 23;
	
	public final static short CMD_GET_SESSIONS = 24;

	public final static short  CMD_START_SEND_VALUE = 50;
	public final static short  CMD_SEND_VALUE_ADVANCED = 51;
	public final static short  CMD_END_SEND_VALUE_ADVANCED = 52;
	public final static short  CMD_MONITOR_PACKAGE = 53;
	public final static short  CMD_END_SESSION = 58;
	public final static short  CMD_START_SESSION = 57;
	public final static short  CMD_DELETE_ALL_SESSIONS = 49;
	public final static short  CMD_GET_DEVICE_IDENT = 32;
	
	public final static short CMD_SET_DEVICE_IDENT = 31;
	public final static short  CMD_SEND_VALUE_STANDARD = 54;
	public final static short  CMD_END_SEND_VALUE_STANDARD = 56;
	public final static short  CMD_GET_SESSION = 25;
	public final static short  CMD_CANCEL_GET_SESSION = 55;
	public final static short  CMD_SET_ZERO_NOTALLOWED = 35;
	/**
	 * Divisor that turns the integer coefficient magnitudes sent by the device into doubles: a
	 * magnitude of 150000 becomes 1.5.
	 */
	private final double g_fTransferCoef = 100000;
	/**
	 * While true, the next complete packet's byte 1 is read as the device type. It is cleared once
	 * a known type is seen, and getCoeffs and setOffset set it again.
	 */
	public boolean setDeviceType = true;
	
	public final static short CMD_EEPROM_DATA_PACKAGE = 90;
	
	// Paddle specific parameters
	
	public final static int S_KAYERG_TIME = 0;
	public final static int S_KAYERG_FORCE_LEFT = 1;
	public final static int S_KAYERG_STRLEN_LEFT = 2;
	public final static int S_KAYERG_FORCE_RIGHT = 3;
	public final static int S_KAYERG_STRLEN_RIGHT = 4;
	public final static int S_KAYERG_HR = 5;
	
	/**
	 * These decoder fields are static, so every ReadUtils instance shares the same packet
	 * position, channel buffers and offsets.
	 */
	static int m_nChannel = 0;
	static int m_nSampleNr = 0;
	
	/**
	 * Slots 1 to 4 of m_nOffsetValue are applied to channels 1 to 4 when a packet completes;
	 * setOffset fills them.
	 */
	public static boolean m_bOffsetValues;
	public static short[] m_nOffsetValue;	

	/**
	 * m_byValueRest holds the three low-bit bytes of the current group. m_byByteNr is the index of
	 * the next byte in the packet, m_byPackageLen is the length taken from the start byte, and
	 * m_byBit counts the channels still waiting for their low bits.
	 */
	static byte[] m_byValueRest;
	static byte m_byByteNr, m_byPackageLen, m_byBit;

	int nX;

	/**
	 * Channel values being assembled; the nth channel of a packet goes to slot n+1, so slot 0 is
	 * unused.
	 */
	static int[] m_nKanalTemp;
	static int m_nInterpolationNr = 2;
	
	/**
	 * Starting at 150 puts the first periodic coefficient request at the 51st packet, when the
	 * counter reaches 200.
	 */
	private int messageCounter = 150;

	public boolean coefsReceived = false;
	
	short[] m_nCommunicationCommand = new short[128]; 	// vector with reported all commands or value messages! (of software sample nr.)
	/**
	 * Results of the last complete packet. Slot 0 is the sample number and slots 1 to 5 are
	 * channels with offsets applied; getMonitorData copies all 128 slots.
	 */
	int[] m_nCommunicationKanal = new int[128];
	/**
	 * Positions in the EEPROM image that getCoeffs rebuilds. Each coefficient is a sign byte plus
	 * four 7-bit bytes, hence the spacing of 5, and each zero value is two bytes.
	 */
	public short EEPROM_OFFSET_COEF_A = 3;
	public short EEPROM_OFFSET_COEF_B = 8;
	public short EEPROM_OFFSET_COEF_ANGLE1 = 13;
	public short EEPROM_OFFSET_COEF_ANGLE2 = 18;
	public short EEPROM_OFFSET_COEF_ZEROVALUEANGLE1 = 23;
	public short EEPROM_OFFSET_COEF_ZEROVALUEANGLE2 = 25;
	
	/**
	 * Stays -1 until a packet carries one of the six known device types.
	 */
	private short deviceType = -1;
	
	/**
	 * Calibration accumulators: a count of monitor packets and the sum of their channel 1 values.
	 */
	private int meanCounter = 0;
	private int meanForce;
	/**
	 * Bytes 0 to 2 of a packet are the start/length byte, the device type and the command; channel
	 * data starts at byte 3.
	 */
	short PACKAGE_HEADER_LEN = 3;
	short MAX_VALID_PULS = 240;
	short MAX_SIGNAL_COUNT = 256;

	WebaContext appContext;     
	/**
	 * Receives a copy of m_nCommunicationKanal for each monitor packet before it goes to the
	 * processor.
	 */
	int[] packageMessage;
   
    private AtomicBoolean calibration;

    private final Handler mHandler;
    private final Handler UIHandler;

    // incoming data is handled in chunks
    int rlen = 0;
    /**
     * ReadData replaces this with the caller's buffer, so the 1024-byte array is used only until
     * the first call.
     */
    byte[] abIn;
    public static boolean dataReceived = false;
    
    /**
     * Stays null until ReadData sees a known device type; the null catches in processData and the
     * connection methods rely on this.
     */
    private MessageProcessor messageProcessor;

    /**
     * Constructor. Prepares the buffers for decoding incoming device data.
     * @param context    used to obtain the application context
     * @param handler    A Handler for sending connection and calibration messages back to the UI Activity
     * @param uiHandler  A Handler passed on to the message processors
     */
    public ReadUtils(Context context, Handler handler, Handler uiHandler) {
    
        // The application object must be a WebaContext, otherwise the cast throws
        // ClassCastException.
        this.appContext =  (WebaContext) context.getApplicationContext();
        this.calibration = new AtomicBoolean(false);
        rlen = 0;
        
        // These arrays are static, so creating another instance replaces the buffers and offsets
        // seen by existing instances.
        m_nOffsetValue = new short[MAX_SIGNAL_COUNT];
        m_byValueRest =  new byte[3];
        m_nKanalTemp = new int[128];
        abIn= new byte[1024];
        packageMessage = new int[128];

        mHandler = handler;
        UIHandler = uiHandler;
        messageCounter = 150;
		coefsReceived = false;
    }

    /**
     * Handles the first size bytes of buffer one at a time. Every time ReadSignals reports a
     * complete packet, that packet is dispatched on its command byte before the next byte is read.
     */
    public void ReadData(byte[] buffer, int size){
    	short message = 0;
    	abIn = buffer;
    	for(int i = 0; i < size; i++){			
    		if ( ReadSignals(abIn[i], m_nCommunicationCommand, m_nCommunicationKanal)) {
    			if(setDeviceType){
    				deviceType = getDeviceType();
    				// only known device types get a message processor
    				if(deviceType == WebaContext.DEVICE_TYPE_KAYAK || 
    				   deviceType == WebaContext.DEVICE_TYPE_OAR || 
    				   deviceType == WebaContext.DEVICE_TYPE_POWERGRINDER || 
    				   deviceType == WebaContext.DEVICE_TYPE_ROWER ||
    				   deviceType == WebaContext.DEVICE_TYPE_SWIM ||
    				   deviceType == WebaContext.DEVICE_TYPE_CANOE){
	    					appContext.setDeviceType(deviceType);
		    				initMessageProcessor(deviceType);
		    				setDeviceType = false;
		    			}
    				else continue;
    			}
    			// The device type is checked before dispatch so that processData finds a processor
    			// created for this device.
    			message = m_nCommunicationCommand[2];
    			processData(message);
    		}
    	}    	
    }
    
    /**
     * Consumes one byte and returns true only on the byte that completes a packet, which
     * m_byPackageLen defines. The packet bytes go into nCommunicationCommand, but the powergrinder
     * check at completion reads m_nCommunicationCommand[1], the array ReadData passes in.
     */
    public boolean ReadSignals(byte readSignal, short[] nCommunicationCommand, int[] nCommunicationKanal){
    	boolean retval;
   
		retval = false;
        nX = 0;
        // A set high bit marks a packet start, and its low 7 bits give the packet length in bytes,
        // including this byte.
        if ( (readSignal & 0x80) == 0x80) {
            m_byByteNr = 0;
            m_byBit = 0;
            m_nChannel = 0;
            m_byPackageLen = (byte) (readSignal & 0x7F);
        }
        else if (m_byPackageLen != 0xFF) {
            if (m_byByteNr >= m_byPackageLen) {
                return retval;
            }
        }
        // Only the low 7 bits are kept, so byte 0 holds the packet length.
        nCommunicationCommand[m_byByteNr] = (short)(readSignal & 0x7F);
        if (m_byByteNr >= PACKAGE_HEADER_LEN) {
            // The last three bytes of a packet carry the low bits for the final group, which may
            // hold fewer than seven channels.
            if(m_byByteNr >= (m_byPackageLen - 3)) {
                m_byValueRest[m_byByteNr - (m_byPackageLen - 3)] = (byte) (readSignal & 0x7F);
                if(m_byByteNr - (m_byPackageLen - 3) == 2) {
                    nX = 0;
                    // Channel nX of the group gets bit nX of the three rest bytes, with weights 1,
                    // 2 and 4. For example, with rest bits 1, 0 and 1, the value 8 becomes 8+1+4 =
                    // 13.
                    while(nX < m_byBit) {
                    	m_nKanalTemp[m_nChannel - (m_byBit - nX) + 1] = G_TestNull(m_nKanalTemp[m_nChannel - (m_byBit - nX) + 1] + (short)(((m_byValueRest[2] >> nX) & 0x1)*4) + ((m_byValueRest[1] >> nX) & 0x1)*2 + ((m_byValueRest[0] >> nX) & 0x1)*1);
                        nX++;
                    }
                    m_byBit = 0;
                }
                else {
                		m_byByteNr++;  
                        return retval;
                }
                    
            }
            else if(m_byByteNr%10 >= 0 && m_byByteNr%10 <= 2) {
                m_byValueRest[m_byByteNr%10] = (byte) (readSignal & 0x7F);
                if(m_byByteNr%10 == 2) {
                    nX = 0;
                    while (nX < m_byBit) {		
                        m_nKanalTemp[m_nChannel - (m_byBit - nX) + 1] = G_TestNull(m_nKanalTemp[m_nChannel - (m_byBit - nX) + 1] + (short)(((m_byValueRest[2] >> nX) & 0x1)*4) + ((m_byValueRest[1] >> nX) & 0x1)*2 + ((m_byValueRest[0] >> nX) & 0x1)*1);
                        nX++;
                    }
                    m_byBit = 0;
                }
                else {
                          m_byByteNr++;
                          return retval;
                    }  
            }
            else {
                	// A channel byte gives the upper seven bits of a 10-bit value. For example,
                	// 0x41 becomes 520, and the low three bits are added later from the rest
                	// bytes.
                	m_nKanalTemp[m_nChannel + 1] = ((short)((byte)readSignal << 3)) & 0xFFF8;
            		m_nChannel++;
                    m_byBit++;
                }
    	}
        m_byByteNr++;
        if (m_byByteNr == m_byPackageLen) {
    	
    		// The packet is complete, so the outputs are built from the assembled channels and the
    		// sample number advances.
    		nCommunicationKanal[0] = m_nSampleNr;
    		// Channels 1 and 3 are floored at their offset. Channels 2 and 4 have their offset
    		// subtracted, except when the packet comes from a powergrinder.
    		nCommunicationKanal[1] = Math.max(m_nOffsetValue[1], m_nKanalTemp[1]);
    		nCommunicationKanal[2] = m_nKanalTemp[2];
    		if(m_nCommunicationCommand[1] != WebaContext.DEVICE_TYPE_POWERGRINDER) nCommunicationKanal[2] -= m_nOffsetValue[2];
    		nCommunicationKanal[3] = Math.max(m_nOffsetValue[3], m_nKanalTemp[3]);
    		nCommunicationKanal[4] = m_nKanalTemp[4];
    		if(m_nCommunicationCommand[1] != WebaContext.DEVICE_TYPE_POWERGRINDER) nCommunicationKanal[4] -= m_nOffsetValue[4];
    		// Channel 5 is turned into a per-minute rate from a period counted in 0.005 s ticks
    		// times m_nInterpolationNr. For example, 300 gives 60/3 = 20. A value of 0 gives
    		// Infinity, which casts to Integer.MAX_VALUE and is then zeroed by the 240 limit.
    		nCommunicationKanal[5] = (int)((60/(m_nKanalTemp[5]*(0.005*m_nInterpolationNr)))+0.5);
    		if(nCommunicationKanal[5]>MAX_VALID_PULS) nCommunicationKanal[5] = 0;
    		m_nSampleNr++;
    		retval = true;
    	}
    	return retval;
    }

	/**
	 * Clamps negative sums to zero so that low bits are never added to a negative value.
	 */
	private static int G_TestNull(int wX){
		if (wX <= 0) return 0;
		else return wX;
	}
	    

	
	//----------------------------------------------
    void getCoeffs(){
    	setDeviceType = true;
    	// The start address and the length are each 14 bits, made from two 7-bit bytes, with the
    	// high byte first.
    	int start = (m_nCommunicationCommand[3] << 7) & 0x3F80;
    	start |= (m_nCommunicationCommand[4] & 0x7F);
    	int len = (m_nCommunicationCommand[5] << 7) & 0x3F80;
    	len |= (m_nCommunicationCommand[6] & 0x7F);
	    byte bytesBT[] = new byte[128];
	    // The copy is limited so it stays inside both arrays. For example, start 0 and len 27 copy
	    // packet bytes 7 to 33 into image bytes 0 to 26. A start above 128 makes len negative, so
	    // nothing is copied.
	    len = Math.min(len, Math.min(bytesBT.length - start, m_nCommunicationCommand.length - 7));
	    for(int i = 0; i < len; i++){
	    	bytesBT[start + i] = (byte) m_nCommunicationCommand[i+7];
	    }    
	    
	    boolean isNeg = false;
	    // A sign byte equal to 1 makes the coefficient negative; any other value leaves it
	    // positive.
	    isNeg = (bytesBT[EEPROM_OFFSET_COEF_A] == 0x1)? true : false;
	    // Four 7-bit bytes form a 28-bit magnitude. For example, bytes 0, 9, 19 and 112 give
	    // 150000, which becomes 1.5.
	    int nParam = (bytesBT[EEPROM_OFFSET_COEF_A + 1] << 21);
	    int nCoef = nParam;
	    nParam = (bytesBT[EEPROM_OFFSET_COEF_A + 2] << 14);
	    nCoef |= nParam;
        nParam = (bytesBT[EEPROM_OFFSET_COEF_A + 3] << 7);
        nCoef |= nParam;
        nParam = (bytesBT[EEPROM_OFFSET_COEF_A + 4] & 0x7F);
        nCoef |= nParam;
        messageProcessor.kFAa = nCoef / g_fTransferCoef * ((isNeg)? -1 : 1);
        isNeg = false;
	    isNeg = (bytesBT[EEPROM_OFFSET_COEF_B] == 0x1)? true : false;
	    nParam = (bytesBT[EEPROM_OFFSET_COEF_B + 1] << 21);
	    nCoef = nParam;
	    nParam = (bytesBT[EEPROM_OFFSET_COEF_B + 2] << 14);
	    nCoef |= nParam;
        nParam = (bytesBT[EEPROM_OFFSET_COEF_B + 3] << 7);
        nCoef |= nParam;
        nParam = (bytesBT[EEPROM_OFFSET_COEF_B + 4] & 0x7F);
        nCoef |= nParam;
        messageProcessor.kFAb = nCoef / g_fTransferCoef * ((isNeg)? -1 : 1);
        
        isNeg = false;
	    isNeg = (bytesBT[EEPROM_OFFSET_COEF_ANGLE1] == 0x1)? true : false;
	    nParam = (bytesBT[EEPROM_OFFSET_COEF_ANGLE1 + 1] << 21);
	    nCoef = nParam;
	    nParam = (bytesBT[EEPROM_OFFSET_COEF_ANGLE1 + 2] << 14);
	    nCoef |= nParam;
        nParam = (bytesBT[EEPROM_OFFSET_COEF_ANGLE1 + 3] << 7);
        nCoef |= nParam;
        nParam = (bytesBT[EEPROM_OFFSET_COEF_ANGLE1 + 4] & 0x7F);
        nCoef |= nParam;
        messageProcessor.kLA = nCoef / g_fTransferCoef * ((isNeg)? -1 : 1);
        isNeg = false;
	    isNeg = (bytesBT[EEPROM_OFFSET_COEF_ANGLE2] == 0x1)? true : false;
	    nParam = (bytesBT[EEPROM_OFFSET_COEF_ANGLE2 + 1] << 21);
	    nCoef = nParam;
	    nParam = (bytesBT[EEPROM_OFFSET_COEF_ANGLE2 + 2] << 14);
	    nCoef |= nParam;
        nParam = (bytesBT[EEPROM_OFFSET_COEF_ANGLE2 + 3] << 7);
        nCoef |= nParam;
        nParam = (bytesBT[EEPROM_OFFSET_COEF_ANGLE2 + 4] & 0x7F);
        nCoef |= nParam;
        messageProcessor.kLB = nCoef / g_fTransferCoef * ((isNeg)? -1 : 1);
        
        // Each zero value is 14 bits from two 7-bit bytes, masked to 0x3FFF.
        nParam = (bytesBT[EEPROM_OFFSET_COEF_ZEROVALUEANGLE1] << 7);
	    nCoef = nParam;
        nParam = (bytesBT[EEPROM_OFFSET_COEF_ZEROVALUEANGLE1 + 1] & 0x7F);
        nCoef |= nParam;
        messageProcessor.kFBa = (short) (nCoef & 0x3FFF);
	    nParam = (bytesBT[EEPROM_OFFSET_COEF_ZEROVALUEANGLE2] << 7);
	    nCoef = nParam;
	    nParam = (bytesBT[EEPROM_OFFSET_COEF_ZEROVALUEANGLE2 + 1] & 0x7F);
	    nCoef |= nParam;
	    messageProcessor.kFBb = (short) (nCoef & 0x3FFF);
		// kFAc, kFBc, oFA and oFB are not set here, so processData copies whatever the processor
		// already holds for them.
		m_bOffsetValues = true;
		
		Log.d(TAG, "getCoeffs coefA: " + messageProcessor.kFAa +"; coefB: " + messageProcessor.kFAb
				+"; coefAngle1: " + messageProcessor.kLA +"; coefAngle2: " + messageProcessor.kLB
				+"; coefZeroValueAngle1: " + messageProcessor.kFBa +"; coefZeroValueAngle2: " + messageProcessor.kFBb);
    }

    // Cofs 
    void setOffset(){
    	// Decodes an offset packet with a fixed 44-byte layout. It has four 14-bit offsets at
    	// bytes 3 to 4, 17 to 18, 23 to 24 and 37 to 38, and eight four-byte coefficients in
    	// between; byte 43 balances the checksum.
    	setDeviceType = true;
    	m_nOffsetValue[1] = (short)(((m_nCommunicationCommand[3] & 0x7F) << 7) | (m_nCommunicationCommand[4] & 0x7F));
    	m_nOffsetValue[2] = (short)(((m_nCommunicationCommand[17] & 0x7F) << 7) | (m_nCommunicationCommand[18] & 0x7F));
    	m_nOffsetValue[3] = (short)(((m_nCommunicationCommand[23] & 0x7F) << 7) | (m_nCommunicationCommand[24] & 0x7F));
    	m_nOffsetValue[4] = (short)(((m_nCommunicationCommand[37] & 0x7F) << 7) | (m_nCommunicationCommand[38] & 0x7F));
    	
    	messageProcessor.oFA = m_nOffsetValue[1];
    	messageProcessor.oFB = m_nOffsetValue[3];
    	
    	// In these four-byte coefficients, bit 0x40 of the first byte is the sign, and the
    	// remaining 27 bits are the magnitude divided by g_fTransferCoef.
    	messageProcessor.kFAc = (((m_nCommunicationCommand[5] & 0x3F) << 21) | ((m_nCommunicationCommand[6] & 0x7F) << 14) | ((m_nCommunicationCommand[7] & 0x7F) << 7) | (m_nCommunicationCommand[8] & 0x7F)) & 0x0FFFFFFF;
    	messageProcessor.kFAc /= g_fTransferCoef;
    	if((m_nCommunicationCommand[5] & 0x40) == 0x40) messageProcessor.kFAc *= (-1);
    	messageProcessor.kFAb = (((m_nCommunicationCommand[9] & 0x3F) << 21) | ((m_nCommunicationCommand[10] & 0x7F) << 14) | ((m_nCommunicationCommand[11] & 0x7F) << 7)  | (m_nCommunicationCommand[12] & 0x7F)) & 0x0FFFFFFF;
    	messageProcessor.kFAb /= g_fTransferCoef;
    	if((m_nCommunicationCommand[9] & 0x40) == 0x40) messageProcessor.kFAb *= (-1);
    	messageProcessor.kFAa = (((m_nCommunicationCommand[13] & 0x3F) << 21) | ((m_nCommunicationCommand[14] & 0x7F) << 14) | ((m_nCommunicationCommand[15] & 0x7F) << 7)  | (m_nCommunicationCommand[16] & 0x7F)) & 0x0FFFFFFF;
    	messageProcessor.kFAa /= g_fTransferCoef;
    	if((m_nCommunicationCommand[13] & 0x40) == 0x40) messageProcessor.kFAa *= (-1);
    	messageProcessor.kLA = (((m_nCommunicationCommand[19] & 0x3F) << 21) | ((m_nCommunicationCommand[20] & 0x7F) << 14) | ((m_nCommunicationCommand[21] & 0x7F) << 7) | (m_nCommunicationCommand[22] & 0x7F)) & 0x0FFFFFFF;
    	messageProcessor.kLA /= g_fTransferCoef;
    	if((m_nCommunicationCommand[19] & 0x40) == 0x40) messageProcessor.kLA *= (-1);
    	
    	messageProcessor.kFBc = (((m_nCommunicationCommand[25] & 0x3F) << 21) | ((m_nCommunicationCommand[26] & 0x7F) << 14) | ((m_nCommunicationCommand[27] & 0x7F) << 7) | (m_nCommunicationCommand[28] & 0x7F)) & 0x0FFFFFFF;
    	messageProcessor.kFBc /= g_fTransferCoef;
    	if((m_nCommunicationCommand[25] & 0x40) == 0x40) messageProcessor.kFBc *= (-1);
    	
    	messageProcessor.kFBb = (((m_nCommunicationCommand[29] & 0x3F) << 21) | ((m_nCommunicationCommand[30] & 0x7F) << 14) | ((m_nCommunicationCommand[31] & 0x7F) << 7) | (m_nCommunicationCommand[32] & 0x7F)) & 0x0FFFFFFF;
    	messageProcessor.kFBb /= g_fTransferCoef;
    	if((m_nCommunicationCommand[29] & 0x40) == 0x40) messageProcessor.kFBb *= (-1);
    	
    	messageProcessor.kFBa = (((m_nCommunicationCommand[33] & 0x3F) << 21) | ((m_nCommunicationCommand[34] & 0x7F) << 14) | ((m_nCommunicationCommand[35] & 0x7F) << 7) | (m_nCommunicationCommand[36] & 0x7F)) & 0x0FFFFFFF;
    	messageProcessor.kFBa /= g_fTransferCoef;
    	if((m_nCommunicationCommand[33] & 0x40) == 0x40) messageProcessor.kFBa *= (-1);
    	
    	messageProcessor.kLB = (float)((((m_nCommunicationCommand[39] & 0x3F) << 21) | ((m_nCommunicationCommand[40] & 0x7F) << 14) | ((m_nCommunicationCommand[41] & 0x7F) << 7) | (m_nCommunicationCommand[42] & 0x7F)) & 0x0FFFFFFF);
    	messageProcessor.kLB /= g_fTransferCoef;
    	if((m_nCommunicationCommand[39] & 0x40) == 0x40) messageProcessor.kLB *= (-1);
    	m_bOffsetValues = true;
    }
    
    /**
     * These getters read the current processor, so they need a recognised device type first.
     */
    public double getkFAa(){
    	return messageProcessor.kFAa;
    }
    
    public double getkFAb(){
    	return messageProcessor.kFAb;
    }
    
    public double getkFAc(){
    	return messageProcessor.kFAc;
    }
    
    public double getkFBa(){
    	return messageProcessor.kFBa;
    }
    
    public double getkFBb(){
    	return messageProcessor.kFBb;
    }
    
    public double getkFBc(){
    	return messageProcessor.kFBc;
    }
    
    public double getOFA(){
    	return messageProcessor.oFA;
    }
    
    public double getOFB(){
    	return messageProcessor.oFB;
    }
    
    public double getKLA(){
    	return messageProcessor.kLA;
    }
    
    public double getKLB(){
    	return messageProcessor.kLB;
    }
    
    /**
     * The destination array must have room for all 128 slots.
     */
    public void getMonitorData(int[] message){
    	System.arraycopy(m_nCommunicationKanal, 0, message, 0, 128);
    }
	
	/**
	 * Returns byte 1 of the most recently decoded packet.
	 */
	public short getDeviceType(){
    	return m_nCommunicationCommand[1];
    }
    
    /**
     * Dispatches one complete packet by its command code. Until coefficients arrive, every 200th
     * call sends a request for them.
     */
    private void processData(short message){
    	if(!coefsReceived){
			// Because the check happens before the increment, requests go out at counter values
			// 200, 400 and so on.
			if(messageCounter++ % 200 == 0)appContext.sendCoeffMessage();
		}
    	byte checksum;
    	switch(message){
    		case CMD_EEPROM_DATA_PACKAGE: 
    			getCoeffs();
    			coefsReceived = true;
    			appContext.setkFAa(getkFAa());
    			appContext.setkFAb(getkFAb());
    			appContext.setkFAc(getkFAc());
    			appContext.setkFBa(getkFBa());
    			appContext.setkFBb(getkFBb());
    			appContext.setkFBc(getkFBc());
    			appContext.setOFA(getOFA());
    			appContext.setOFB(getOFB());
    			appContext.setKLA(getKLA());
    			appContext.setKLB(getKLB());
    			appContext.initSettings();
    			break;
    		case CMD_GET_OFFSET_VALUES:
    			// The XOR of bytes 0 to 43, kept to 7 bits, must be zero. For example, if bytes 0
    			// to 42 XOR to 0x35, byte 43 must be 0x35.
    			checksum = (byte) m_nCommunicationCommand[0];
    			for(int i = 1; i < 44; i++) checksum = (byte)(m_nCommunicationCommand[i] ^ checksum) ;
    			checksum &= 0x7F;
    			if(checksum == 0x00){ 
    				setOffset();
	        		coefsReceived = true;
	        		appContext.setkFAa(getkFAa());
	    			appContext.setkFAb(getkFAb());
	    			appContext.setkFAc(getkFAc());
	    			appContext.setkFBa(getkFBa());
	    			appContext.setkFBb(getkFBb());
	    			appContext.setkFBc(getkFBc());
	    			appContext.setOFA(getOFA());
	    			appContext.setOFB(getOFB());
	    			appContext.setKLA(getKLA());
	    			appContext.setKLB(getKLB());
	        		appContext.initSettings();
    			}
    			else coefsReceived = false;
    			break;
    		case CMD_MONITOR_PACKAGE:
    			getMonitorData(packageMessage);
    			// Outside calibration, a session is started if none is running, and then the
    			// packet is processed.
    			if(!calibration.get()){
    				try{
    					if(!messageProcessor.isSessionInProgress()){
		       				messageProcessor.resetSession();
		       				messageProcessor.startSession();
  	      				}
     					messageProcessor.processMessage(packageMessage);
    				}catch(NullPointerException e){e.printStackTrace();}
       			}
       			else {
       				// The check runs on the 501st packet, which is not added to the sum. For
       				// example, a sum of 250000 gives a mean of 500; a current reading of 505
       				// differs by 5, so the result is success with meanForce 500.0.
       				if(meanCounter == 500){
       					calibration.set(false);
       					meanCounter = 0;
           				
           				// Integer division truncates the mean before the comparison with a
           				// tolerance of 10.
           				if(Math.abs(packageMessage[1]-(meanForce/500)) < 10){
           					appContext.setForceOffset(0);
           					appContext.forceOffset = 0;
           					// mean force message
           					Message msgMean = mHandler.obtainMessage(WebaContext.CALIBRATION_RESULT_MEAN);
           					Bundle bundle = new Bundle();
           					bundle.putDouble("meanForce", meanForce/500.0);
           					msgMean.setData(bundle);
           				    mHandler.sendMessage(msgMean);
           				}
           				else {
           					// offset failure message; WebaContext also shows its toast text
           					Message msgMean = mHandler.obtainMessage(WebaContext.CALIBRATION_RESULT_NOT_MEAN);
           					Bundle bundle = new Bundle();
           					bundle.putString("toast", "Force readings were not stable");
           					msgMean.setData(bundle);
           				    mHandler.sendMessage(msgMean);
           				}
           				meanForce = 0;
           			}
       				else{
       					meanForce += packageMessage[1];
       					meanCounter++;
       				}
       			}
    			break;
    		case CMD_CANCEL_GET_SESSION:
    			break;
    		case CMD_START_SESSION :
    			try{
	  				if(!messageProcessor.isSessionInProgress()){
	    				messageProcessor.resetSession();
	    				messageProcessor.startSession();
	    			}
    				
    			}catch(NullPointerException e){}
    			break;
    		case CMD_END_SESSION:
    			try{
    				messageProcessor.stopSession();
    			}catch(NullPointerException e){}
    			break;
    		case CMD_GET_SESSIONS:
    			break;
    		case CMD_SET_COEFS :
    			break;
    		case CMD_GET_VERSION:
    			break;
    		case CMD_NONE:
    			break;
    		// The coefficient request is sent right away, and the counter is reset so the next
    		// periodic request comes 50 packets later.
    		case CMD_RESPONCE: //WEBA IDENTIFYER
    			if(!coefsReceived){
    				appContext.sendCoeffMessage();
    				messageCounter = 150;
    			}
    			break;
    		default:
    			break;
    	}   
    }
    
  //----------------------------------------------
 
    private void initMessageProcessor(short dType){
  		switch(dType){
  		case WebaContext.DEVICE_TYPE_KAYAK:
  		case WebaContext.DEVICE_TYPE_SWIM:
  			messageProcessor = new KayakMessageProcessor(appContext, UIHandler);
				messageProcessor.setCadenceMultiplier(2);
				break;
	    case WebaContext.DEVICE_TYPE_ROWER:
	    case WebaContext.DEVICE_TYPE_CANOE:
	    	messageProcessor = new KayakMessageProcessor(appContext, UIHandler);
	    	messageProcessor.setCadenceMultiplier(1);
	    	break;
			case WebaContext.DEVICE_TYPE_POWERGRINDER:
				messageProcessor = new PowerGrinderMessageProcessor(appContext, UIHandler);
				break;
	    case WebaContext.DEVICE_TYPE_OAR:
	    	messageProcessor = new OarMessageProcessor(appContext, UIHandler);
	    	break;
  	}
	try{
	// A type with no case leaves the previous processor in place, and a null processor is caught
	// here.
	messageProcessor.resetSession();
  	}catch(NullPointerException e){}
  }
    
  // Bluetooth connection lost
  public void connectionLost() {
      // Stops any running session, then sets the UI state back to listening and shows a toast.
      try{
    	  messageProcessor.stopSession();
      }catch(NullPointerException e){e.printStackTrace();}
	  // Send a failure message back to the Activity
	  mHandler.obtainMessage(WebaContext.MESSAGE_STATE_CHANGE, BluetoothTransferService.STATE_LISTEN, -1).sendToTarget();
      Message msg = mHandler.obtainMessage(WebaContext.MESSAGE_TOAST);
      Bundle bundle = new Bundle();
      bundle.putString("toast", "Device connection was lost");
      msg.setData(bundle);
      mHandler.sendMessage(msg);
   }

  /**
   * Sets the UI state back to listening and shows a toast; no session is touched.
   */
  public void connectionFailed() {
       // Send a failure message back to the Activity
	  	setState(BluetoothTransferService.STATE_LISTEN);
      	Message msg = mHandler.obtainMessage(WebaContext.MESSAGE_TOAST);
      	Bundle bundle = new Bundle();
      	bundle.putString("toast", "Unable to connect device");
      	msg.setData(bundle);
      	mHandler.sendMessage(msg);
     }
     
  public void stopConnection() {
	  // Stops the session and reports the STATE_NONE state.
	  try{
		  messageProcessor.stopSession();
	  }catch(NullPointerException e){e.printStackTrace();}
	  mHandler.obtainMessage(WebaContext.MESSAGE_STATE_CHANGE, 
			  BluetoothTransferService.STATE_NONE, -1).sendToTarget();
	 }

  public void setState(int state) {
	// Give the new state to the Handler so the UI Activity can update
	mHandler.obtainMessage(WebaContext.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
  }
    
  /**
   * Sends the connected device's name to the UI in the device_name bundle key.
   */
  public void setConn(BluetoothDevice device) {
	// Send the name of the connected device back to the UI Activity
	  Message msg = mHandler.obtainMessage(WebaContext.MESSAGE_DEVICE_NAME);
	  Bundle bundle = new Bundle();
	  bundle.putString("device_name", device.getName());
	  msg.setData(bundle);
	  mHandler.sendMessage(msg);
  }
  
  public void setCalibrationMode(boolean calibr){
	  // The accumulators are cleared before the flag is set, so a new calibration always counts
	  // 500 fresh packets.
	  meanCounter = 0;
	  meanForce = 0;
	  calibration.set(calibr);
  }
  
  /**
   * Unlike processData, this neither checks for a running session nor catches a null processor.
   */
  public void resetStartSession(){
	  messageProcessor.resetSession();
	  messageProcessor.startSession();
  }
  
  public void endSession(){
	  messageProcessor.stopSession();
  }
}
