/*
 * Writes a bitmap as a JPEG at quality 100 to the root of external storage, named from the current
 * time in milliseconds followed by 1.jpg; it logs the path on success and prints the stack trace
 * on an I/O failure.
 */
package galtafen.android.scanner.common;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	private static final String TAG = BitmapUtils.class.getSimpleName();

	/** 保存图片：外部存储根目录下的JPEG，质量100 */
	public static void saveBitmap(Bitmap bm) {
		File f = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + "1.jpg");
		if (f.exists()) {
			f.delete();
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			Log.i(TAG, "saved " + f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
