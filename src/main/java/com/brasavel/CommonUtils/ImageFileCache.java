/*
 * Stores bitmaps as files under FSHConstant.IMAGE_CACHE_PATH, each named key plus ".cach". Every
 * construction runs removeCache, which deletes the oldest cache files when they exceed 20 MB or
 * free external space is below 20 MB. getImage builds the file path and decodes it through
 * ImageHelper.getimage. saveBitmap writes a compressed file only when enough space is free.
 * updateFileTime sets a file's modification time, the order eviction uses.
 */
package com.brasavel.CommonUtils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * @Description: 图片SD卡缓存 <li>20M缓存空间</li>
 *               <li>需要添加<uses-permission android:name=
 *               "android.permission.WRITE_EXTERNAL_STORAGE" /></li>
 * @Classes: ImageFileCache
 */
class ImageFileCache {
    private static final String WHOLESALE_CONV = ".cach";
    
    private static final String CACHDIR = FSHConstant.IMAGE_CACHE_PATH;
    
    /**
     * CACHE_SIZE and the free-space threshold are counted in these units, megabytes.
     */
    private static final int MB = 1024 * 1024;
    private static final int CACHE_SIZE = 20;
    private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = CACHE_SIZE;

    public ImageFileCache() {
        removeCache(CACHDIR);
    }

    // 从缓存中获取图片
    public Bitmap getImage(String url,float newHeight,float newWidth) {
        // An empty key yields no image.
        if (url.length() == 0) {
            return null;
        } else {
        	final String path = CACHDIR + "/" + convertUrlToFileName(url);
        	if (newHeight >0&&newWidth>0){
        		return ImageHelper.getimage(path, newHeight, newWidth);
        	}else{
        		return ImageHelper.getimage(path,0,0);
        	}
	    }
    }

    public void saveBitmap(final Bitmap bmp, final String url) {
        if (bmp == null) {
            return;
        }

        // freeSpaceOnSd reports whole megabytes, so saving is skipped below 20 MB free.
        if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
            return;
        }

        
        final String filename = convertUrlToFileName(url);
        
        File dirFile = new File(CACHDIR);  
        if(!dirFile.exists()){  
        	dirFile.mkdirs(); //创建文件夹  
        }  
        File file = new File(CACHDIR + "/" + filename);

        try {
            file.createNewFile();
            final OutputStream outStream = new FileOutputStream(file);
            try {
            // PNG only when the key text contains ".png" in any case, otherwise JPEG, both at
            // quality 80.
            if (url.toLowerCase().contains(".png")) {
            	bmp.compress(Bitmap.CompressFormat.PNG, 80, outStream);
            }else{
            	bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            }
            outStream.flush();
            } finally {
                // Closing in finally releases the file even if compress or flush throws.
                outStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.w("ImageFileCache", "FileNotFoundException");
        } catch (IOException e) {
            Log.w("ImageFileCache", "IOException");
        }
    }
    
    
    private boolean removeCache(String dirPath) {
        final File dir = new File(dirPath);
        final File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing, so there is nothing to trim.
        if (files == null) {
            return true;
        }
        if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            return false;
        }
        
        // Only ".cach" files count toward the size; lengths are in bytes.
        int dirSize = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().contains(WHOLESALE_CONV)) {
                dirSize += files[i].length();
            }
        }
        if (dirSize > CACHE_SIZE * MB || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
            // Removes roughly 40% plus one: with 10 files, the 5 oldest after sorting. Non-cache
            // files in that slice use up a slot but are kept.
            int removeFactor = (int) ((0.4 * files.length) + 1);
            Arrays.sort(files, new FileLastModifSort());
            for (int i = 0; i < removeFactor && i < files.length; i++) {
                if (files[i].getName().contains(WHOLESALE_CONV)) {
                    files[i].delete();
                }
            }
        }

        // Reports low space after trimming; the constructor ignores the result.
        if (freeSpaceOnSd() <= CACHE_SIZE) {
            return false;
        }

        return true;
    }

    public void updateFileTime(String path) {
        File file = new File(path);
        long newModifiedTime = System.currentTimeMillis();
        file.setLastModified(newModifiedTime);
    }

    /**
     * Sorts ascending by modification time, so the oldest files come first.
     */
    private class FileLastModifSort implements Comparator<File> {
        @Override
        public int compare(File arg0, File arg1) {
            if (arg0.lastModified() > arg1.lastModified()) {
                return 1;
            } else if (arg0.lastModified() == arg1.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    // SDCARD剩余空间
    private int freeSpaceOnSd() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // For example, 5000 blocks of 4096 bytes is 20480000 bytes, about 19.53 MB, truncated to
        // 19.
        double sdFreeMB = ((double) stat.getAvailableBlocks() * stat.getBlockSize()) / MB;
        return (int) sdFreeMB;
    }

    private String convertUrlToFileName(String url){
		// Keeps the text after the last cache-path occurrence; a plain key like "Mpic_jpg" passes
		// through whole and becomes "Mpic_jpg.cach".
		String[] strs = url.split(CACHDIR);
		return strs[strs.length-1]+WHOLESALE_CONV;
	}
}
