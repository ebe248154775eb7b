/*
 * Declares the one call every supported tag technology implements.
 */
package com.dalnozo.nfc;

/**
 * One tag technology that NFCTransport sends a command through. The answer is the tag's reply, or
 * the one-byte {0} error marker.
 */
public interface INFCTag
{
	byte[] Transceive(byte[] cmd);
}
