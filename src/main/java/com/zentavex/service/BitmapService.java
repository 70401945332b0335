/*
 * Small bitmap helpers that keep no state: decode bytes, scale to a width, load a saved file, and
 * save as PNG.
 */
package com.zentavex.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 操作Bitmap的服务：解码、缩放、读取与保存
 */
public class BitmapService {

	public Bitmap getBitmap(byte[] data) {
		// BitmapFactory returns null when the bytes are not an image it can decode.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * 按宽度等比缩放；总是返回新的Bitmap（调用方会回收原图）
	 */
	public Bitmap getBitmap(Bitmap bitmap, int width) {
		// Height keeps the aspect ratio with integer division: 400x300 scaled to width 200 gives
		// 300 * 200 / 400 = 150, and never less than 1.
		int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap hands back the very same object when the size does not change, e.g.
		// width equal to the original's; only then is a copy made.
		return scaled == bitmap ? bitmap.copy(bitmap.getConfig(), false) : scaled;
	}

	/**
	 * 读取保存的图片，文件不存在时返回null
	 */
	public Bitmap getBitmap(String path) {
		if (!new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 保存为PNG，自动创建目录；bitmap为null时不保存。先写入临时文件再改名，读取时不会见到写了一半的文件
	 */
	public void save(Bitmap bitmap, String path) throws IOException {
		if (bitmap == null) {
			return;
		}
		File file = new File(path);
		// The path must name a parent folder; a bare file name has no parent and fails here.
		file.getParentFile().mkdirs();
		// The temp file is made in the target's own folder so the rename stays within one file
		// system.
		File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		FileOutputStream out = new FileOutputStream(temp);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		// If the rename fails the temp file is deleted and no exception is raised, so the target
		// keeps whatever it held before.
		if (!temp.renameTo(file)) {
			temp.delete();
		}
	}
}
