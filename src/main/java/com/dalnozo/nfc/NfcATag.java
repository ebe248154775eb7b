/*
 * Sends one command to a tag over NfcA after reconnecting, and returns the tag's reply or {0} on
 * failure.
 */
package com.dalnozo.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.dalnozo.logger.Logger;

import java.io.IOException;

public class NfcATag implements INFCTag
{
	Tag m_tag = null;

	NfcATag(Tag _tag)
	{
		m_tag = _tag;
	}
	
	@Override
	public byte[] Transceive(byte[] cmd)
	{	    
	    NfcA nfc = NfcA.get(m_tag);  
	    boolean bErrorOccurred = false;
	    byte answer[] = new byte[]{0};	    	    
	    while(true)
	    {			    		
		    try
		    {
		    	if(!bErrorOccurred)
		    	{
		    		// Closing before connecting resets any link left open by an earlier command on
		    		// the same tag.
		    		nfc.close();
		    		nfc.connect();

		    		if (!nfc.isConnected())
		    		{
		    			bErrorOccurred = true;		    			
		    			Logger.str("connect fail");
		    		}
		    		else
		    		{
		    			Logger.str("transceive");
		    			answer = nfc.transceive(cmd);
		    		}
		    	}
		    	else
		    	{
		    		answer = new byte[]{0};	   
		    	} 
		    	
		    	return answer;
		    	
		    } catch (IOException error)
		    {
		        Logger.str("Error");
		        Logger.str("Reason = " + error.getMessage());
		        // With the flag set, the next pass returns {0} at once, so an exception ends the
		        // call after one more pass, without reconnecting.
		        bErrorOccurred = true;
			}		    	    	      
	    }    	    	
	}
}
