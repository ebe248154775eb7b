/*
 * Resolves a storage directory on external media and reports the free bytes in a directory;
 * neither method touches shared state.
 */
package com.dalnozo.logger;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class Utils
{
	/**
	 * When media is mounted, returns the app's external files directory and creates it if missing;
	 * if that lookup throws or media is unmounted, the root external storage directory is used
	 * instead. A null context gives an empty string.
	 */
	public static String getExternalStorageDir(Context context)
	{
		if(context == null)
		{
			return "";
		}
		File resDir;

		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			try
			{
				resDir = new File(context.getExternalFilesDir(null).getAbsolutePath());
				if(!resDir.exists())
				{
					resDir.mkdirs();
				}
			}
			catch(Exception e)
			{
				resDir = Environment.getExternalStorageDirectory();
			}
		}
		else
		{
			resDir = Environment.getExternalStorageDirectory();
		}
		return resDir.getAbsolutePath();
	}

	public static long getDirFreeSpace(String strDir)
	{
		if(strDir == null || strDir.isEmpty())
			return 0L;

		StatFs stat = new StatFs(strDir);

		// Free bytes are block size times available blocks, for example 4096 × 1000 = 4,096,000;
		// null or empty paths return 0.
		return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
	}
}
