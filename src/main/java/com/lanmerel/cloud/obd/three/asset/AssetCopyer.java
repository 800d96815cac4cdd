/*
 * Copies single asset files, or extracts an asset zip, to storage. Both go through writeFile,
 * which creates parent folders and overwrites an existing file. Errors are logged and returned as
 * false, never thrown. Input streams are closed in finally blocks through a helper that only
 * prints close errors.
 */
package com.lanmerel.cloud.obd.three.asset;

import android.content.Context;

import com.norroro.commons.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * assets 文件拷贝与解压
 */
public class AssetCopyer {

	/**
	 * 解压 assets 中的 zip 文件到目录 destDir（不存在时创建），同名文件被覆盖
	 * @param assetName 例如 "CCDP_Web_Init.zip"
	 * @param destDir 目标目录，zip 内的路径接在其后
	 * @return 全部解压成功为 true
	 */
	public static boolean unZip(Context context, String assetName, String destDir) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(context.getAssets().open(assetName));
			ZipEntry entry;
			// Each entry's name is joined onto destDir. A folder entry only creates that folder,
			// and a file entry is streamed out of the zip.
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					if (!file.isDirectory() && !file.mkdirs()) {
						throw new IOException("创建目录失败:" + file);
					}
				} else {
					// writeFile reads until -1, which for a ZipInputStream means the end of the
					// current entry, so the stream is ready for the next getNextEntry.
					writeFile(zis, file);
				}
				zis.closeEntry();
			}
			// A failure part way through leaves the files already extracted in place. Only the
			// false return reports it.
			return true;
		} catch (IOException e) {
			LogUtils.e("解压失败:" + assetName + " -> " + destDir + " " + e.getMessage());
			return false;
		} finally {
			close(zis);
		}
	}

	/**
	 * 拷贝 assets 中的一个文件到 destPath，自动创建上级目录
	 * @param assetPath 例如 "CCDP_Web/zh-cn/pages/demo.html"
	 * @return 成功为 true
	 */
	public static boolean copyFile(Context context, String assetPath, String destPath) {
		InputStream in = null;
		try {
			in = context.getAssets().open(assetPath);
			writeFile(in, new File(destPath));
			return true;
		} catch (IOException e) {
			LogUtils.e("拷贝失败:" + assetPath + " -> " + destPath + " " + e.getMessage());
			return false;
		} finally {
			close(in);
		}
	}

	/**
	 * 把输入流剩余内容写入文件（不关闭输入流）
	 */
	private static void writeFile(InputStream in, File file) throws IOException {
		File parent = file.getParentFile();
		// A plain file name has no parent, so no folder is made. An existing parent counts as
		// fine, and only a failed mkdirs aborts the write.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("创建目录失败:" + parent);
		}
		// FileOutputStream truncates an existing file, which is how same-named files get replaced.
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Only the output is closed here. The caller owns the input, and for unZip it must
			// stay open across entries.
			out.close();
		}
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
