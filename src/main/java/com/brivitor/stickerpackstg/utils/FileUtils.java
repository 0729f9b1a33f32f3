/*
 * Reads asset files as text and trims an on-disk image cache on a low-priority background thread.
 * clearCache picks a byte limit from where the cache directory lives and hands it to
 * clearCacheByMaxSize, which starts the private size-limited worker. The worker lists plain files
 * oldest first through getFilesInDirSorted and does nothing while the total stays below the limit.
 * Otherwise it deletes files from the oldest until the total falls under 90% of the limit.
 */
package com.brivitor.stickerpackstg.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {
	
	/**
	 * The asset's text as UTF-8, or "" when it can't be read.
	 */
	public static String getTextFromAssets(Context c, String name) {
		try {
			InputStream in = c.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			in.close();
			// Decoding only after all bytes are gathered keeps a multi-byte UTF-8 character that
			// spans two buffer reads intact.
			return out.toString("UTF-8");
		} catch (Exception e) {
			MyLog.log(e);
			return "";
		}
	}

	public enum ClearLogic { SIZE_LIMIT, COUNT_LIMIT, DATE_OLD }; 
	
	static String getCacheDir(Context c) {
		return ImageCache.getCacheDir(c);
	}
	
	public static void clearCache(Context c) {
		
		long images_bytes;
		
		// smaller limit when the cache lives on internal storage
		if(FileUtils.getCacheDir(c).startsWith("/data/data")) {
			images_bytes = 5 * 1024 * 1024; //5M
		}
		else {
			images_bytes = 10* 1024 *1024; //10M
		}
		
		String image_dir = ImageCache.getImageCacheDir(c);
		MyLog.log("Cache limit set to: imgs:"+images_bytes+"b");
		
		// Cleaning runs on its own thread, so this returns before any file is deleted.
		FileUtils.clearCacheByMaxSize(c, images_bytes, image_dir);		

	}
	
	public static void clearCacheByMaxSize(Context c, long totalSizeBytes, String folder) {
		clearCache(c, ClearLogic.SIZE_LIMIT, folder, 0, totalSizeBytes);
	}
	
	/**
	 * pFilesCount is read only on the count path and pFilesSize only on the size path; the public
	 * size entry passes 0 for the count.
	 */
	private static void clearCache(final Context c, final ClearLogic l, final String folder, final int pFilesCount, final long pFilesSize) {
			
		Thread t = new Thread() {
			
			public void run() {
				
				File f = new File(folder);
				
				if(!f.exists()) {
					MyLog.log("Cache cleaning: skip, dir not exists "+folder);
					return;
				}
				
				// Oldest-first order makes the deletion loops below remove the least recently
				// modified files first.
				File[] files = getFilesInDirSorted(f);
				
				// clear when bytes limit hit
				
				long bytes_size = 0;
				long max_bytes = pFilesSize;
				
				int files_count = 0;
				
				if(l == ClearLogic.SIZE_LIMIT) {
				
					for(File file : files) {
						bytes_size += file.length();
					}
					
					// A total exactly equal to the limit still goes on to clearing.
					if(bytes_size < max_bytes) {
						MyLog.log("Cache cleaning: skip, byte size "+bytes_size+" of "+max_bytes+" in "+folder);
						return;
					}
				}
				else {
					files_count = files.length;
					if(files_count < pFilesCount) {
						MyLog.log("Cache cleaning: skip, files "+files_count+" of "+pFilesCount+" in "+folder);
						return;
					}
				}
				
				// ok, clear
				
				int removedCount = 0;
				
				if(l == ClearLogic.COUNT_LIMIT) {
					
					// free 10% of limit size
					int count10PercentReserved = pFilesCount / 100 * 10;
					int limit = pFilesCount - count10PercentReserved;
					
					for(File file : files) {
						file.delete();
						files_count--;
						removedCount++;
						
						if(files_count == limit) break;
					}
				}
				else {
					
					// free 10% of limit size
					long size10PercentReserved = (max_bytes / 100) *10;
					long limit = max_bytes - size10PercentReserved;
					
					for(File file : files) {
						// The size is read before deleting because it is subtracted from the
						// running total afterwards.
						long fsize = file.length();
						file.delete();
						bytes_size -= fsize;
						removedCount++; 

						if(bytes_size < limit) break;
					}
				}
			
				MyLog.log("Cache cleaning: "+removedCount+" from "+folder);
			}
			
		};
		
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Returns only non-directory entries, ascending by lastModified.
	 */
	static File[] getFilesInDirSorted(File dir) {
		
		ArrayList<File> inFiles = new ArrayList<File>();
		File[] files = dir.listFiles();
		
		for (File file : files) {
			if(!file.isDirectory()) { 
				inFiles.add(file);
		    }
		}
		
		File[] in = new File[inFiles.size()];
		in = inFiles.toArray(in);
		
		if(in.length > 1) {
		
			// oldest first
			Arrays.sort(in, new Comparator<File>() {
				
				public int compare(File o1, File o2) {
					
					// Comparing the two times directly avoids casting a long difference to int.
					if (o1.lastModified() > o2.lastModified()) {
		                    return 1;
		            } else if (o1.lastModified() < o2.lastModified()) {
		                    return -1;
		            } else {
		                    return 0;
		            }
				}
			});
		}
		
		return in;
	}

}
