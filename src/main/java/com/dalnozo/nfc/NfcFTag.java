/*
 * Sends one command to a tag over NfcF, reconnecting before each try and retrying failed connects
 * or exceptions a limited number of times.
 */
package com.dalnozo.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;

import com.dalnozo.logger.Logger;

import java.io.IOException;

public class NfcFTag implements INFCTag
{
	Tag m_tag = null;
	
	private static int TRANSCEIVE_ATTEMPTS_LIMIT = 5;
	
	NfcFTag(Tag _tag)
	{
		m_tag = _tag;
	}

	@Override
	public byte[] Transceive(byte[] cmd)
	{
	    NfcF nfc = NfcF.get(m_tag);
	    boolean bErrorOccurred = false;
	    byte answer[] = new byte[]{0};
	    
	    int nAttemptNumber = 0;
	    
	    while(true)
	    {			    		
		    try
		    {
		    	if(!bErrorOccurred)
		    	{
		    		// Each try closes and then reconnects, so a retry starts from a fresh link.
		    		nfc.close();
		    		nfc.connect();
		    		if (!nfc.isConnected())
		    		{
		    			Logger.str("transceive fail");
		    		}
		    		else
		    		{
		    			Logger.str("transceive");
		    			answer = nfc.transceive(cmd);
		    			return answer;
		    		}
		    	}
		    	else
		    	{
		    		answer = new byte[]{0};
		    		return answer;
		    	}

		    } catch (IOException error)
		    {
		        Logger.str("Error");
		        Logger.str("Reason = " + error.getMessage());
		    }   
		    
		    nAttemptNumber++;
		    // Five failed tries set the flag, so the sixth pass returns {0}; success on any of the
		    // first five tries returns the reply at once.
		    if(nAttemptNumber>= TRANSCEIVE_ATTEMPTS_LIMIT)
		    {
		    	Logger.str("connect fail");
    			bErrorOccurred = true;		    			
		    }
	    }
	}
}
