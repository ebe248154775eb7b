/*
 * Holds the tag action name and helpers shared by discovery and transport: an NFC feature check
 * and a fixed 8-byte tag ID.
 */
package com.dalnozo.nfc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.Tag;

import java.util.UUID;

public class NFCManager
{
	
	/**
	 * The random UUID suffix gives the action a new name each time the class loads, so only
	 * senders using this constant match it.
	 */
	public static final String INTENT_TAG_DISCOVERED = "com.swissmedmobel.nfc.action.tag_discovered" + UUID.randomUUID(); 
	    
	public static boolean isNFCAvailable(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);		
	}
	
	public static byte[] FormTagID(Tag tag)
	{
		byte ID[] = new byte[8];
		byte TagID[] = tag.getId();
		// IDs of up to 8 bytes are copied left-aligned and zero-padded; a longer ID is not copied,
		// and the result stays all zeros.
		if(TagID.length <= ID.length)
		{
			System.arraycopy(TagID, 0, ID, 0, TagID.length);
		}
		
		return ID;	
	}	 
}
