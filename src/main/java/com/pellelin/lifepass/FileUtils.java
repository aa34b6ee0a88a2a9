/*
 * Rewrites an image as a JPEG at quality 80 and deletes a file or folder tree. Failures show only
 * as null, a printed stack trace or a file left behind.
 */
package com.pellelin.lifepass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	// 把图片压缩成jpg保存到dest，src不是图片时返回null
	public static File compressFile(String src, String dest) {
		File file = new File(dest);
		file.getParentFile().mkdirs();
		Bitmap bitmap = BitmapFactory.decodeFile(src);
		if (bitmap == null) {
			return null;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	// 删除文件或整个文件夹
	public static void DeleteFile(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				DeleteFile(f);
			}
		}
		// Comes after the recursion because File.delete does not remove a folder that still has
		// entries.
		file.delete();
	}
}
