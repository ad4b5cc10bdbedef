/*
 * File helpers for free external storage space, reading a file or stream into a string, recursive
 * deletion with exceptions, writing a string to disk, and verified copying. Exceptions caught
 * inside the read, write and copy methods are logged through LogWrapper and returned as null or
 * false. copyFile uses FileHasher, comparing the hashes of source and copy after each attempt to
 * decide whether to try again.
 */
package com.dormevan.launcher.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

public class FileUtils {
	private static LogWrapper log = LogWrapper.getLogger(FileUtils.class);
	
	private static final char[] hexDigits = { 
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};
	/**
	 * 获取SD卡剩余空间
	 * 
	 */
	public static long getAvailableSdCardSpace() {
	    String sdcardState = Environment.getExternalStorageState();
    	if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {  //判断是否存在sd卡
    	    File sdcardDir = Environment.getExternalStorageDirectory();//取得sd卡文件路径
    	    StatFs sf = new StatFs(sdcardDir.getPath());
    	    long blockSize = sf.getBlockSize();
    	    long availCount = sf.getAvailableBlocks();
    	    // Free bytes are available blocks times block size, so 1000 blocks of 4096 bytes give
    	    // 4,096,000. Both values are longs, so the product is computed in long range.
    	    return availCount * blockSize;
    	} 
    	return -1;
    }
	
	/**
	 * 读取一个文件的内容,UTF-8字符集
	 * @param path
	 * @return
	 */
	public static String readFileToString(String path) {
		return readFileWithCharset(path, "UTF-8");
	}
	
	/**
	 * 从一个文件读取字符串
	 * @param path
	 * @param charset
	 * @return
	 */
	public static String readFileWithCharset(String path, String charset) {
		File f = new File(path);
		// Directories and missing paths give null without opening anything.
		if (!f.isFile()) {
			return null;
		}
		
		FileInputStream input = null;
		try {
			input = new FileInputStream(f);
			// readStreamToString closes input on every path, including errors.
			return readStreamToString(input, charset);
		} catch (Exception e) {
			log.logException(e);
			return null;
		}
	}
	
	/**
	 * 读取流对象到字符串
	 * @param input
	 * @param charset
	 * @return
	 */
	public static String readStreamToString(InputStream input, String charset) {
		try {
			StringBuffer str = new StringBuffer();
			// This reads to the end of the stream and always closes input. Any error,
			// including an unknown charset, gives null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset), 1024);
			char[] read = new char[1024];
			while (true) {
				// Reads up to 1024 chars at a time until read returns -1, so an empty stream
				// yields an empty string.
				int count = reader.read(read);
				if (count == -1) {
					break;
				}
				str.append(read, 0, count);
			}
			return str.toString();
		} catch (Exception e) {
			log.logException(e);
			return null;
		} finally {
			try {
				input.close();
			} catch (Exception e) {
				log.logException(e);
			}
		}
	}
	
	/**
	 * 删除指定文件夹，除了指定的文件之外的所有文件
	 * @param folder
	 * 	文件夹位置
	 * @param except
	 * 	除了指定的文件之外的所有文件(路径必须是绝对路径)
	 */
	public static void deleteFilesExcept(File folder, List<String> except) {
		// Walks the tree depth first and deletes only regular files whose absolute path is not in
		// except. Directories themselves are kept, even once emptied.
		if (folder == null) {
			return;
		}
		if (!folder.exists()) {
			return;
		}
		if (folder.isFile()) {
			// Matching is an exact string comparison with getAbsolutePath, so a relative path in
			// except does not protect its file, and a null list deletes every file.
			if (except == null || !except.contains(folder.getAbsolutePath())) {
				log.logError("删除文件:" + folder.getAbsolutePath());
				folder.delete();
			}
		} else if (folder.isDirectory()) {
			File[] files = folder.listFiles();
			if (files != null) {					
				for(File item : files) {
					deleteFilesExcept(item, except);
				}
			}
		}
	}
	
	/**
	 * 把一个字符串保存到文件
	 * @param string
	 * @param filepath
	 * @return
	 */
	public static boolean writeStringToFile(String string, String filepath) {
		try (FileOutputStream out = new FileOutputStream(filepath)) {
			// getBytes uses the platform default charset, and an existing file is truncated and
			// overwritten.
			out.write(string.getBytes());
			out.flush();
			// sync waits until the bytes reach the storage device before true is returned.
			out.getFD().sync();
			return true;
		} catch(Exception e) {
			log.logException(e);
			return false;
		}
	}
	
	/**
	 * 复制一个文件到指定路径
	 * @param file
	 * @param newFile
	 */
	public static boolean copyFile(File file, File newFile) {
		InputStream input = null;
		OutputStream output = null;
		log.logDebug("fileCopy " + file.getAbsolutePath() + " " + newFile.getAbsolutePath());
		try {
			if (!file.exists() || !file.isFile()) {
				log.logDebug("fileCopy fail " + file.getAbsolutePath() + " " + newFile.getAbsolutePath());
				return false;
			} 
				
			int tryTime = 0;
			// Makes up to three attempts, with tryTime 0 to 2. Each attempt deletes any old copy,
			// rewrites it fully and verifies it.
			while(tryTime < 3) {
				boolean ok = true;
				
				if (newFile.isFile() && newFile.exists()) {
					newFile.delete();
				}
				
				input = new FileInputStream(file);
				output = new FileOutputStream(newFile);
				int len = 0;
				byte[] buffer = new byte[1024];
				while ((len = input.read(buffer)) != -1) {
					output.write(buffer, 0, len);
					output.flush();
				}
				// Both streams are closed before hashing, so all bytes of the copy are written
				// before its hash is read.
				input.close();
				output.close();
				try {
					String sourceHash = FileHasher.computeFileHash(file);
					String copyHash = FileHasher.computeFileHash(newFile);
					// An attempt succeeds only when the source hash is non-empty and equals the
					// copy's hash. A hashing exception marks the attempt as failed.
					if (TextUtils.isEmpty(sourceHash) || !sourceHash.equals(copyHash)) {
						ok = false;
					}
				} catch(Exception e) {
					log.logException(e);
					ok = false;
				}
				
				if (ok) {
					log.logDebug("fileCopy success " + file.getAbsolutePath() + " -> " + newFile.getAbsolutePath());
					return true;
				} else {
					log.logDebug("fileCopy failed " + file.getAbsolutePath() + " -> " + 
							newFile.getAbsolutePath() + " try times:" + tryTime);
				}
				tryTime += 1;
			}
			return false;
		} catch (Exception e) {
			log.logException(e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				log.logException(e);
			}
		}
		log.logDebug("fileCopy fail " + file.getAbsolutePath() + " " + newFile.getAbsolutePath());
		return false;
	}
}
