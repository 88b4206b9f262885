/*
 * Records one training session to disk in a given directory. openSession creates timestamp-named
 * files and writes the header of the main .wlf file. writeBulk and logSpeed then add one text line
 * per call to a .tmp file and, if enabled, a .slf file. closeSession completes the .wlf file with
 * the stop time and coefficients from the application context, copies the .tmp lines after a
 * "Samples>" marker and deletes the .tmp file. The writers exist only between openSession and
 * closeSession, so calls must follow that order; I/O errors are printed and swallowed.
 */
package com.garlabex.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garlabex.dashboard.WebaContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogSessionWriter {

	WebaContext appContext;
    String line;
    InputStream in;
    BufferedReader reader;
    String fileName; 
    Date dateNow;
    long id;
    
    private File sessionFile = null;
    private File speedFile = null;
    BufferedWriter buf = null;
    BufferedWriter speedBuf = null;
    
    private File bulkFile = null;
    BufferedWriter bBuf = null;
    
    public boolean sessionActive = false;
    private String filePath = null;
    
    private int time = 0;    
    
    private boolean logSpeed;
    
    /**
     * The context must be the application's WebaContext or the cast throws; lSpeed fixes for this
     * object whether openSession creates the speed file and whether logSpeed writes anything.
     */
    public LogSessionWriter(Context context, boolean lSpeed){
    	appContext = (WebaContext)context;
    	logSpeed = lSpeed;
    }
    
    /**
     * fPath is used as a directory and joined with "/" and the timestamp name. Two sessions opened
     * within the same second get the same name, so the .wlf file is overwritten while the .tmp and
     * .slf files are appended to.
     */
    public boolean openSession(String fPath){
    	
    	filePath = fPath;
    	
    	//init date stamp
    	sessionActive = true;    	
		dateNow = new Date();
		// Epoch milliseconds at opening, written later as the ID header line.
		id = System.currentTimeMillis();
		
		//init name
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd--kk-mm-ss");
    	
        // The kk field prints hours 1 to 24, so a session opened just after midnight is named with
        // hour 24 rather than 00.
        fileName = sdf.format( dateNow );
        
        //init file
        try{
        	Log.d("OFFSET ","Nova sesija");
        	sessionFile = new File(filePath+"/"+fileName+".wlf");
        	sessionFile.createNewFile();
        	
        	//overwrite mode
        	buf = new BufferedWriter(new FileWriter(sessionFile, false));
        	
        	// The speed file opens in append mode, so reusing a name adds to any earlier speed
        	// lines.
        	if(logSpeed){
        		speedFile = new File(filePath+"/"+fileName+".slf");
        		speedBuf = new BufferedWriter(new FileWriter(speedFile, true));
        	}
        	
		}catch(Exception e){
			e.printStackTrace();
		}        
       
        //bulk data file
        try{
			// Samples go to a separate file because the .wlf header is not finished until
			// closeSession adds the stop time and coefficients; the two are merged there.
			bulkFile = new File(filePath+"/"+fileName+".tmp");
			bulkFile.createNewFile();
			//append mode
			bBuf = new BufferedWriter(new FileWriter(bulkFile, true));				
	
		}catch(IOException ex){
			ex.printStackTrace();
		}        
        
        String deviceTypeName="";
        // A device type missing from this switch leaves the name empty, so the first header line
        // starts with a space and the fixed title text.
        switch (appContext.getDeviceType()) {
        	case	WebaContext.DEVICE_TYPE_KAYAK:
        		deviceTypeName="Kayak";
        		break;
        	case	WebaContext.DEVICE_TYPE_POWERGRINDER:
        		deviceTypeName="Grinder";
        		break;
        	case	WebaContext.DEVICE_TYPE_SWIM:
        		deviceTypeName="Swim";
        		break;	
        	case	WebaContext.DEVICE_TYPE_ROWER:
        		deviceTypeName="Rower";
        		break;
        	case	WebaContext.DEVICE_TYPE_CANOE:
        		deviceTypeName="Canoe";
        		break;
        	case	WebaContext.DEVICE_TYPE_OAR:
        		deviceTypeName="Oar";
        		break; 
		}        
               
        writeHeader(deviceTypeName);
		
		return true;
    }
    
    //format headers for ergologger
    private boolean writeHeader(String deviceTypeName){
    	
    	try {
			//start date format to wlf
	    	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy kk:mm:ss");    	
	        String startTime = sdf.format( dateNow );    	      
			
	        //first line
			try {
				// If the package lookup throws, nothing is appended, so the first line is left
				// blank by the newLine that follows.
				buf.append(deviceTypeName+" Weba Science Session File Android "+	appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 
			buf.newLine();
			//session header
			buf.append("#====Session data====");
			buf.newLine();
			buf.append("ID: "+id);
			buf.newLine();
			// The sample rate is written as a fixed value, not measured.
			buf.append("FREQ: 100");
			buf.newLine();
			buf.append("User: "+appContext.getUserSetting());
			buf.newLine();
			buf.append("Start: "+ startTime);
			buf.newLine();
			
    	} catch (IOException e) {
    		e.printStackTrace();
    	}    
    	
    	return true;
    }

    //write line by line as it comes (do not accumulate into buffer)
    public boolean writeBulk(int[] dataBulk){
    	// Expects at least six values, written in index order 1, 3, 2, 4, 5, 0:
    	// {10,11,12,13,14,15} becomes "11 13 12 14 15 10".
    	try {
    		   
    		//write one line
			bBuf.append(dataBulk[1]+" "+dataBulk[3]+" "+dataBulk[2]+" "+dataBulk[4]+" "+dataBulk[5]+" "+dataBulk[0]);
			bBuf.newLine();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return true;
    }

    //log speed
    public boolean logSpeed(double velocity, double dist, int duration, double lat, double lon){
    	if(this.logSpeed){
    		try {
    			// The space flag puts a blank before non-negative numbers, and the default
    			// precision gives six decimals, so 1.5 becomes " 1.500000"; duration comes last,
    			// after latitude and longitude.
    			speedBuf.append(String.format("% 3f", velocity )+" m/s, "+String.format( "% 3f", dist )+" m  "+
    					String.format( "% 4f", lat )+"   "+String.format( "% 4f", lon )+"  "+duration);
    			speedBuf.newLine();
    			
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	
    	return true;
    }
    
    //close session
    public boolean closeSession(){
    	 	
    	// The bulk writer is closed first so every buffered sample reaches the .tmp file before it
    	// is read back below.
    	try{
    		//close bulk file
    		bBuf.close();
        	
    		dateNow = new Date();
    		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy kk:mm:ss");    	
            String stopTime = sdf.format( dateNow );  
        	
            //write stop time and close
    		buf.append("Stop: "+stopTime);
    		buf.newLine();
    		//write coeffs
    		buf.append("Variables:");
    		buf.newLine();
    		buf.append("#==== Coefs ====");
    		buf.newLine();
    		buf.append("FL_A: "+appContext.getkFAa());
    		buf.newLine();
    		buf.append("FL_B: "+appContext.getkFAb());
    		buf.newLine();
    		buf.append("FL_C: "+appContext.getkFAc());
    		buf.newLine();

    		buf.append("FR_A: "+appContext.getkFBa());
    		buf.newLine();
    		buf.append("FR_B: "+appContext.getkFBb());
    		buf.newLine();
    		buf.append("FR_C: "+appContext.getkFBc());
    		buf.newLine();
    		
  		
    		buf.append("LL: "+appContext.getKLA());
    		buf.newLine();
    		buf.append("LR: "+appContext.getKLB());
    		buf.newLine();
    		
    		Log.d("OFFSET ","Offset333: "+ appContext.getOFA());
    		buf.append("FL_O: "+ appContext.getOFA());
    		buf.newLine();
    		buf.append("FR_O: "+ appContext.getOFB());
    		buf.newLine();
    		// Offsets for LL and LR are always written as 0.
    		buf.append("LL_O: "+ 0);
    		buf.newLine();
    		buf.append("LR_O: "+ 0);
    		buf.newLine();
    		
    		
    		buf.append("#==== Samples =====");
    		buf.newLine();
    		
    		buf.append("Samples>");
    		buf.newLine();	

    		
    		//write samples from temp file
        	in = new FileInputStream(filePath+"/"+fileName+".tmp");
        	
        	if (in != null) {          
        		InputStreamReader inputreader = new InputStreamReader(in);          
        		BufferedReader buffreader = new BufferedReader(inputreader);    
        		
        		String line = "";              

        		//write line by line
        		while (( line = buffreader.readLine()) != null) {
        			buf.append(line);
        			buf.newLine();
        		}
        		buffreader.close();
        	}    		
    		
    		//close file
    		buf.close();   
    		//close speed file
    		if(logSpeed){
    			speedBuf.close();
    		}
    		
    		//remove tmp file
    		bulkFile.delete();
    		
    		// Any IOException before this point leaves sessionActive true and skips closing the
    		// remaining writers and deleting the .tmp file.
    		sessionActive = false;
    		
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    	
    	return true;
    }
	
}
