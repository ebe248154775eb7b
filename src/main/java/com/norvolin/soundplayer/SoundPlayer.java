package com.norvolin.soundplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import java.io.FileDescriptor;

/**
 * Plays sounds through one shared MediaPlayer and reports each finished sound to native code
 * through the pointer given at creation.
 */
public class SoundPlayer
{
    private Context m_context;
    private long m_nNativePlayerPtr = 0;
    /**
     * Static, so every SoundPlayer drives the same MediaPlayer, and starting a sound on one
     * instance replaces whatever another was playing.
     */
    static private MediaPlayer m_mp = null;

    /// Constructor 
    public SoundPlayer (Context context, long nNativePlayerPtr)
    {
        m_context = context;
        m_nNativePlayerPtr = nNativePlayerPtr;
    }

    /// Create new instance of SoundPlayer class
    static public SoundPlayer create (Context context, long nNativePlayerPtr)
    {
        return new SoundPlayer(context, nNativePlayerPtr);
    }

    /// Create new instance of MediaPlayer class
    boolean CreatePlayer()
    {
        if (m_mp == null)
        {
            try
            {
                // create mediaPlayer instance only if necessary
                m_mp = new MediaPlayer();
            }
            catch (Exception e)
            {
                return false;
            }
        }

        // Listeners are attached each time an instance takes the shared player, so they report
        // the native pointer of the instance that last used it.
        m_mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer s)
            {
                onSoundCompleted(m_nNativePlayerPtr);
            }
        });

        m_mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError (MediaPlayer mp, int what, int extra)
            {
                onSoundCompleted(m_nNativePlayerPtr);
                // Returning true marks the error as handled, so the player does not also fire
                // the completion listener and native code is told only once.
                return true;
            }
        }); 
        return true;
    }

    /// Plays a sound from assets folder
    boolean PlaySoundFromAssets (String strFile)
    {
        boolean bResult = false;

        if ((strFile == null) || (strFile.equals("")))
        {
            return bResult;
        }

        if (!CreatePlayer())
        {
            return bResult;
        }

        try
        {
            AssetManager am = m_context.getResources().getAssets();
            AssetFileDescriptor afd = am.openFd(strFile);
            FileDescriptor fd = afd.getFileDescriptor();
            long nStart = afd.getStartOffset();
            long nLength = afd.getLength();

            // reset puts the shared player back in its idle state, which setDataSource needs after
            // an earlier sound was loaded or failed.
            m_mp.reset();    
            m_mp.setLooping(false);    
            m_mp.setDataSource(fd, nStart, nLength);
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            // prepare is synchronous and blocks the calling thread until the source is ready; any
            // exception up to start makes this return false.
            m_mp.prepare();

            m_mp.start();
            bResult = true;
        }
        catch (Exception e)
        {
        }

        return bResult;
    }

    /// Plays a sound from URI
    boolean PlaySoundByURI(String strURI) 
    {
        boolean bResult = false;

        if ((strURI == null) || (strURI.equals("")))
        {
            return bResult;
        }

        if (!CreatePlayer())
        {
            return bResult;
        }

        try
        {
            Uri uri = Uri.parse(strURI);

            m_mp.reset();    
            m_mp.setLooping(false);    
            m_mp.setDataSource(m_context.getApplicationContext(), uri);
            m_mp.prepare();

            m_mp.start();
            bResult = true;
        }
        catch (Exception e)
        {
        }

        return bResult;
    }

    /// Stop playing
    void StopPlaying()
    {
        // This may create the shared player just to query it, and returns quietly if that fails.
        if (!CreatePlayer())
        {
            return;
        }

        if (m_mp.isPlaying())
        {
            m_mp.stop();
        }
    }

    /// Set new volume
    void SetVolume(int nVolume)
    {
       // Required maximum HW volume is 65535, scaled to the stream's maximum volume
        AudioManager am = (AudioManager)m_context.getSystemService (Context.AUDIO_SERVICE);
        if (am != null)
        {
            int nMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (nMaxVolume > 0) // avoid division by zero
            {
                // Maps 0..65535 onto 0..max, and the long product keeps large inputs from
                // overflowing int. With max 15, 32768 gives 32768*15/65535 = 7.
                am.setStreamVolume(AudioManager.STREAM_MUSIC,((int)(((long)nVolume * nMaxVolume /65535))), 0);
            }
        }
    }
    
    /// Get current volume
    int GetVolume()
    {
        // Required maximum HW volume is 65535, scaled from the stream's maximum volume
        AudioManager am = (AudioManager)m_context.getSystemService (Context.AUDIO_SERVICE);
        if (am != null)
        {
            int nVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int nMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (nMaxVolume > 0) // avoid division by zero
            {
                // Inverse mapping: level 7 of 15 gives 7*65535/15 = 30583, so a set/get round trip
                // does not return the value that was set.
                return ((int)(nVolume * 65535L /nMaxVolume));
            }
        }

        // If data is undefined than return middle value
        return (65535 / 2);
    }
    
    /// Provides a hardware vibration 
    void Vibrate(int nDuration)
    {
        Vibrator v = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null)
        {
            // A zero or negative duration cancels any running vibration instead.
            if (nDuration > 0)
            {
                v.vibrate(nDuration);
            }
            else
            {
                v.cancel();
            }
        }
    }
    
    private native static void onSoundCompleted (long nNativePlayerPtr);   
}
