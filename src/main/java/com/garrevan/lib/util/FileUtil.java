/*
 * Provides static helpers for files and images kept in the app's folder on external storage (under
 * Constant.SOFT_PATH), in the APK assets and in app-private internal storage. Lookups on external
 * storage try up to three candidate names in a fixed order, and sdcardFileExist, getSdcardFile and
 * findSdcardFile each repeat that chain. The bitmap loaders first ask the shared BitmapCache, then
 * decode with a sample size chosen from the file length, and store the result under a key they
 * build. Writes under SOFT_PATH check with canonical paths that the target stays inside that
 * folder. initSdcard creates the folders that the later reads and writes assume exist.
 */
package com.garrevan.lib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.service.DeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件工具类
 */
public class FileUtil {
	
	private static final String TAG = FileUtil.class.getSimpleName();
	
	/**
	 * 初始化工作，创建外存sdcard上的各种需要的文件夹
	 */
	public static boolean initSdcard(){
		// Returns false before touching the file system when storage is not mounted, so callers
		// must not treat false as a creation failure only.
		if ( !sdcardExist()){
			Log.i(TAG, "sdcard not exist!!" );
			return false;
		}
		
		Log.i(TAG, "app base path:" + Constant.BASE_PATH );
		File basePath = new File( Constant.BASE_PATH );
		// mkdir creates a single level, so the parent of BASE_PATH must already exist; the base
		// folder is handled before the software folder for the same reason.
		if ( !basePath.isDirectory() && !basePath.mkdir()){
			Log.i(TAG, "create app base folder failed!" );
			return false;
		}
		Log.i(TAG, "app base folder exists..." );

		File softPath = new File( Constant.SOFT_PATH );
		if ( !softPath.isDirectory()){
			if ( !softPath.mkdir()){
				Log.i(TAG, "create software folder failed!" + Constant.SOFT_PATH);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Opens a stream from the APK assets through the global context; the caller owns the stream
	 * and must close it.
	 */
	public InputStream getAssetFile(String fileName) throws IOException {
		AssetManager am = Global.instance().getContext().getResources()
				.getAssets();
		return am.open(fileName);
	}

	public static String readFile(Context context, String file, String code) {
		int len = 0;
		byte[] buf = null;
		String result = null;
		InputStream in = null;
		try {
			in = context.getAssets().open(file);
			// The buffer size comes from available(), and a single read call fills it.
			len = in.available();
			buf = new byte[len];
			in.read(buf, 0, len);
			// code is a charset name; an unknown name throws, the exception is caught, and null is
			// returned.
			result = new String(buf, code);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on both the success and the failure path, and a close error is
			// only printed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
    }
	
	/**
     * 判断SD存储器是否存在
     *
     * @return Boolean
     */
	public static boolean sdcardExist(){
		// True only in the fully mounted read-write state; read-only or absent media count as
		// missing.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static boolean sdcardFileExist(String path, String fileName){
		boolean result = false;
		// A null fileName yields false without any file check.
		if (fileName != null) {
			File f = new File(Constant.SOFT_PATH + File.separator + path, fileName);
			if (f.exists()) {
				result = true;
			}else {
				// Second candidate: the result of Util.getSimpleNameOfPic for the same name in the
				// same folder.
				String tempFileName = Util.getSimpleNameOfPic(fileName);
				f = new File(Constant.SOFT_PATH + File.separator + path, tempFileName);
				if (f.exists()) {
					result = true;
				}else{
					// Third candidate is the second name plus ".png", tried only when the original
					// name does not already contain ".png".
					if (!fileName.contains(".png")) {
						tempFileName = tempFileName + ".png";
						f = new File(Constant.SOFT_PATH + File.separator + path, tempFileName);
						if(f.exists()) {
							result=true;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * SdCard中是否存在fileName文件
	 * @param fileName
	 * @return
	 */
	public static boolean sdcardFileExist(String fileName) {
		// Same three-candidate chain as the two-argument version, but in the root of SOFT_PATH and
		// without a null check on fileName.
		boolean result = true;
		File f = new File(Constant.SOFT_PATH, fileName);
		if (!f.exists()) {
			String tempFileName = Util.getSimpleNameOfPic(fileName);
			f = new File(Constant.SOFT_PATH, tempFileName);
			if (!f.exists()) {
				if (!fileName.contains(".png")) {
					tempFileName = tempFileName + ".png";
					f = new File(Constant.SOFT_PATH, tempFileName);
					if(!f.exists()){
						result = false;
					}
					
				}else {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * 返回SdCard中的文件
	 * @param fileName
	 * @return
	 */
    public static File getSdcardFile(String path, String fileName) {
    	File file = null;
    	
    	// Returns null when storage is not mounted, so callers cannot tell that case apart from a
    	// missing file.
    	if (!sdcardExist() ) {
			return null;
		}

    	String pathName = Constant.SOFT_PATH;
    	// A null path means the file sits directly in SOFT_PATH instead of a subfolder.
    	if(null != path ){
    		pathName = pathName + File.separator + path;
    	}
    	file = new File(pathName , fileName);
		if(!file.exists()){
			String tempFileName = Util.getSimpleNameOfPic(fileName);
			file = new File( pathName, tempFileName);
			if (!file.exists() && !fileName.contains(".png") ) {
				// Here the third candidate appends ".png" to the original fileName, not to the
				// simple name used by the second candidate.
				tempFileName = fileName + ".png";
				file = new File(pathName, tempFileName);
			}
		}
		
		// Only an existing file is returned; otherwise the result is null, never a File for a
		// missing path.
		if(!file.exists()) {
			file = null;
		}
    	
    	return file;
    }
    
    /*
     * 从Asset目录下面读取图片
     */
    public static Drawable getAssertFile(String path, String fileName) {
    	Drawable temp = null;
    	// A null bitmap from the asset loader gives a null Drawable.
    	Bitmap bitmap = getAssertBitmapFile(path, fileName);
    	if(bitmap != null) {
    		temp = new BitmapDrawable(Global.instance().getContext().getResources(), bitmap);
    	}
    	return temp;
    }
    
    public static Bitmap getAssertBitmapFile(String path, String fileName) {
    	Bitmap bitmap = null;
    	
    	InputStream is;
        AssetManager am = Global.instance().getContext().getAssets();
		try {
			// A name without any dot gets ".png" added, so "icon" opens "icon.png" under path.
			if(!fileName.contains(".")) {
				fileName = fileName + ".png";
			}
			is = am.open(path + "/" + fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return bitmap;
		}
        
    	File file = new File(path + "/" + fileName);
    	// The sample size comes from setOptions, fed with the length of a File built from the same
    	// relative path.
    	bitmap = BitmapFactory.decodeStream(is, null, setOptions(file.length()));
    	try {
    		is.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	    	
    	return bitmap;
    }
    
    /**
	 * 读取Flash文件内容
	 * @param fileName
	 * @return 文件内容
	 */
	public static String readFlashFileData(String fileName) {
		String content = "";
		try {
			Context ctx = Global.instance().getContext();
			// Reads from the app-private internal storage folder, not from external storage.
			FileInputStream fin = ctx.openFileInput(fileName);
			
			int length = fin.available(); 
			byte [] buffer = new byte[length]; 
			fin.read(buffer);
			// Any failure while opening or reading leaves content as the empty string.
			content = EncodingUtils.getString(buffer,"UTF-8");
			fin.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return content;
	}
    

    /**
	 * 读取Sdcard文件内容
	 * @param fileName
	 * @return 文件内容
	 */
	public static String readSdcardFileContent(String path, String fileName) {
		
		// Existence is checked with the fallback names, and the read below opens the candidate
		// name that was found. The method returns null when no candidate exists and "" when the read throws.
		if (sdcardExist() && sdcardFileExist(path, fileName)) {
			String res = "";
			try {
				String pathName = findSdcardFile(path, fileName).getPath();
				FileInputStream fin = new FileInputStream(pathName);
				int length = fin.available(); 
				byte [] buffer = new byte[length]; 
				fin.read(buffer);
				res = EncodingUtils.getString(buffer,"UTF-8");
				fin.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			return res;
		}else {
			return null;
		}
	}

	/**
	 * 读取Sdcard文件
	 * @param fileName
	 * @return FileInputStream
	 */
	public static FileInputStream readSdcardFile(String path, String fileName) throws FileNotFoundException {
		
		// Returns null when storage is missing or no candidate name exists; otherwise the caller
		// owns the opened stream and must close it.
		if (sdcardExist() && sdcardFileExist(path, fileName)) {
			String pathName = findSdcardFile(path, fileName).getPath();
			return new FileInputStream(pathName);
		}else {
			return null;
		}

	}

	// 按 sdcardFileExist 的候选名称顺序返回文件
	private static File findSdcardFile(String path, String fileName) {
		// Falls through to the last candidate even when it does not exist, so callers check
		// sdcardFileExist first and then open the returned path.
		File f = new File(Constant.SOFT_PATH + File.separator + path, fileName);
		if (!f.exists()) {
			String tempFileName = Util.getSimpleNameOfPic(fileName);
			f = new File(Constant.SOFT_PATH + File.separator + path, tempFileName);
			if (!f.exists() && !fileName.contains(".png")) {
				f = new File(Constant.SOFT_PATH + File.separator + path, tempFileName + ".png");
			}
		}
		return f;
	}
    
	/**
	 * 写Sdcard文件
	 * @param fileSize 文件大小
	 * @param is 输入流
	 * @param param 文件路径、名称及下载回调
	 */
	public static void writeSdcardFile(long fileSize, InputStream is, HttpParam param) throws IOException  {

		String pathName = Constant.SOFT_PATH + File.separator;
		File baseFolder = new File(Constant.SOFT_PATH);

		// 判断是否有path，有则按照该路径创建文件夹，无则直接存储在软件目录下
		if (param.getPath() == null){
			pathName += param.getFileName();
		}else{
			// 如果没有文件夹，则创建一次
			File f = new File(pathName + param.getPath());
			// The folder is validated before mkdirs, so a path escaping SOFT_PATH throws before
			// anything is created.
			if (!isInsideFolder(baseFolder, f)) {
				throw new IOException("Invalid path: " + param.getPath());
			}
			if ((!f.isDirectory()) && (!f.mkdirs()) ) {
				Log.i(TAG, "Create folder failed!" + param.getPath());
				// If the folder cannot be created the method returns quietly without writing, and
				// the caller sees no exception.
				return;
			}
			pathName += param.getPath() + File.separator + param.getFileName();
		}
		
		File target = new File(pathName);
		// The final file is checked again because the file name alone can also leave the base
		// folder.
		if (!isInsideFolder(baseFolder, target)) {
			throw new IOException("Invalid file name: " + param.getFileName());
		}
		FileOutputStream out = new FileOutputStream(target);
		boolean completed = false;
		try {
		byte[] tempBuffer = new byte[512];
        int readNum = 0 ;
        long hasRead = 0;
        int percent = 0;
        int oldPercent = 0;
        // An unknown size (-1) is replaced by 10000 bytes so the percentage can still be computed,
        // though it may then exceed 100.
        if(fileSize == -1) {
        	fileSize = 10000;
        }
        
		readNum = is.read(tempBuffer);
		while(readNum != -1) {
			if(param != null && param.getCallback() != null) {  //下载回调
				hasRead = hasRead + readNum;
				// Example: 3000 of 20000 bytes read gives (3000/20000)*100 = 15 percent.
				percent = (int)(((float)hasRead/(float)fileSize)*100);
				//显示进度（每百分之五更新一次）
				if(percent-oldPercent > 5){
					param.getCallback().onProgress(String.valueOf(percent), param.getCallCode());
					oldPercent = percent;
				}
			}
			out.write(tempBuffer, 0, readNum);
			readNum = is.read(tempBuffer);
		}
		// Set only after the whole stream was copied; any exception skips it and the finally block
		// deletes the partial file.
		completed = true;
		} finally {
			// Only the output stream is closed here; the input stream stays with the caller.
			out.close();
			if (!completed) {
				target.delete();
			}
		}
	}
	
	/**
	 * 写Sdcard文件
	 * @param fileName 文件名称
	 * @param content 文件内容
	 */
	public static void writeSdcardFile(String path, String fileName, String content) throws IOException  {

		// path is always inserted, so a null path becomes the text "null" in the folder name.
		String pathName = Constant.SOFT_PATH + File.separator + path + File.separator + fileName;

		File target = new File(pathName);
		if (!isInsideFolder(new File(Constant.SOFT_PATH), target)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		FileOutputStream out = new FileOutputStream(target);
		
		// The content is encoded with the platform default charset and overwrites any existing
		// file.
		out.write(content.getBytes());

		out.close();
	}

	// 判断目标文件是否位于指定文件夹内
	private static boolean isInsideFolder(File base, File target) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links, so "a/../../x" is judged by where
		// it really points.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Appending a separator to both sides makes base /s/app match /s/app/x (as "/s/app/x/")
		// and /s/app itself, but not /s/apple, whose "/s/apple/" does not start with "/s/app/".
		return (targetPath + File.separator).startsWith(basePath);
	}
	
	/**
	 * 写Flash文件
	 * @param fileName
	 * @param in
	 */
	public static void writeFlashFile(String fileName, InputStream in) throws IOException {
		Context ctx = Global.instance().getContext();
		
		// MODE_PRIVATE replaces any existing file of that name in app-private storage.
		FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
		
		try {
			// Copies one byte per read and write call; the input stream is not closed here.
			int content = in.read();
			while(content != -1) {
				out.write(content);
				content = in.read();
			}
		} finally {
			out.close();
		}
	}
	
	/**
	 * 删除SdCard中的文件
	 * @param fileName
	 */
	public static void deleteSdcardFile(String path, String fileName) {

		String pathName = Constant.SOFT_PATH + File.separator + path;
		File file = new File(pathName, fileName);
		// Only a file named exactly fileName is deleted; no fallback names are tried, and a failed
		// delete is ignored.
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * 删除SDcard中的文件夹
	 * @param path
	 * @param fileName
	 */
	public static void deleteSdcardFolder(String path, String fileName) {

		// The folder name is the simple name of fileName, so the folder that goes with an image
		// name is removed.
		fileName = Util.getSimpleNameOfPic(fileName);

		String pathName = Constant.SOFT_PATH + File.separator + path;
		File file = new File(pathName, fileName);
		if(file.exists()){
			String folder = Constant.SOFT_PATH + File.separator + path + File.separator + fileName;
			delFolder(folder);
		}
	}
	
	/**
	 * 文件夹重命名
	 * @param path
	 * @param fileName
	 */
	public static void renameFolder(String path, String fileName, String newName) {

		String pathName = Constant.SOFT_PATH + File.separator + path;
		File file = new File(pathName, fileName);
		if(file.exists()){
			// When renameTo fails the method returns and nothing is deleted.
			if (!file.renameTo(new File(Constant.SOFT_PATH + File.separator + path, newName))) {
				return;
			}
			// After a successful rename, delFolder is run on the path of the old name.
			String folder = Constant.SOFT_PATH + File.separator + path + File.separator + fileName;
			delFolder(folder);
		}
	}
	
	/**
	 * 删除文件夹及文件夹下的文件
	 * @param folderPath
	 */
	public static void delFolder(String folderPath) {
		   try {
		     // The folder must be emptied first because File.delete removes only empty folders;
		     // any exception is printed and swallowed.
		     delAllFile(folderPath); //删除完里面所有内容
		     java.io.File myFilePath = new java.io.File(folderPath);
		     myFilePath.delete(); //删除空文件夹
		   } catch (Exception e) {
		     e.printStackTrace();
		   }
	}
	
	/**
	 * 删除文件夹下的文件
	 * @param path
	 * @return
	 */
	public static boolean delAllFile(String path) {
		   // Returns true only when at least one subfolder was found and processed; deleting plain
		   // files alone leaves it false.
		   boolean flag = false;
		   File file = new File(path);
		   // A missing path or a plain file is left untouched and gives false.
		   if (!file.exists()) {
			     return flag;
		   }
		   if (!file.isDirectory()) {
			     return flag;
		   }
		   String[] tempList = file.list();
		   File temp = null;
		   for (int i = 0; i < tempList.length; i++) {
			    if (path.endsWith(File.separator)) {
				     temp = new File(path + tempList[i]);
			   } else {
				    temp = new File(path + File.separator + tempList[i]);
			   }
			   // Plain files are deleted directly and failures are ignored.
			   if (temp.isFile()) {
				    temp.delete();
			   }
			   if (temp.isDirectory()) {
				    // Subfolders are emptied recursively, then removed through delFolder, which
				    // empties them once more before deleting them.
				    delAllFile(path + "/" + tempList[i]);//先删除文件夹里面的文件
				    delFolder(path + "/" + tempList[i]);//再删除空文件夹
				    flag = true;
			   }
		   }
		return flag;
	}
	
	/**
	 * 从指定的路径中截取文件名
	 * @param fileUrl
	 * @return
	 */
	public static String getFileName(String fileUrl) {
		if(fileUrl == null || fileUrl.length() == 0)
			return null;
		int indexOf = fileUrl.lastIndexOf("/");
		return fileUrl.substring(indexOf+1);
	}

	/**
	 * 根据文件名从缓存目录中，判断该文件是否存在
	 * @param fileUrl 文件地址
	 * @return
	 */
	public static boolean checkFileFromCache(String fileUrl) {
		// Only the root of external storage is searched, by the last URL segment; a folder of that
		// name does not count.
		File file = new File(Environment.getExternalStorageDirectory().toString(), getFileName(fileUrl));
		if(file.exists() && !file.isDirectory()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 将网络上的一张图片先下载到sdcard上
	 * @param context
	 * @param fileUrl
	 */
	public static void loadNetFileToSdcard(Context context, String fileUrl) {
		// A null URL or unmounted storage makes the method a silent no-op.
		if(fileUrl == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return;
		
		File file = new File(Environment.getExternalStorageDirectory().toString(), getFileName(fileUrl));
		 
		FileOutputStream os = null;
		InputStream is = null;
		boolean completed = false;
		try {
			// The output file is created before the URL is opened, so a connection failure also
			// leaves an empty file that the finally block deletes.
			os = new FileOutputStream(file);
			URL url = new URL(fileUrl);
			is = url.openStream();
			int content = is.read();
			while(content != -1) {
				os.write(content);
				content = is.read();
			}
			completed = true;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(os!=null)
					os.close();
				if(is!=null)
					is.close();
			} catch (IOException e) {}
			// Cleanup runs after both streams are closed, so only a fully copied file remains.
			if (!completed) {
				file.delete();
			}
		}
	}
	
	/**
	 * 根据文件名从本地目录中，得到Drawable实例
	 * @param fileName 文件名
	 * @return Drawable对象
	 */
	public static Drawable loadImg(String path, String fileName){
		Bitmap tmpBitmap = loadImgBitmap( path, fileName );
		// A null bitmap still gives a BitmapDrawable here, unlike loadProductDrawable and
		// loadImgFromCache, which return null.
		return BitmapToDrawable( tmpBitmap );
	}
	
	public static Drawable BitmapToDrawable(Bitmap tempBitmap) {
		return new BitmapDrawable(Global.instance().getContext().getResources(), tempBitmap);
	}
	
	public static Bitmap loadImgBitmap( String path, String fileName ) {
        Bitmap tmpBitmap = null;
        if(fileName == null)
        	return tmpBitmap;
        
        // The cache is keyed by path plus fileName, so the same name under two different paths
        // is cached separately.
        String key = path + File.separator + fileName;
        tmpBitmap = BitmapCache.instance().getBitmap(key);
        if(tmpBitmap == null) {
			// On a cache miss the file is resolved through getSdcardFile, so the fallback names
			// and the mounted check apply.
			File file = FileUtil.getSdcardFile( path, fileName);
			if(file == null)
				tmpBitmap = null;
			else{
				tmpBitmap = BitmapFactory.decodeFile(file.getPath(), setOptions(file.length()));
				// Only a found file is decoded and cached; a missing file is not cached, so it is
				// looked up again on the next call.
				BitmapCache.instance().addCacheBitmap(tmpBitmap, key);
			}
        }
        return tmpBitmap;
    }
	
	/**
	 * 设置图片圆角
	 * @param bitmap
	 * @return
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
    	float left;
    	float top;
    	float right;
    	float bottom;
    	float dst_left;
    	float dst_top;
    	float dst_right;
    	float dst_bottom;
        float roundPx;
        			
        // The shorter side becomes the square size, and the corner radius of half that size turns
        // the square into a circle.
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
        	
            // Example: 200x100 gives clip (200-100)/2 = 50, source rect 50..150 by 0..100, output
            // 100x100 and radius 50, so the central square is kept.
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }
                 
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
 
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);
        final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);
        final RectF rectF = new RectF(dst);
 
        paint.setAntiAlias(true);
 
        // The output starts fully transparent, so pixels outside the circle stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
 
        // SRC_IN keeps bitmap pixels only where the rounded rect was painted, so the grey color
        // serves only as a mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);

        return output;
    }
	public static Drawable loadProductDrawable(String fileName) {
		Bitmap b = loadProductBitmap(fileName);
		if(b == null)
			return null;
        return new BitmapDrawable(Global.instance().getContext().getResources(), b);
	}
	
    public static Bitmap loadProductBitmap(String fileName) {
        Bitmap tmpBitmap = null;
        if(fileName == null)
        	return tmpBitmap;

        // Product images are cached by fileName alone, so entries with the same name from other
        // loaders share this key.
        tmpBitmap = BitmapCache.instance().getBitmap(fileName);

        if(tmpBitmap == null) {
			// Images are looked up under products/images inside SOFT_PATH.
			File file = FileUtil.getSdcardFile("products" + File.separator + "images", fileName);
			if(file == null)
				tmpBitmap = null;
			else{
				tmpBitmap = BitmapFactory.decodeFile(file.getPath(), setOptions(file.length()));
				BitmapCache.instance().addCacheBitmap(tmpBitmap, fileName);
			}
        }
        return tmpBitmap;
    }
    
    public static Bitmap loadBitmapFromCache(String deviceId, String fileName) {
        Bitmap tmpBitmap = null;
        if(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(deviceId))
        	return tmpBitmap;

        Device device = null;
        String key;
        // Example: deviceId "_virtual_a_b" gives type "a_b" and key "ab" plus fileName; its images
        // come from the assets folder "a_b/images".
        if(deviceId != null && deviceId.startsWith("_virtual_")) {
        	String type = deviceId.substring("_virtual_".length());
        	key = type.replace("_", "") + fileName;
        }else{
	        // Real devices come from DeviceManager; an unknown id returns null before any cache
	        // lookup.
	        device = DeviceManager.instance().getDevice(deviceId);
	        if(device == null)
	        	return null;
	
	        // The key is the device type plus fileName, so every device of one type shares the
	        // cached image.
	        key = String.valueOf(device.getType())+ fileName;
        }

        tmpBitmap = BitmapCache.instance().getBitmap(key);

        if(tmpBitmap == null) {
        	if(deviceId.startsWith("_virtual_")) {
        		tmpBitmap= getAssertBitmapFile(deviceId.substring("_virtual_".length()) 
        				+ "/" + "images", fileName);
        	}else {
        		// A real device's image is read from its folder name plus "images" under
        		// SOFT_PATH.
        		File file = FileUtil.getSdcardFile(device.getFolderName() + File.separator + "images", fileName);
        		if (file== null)
        			return null;
        		
        		tmpBitmap = BitmapFactory.decodeFile(file.getPath(), setOptions(file.length()));
        	}
        	// The result is cached under the key even when the decode returned null.
        	BitmapCache.instance().addCacheBitmap(tmpBitmap, key);
       }
        return tmpBitmap;
    }
    
    // 按文件大小选择图片采样率
    private static BitmapFactory.Options setOptions(long length) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	// The thresholds are 150 KB, 300 KB, 800 KB and 1 MB; for example a 400 KB file (409600
    	// bytes) falls in the third band and gets sample size 4.
    	if(length < 153600L){
    		opts.inSampleSize = 1;
    	}else if (length < 307200L) {
			opts.inSampleSize = 2;
		} else if (length < 819200L) {
			opts.inSampleSize = 4;
		} else if (length < 1048576L) {
			opts.inSampleSize = 6;
		} else {
			opts.inSampleSize = 8;
		}
    	
    	return opts;
    }
    
	public static Drawable loadImgFromCache(String deviceId, String fileName) {
		Bitmap tmpBitmap = loadBitmapFromCache(deviceId, fileName);
		if(tmpBitmap == null)
			return null;
		return new BitmapDrawable(Global.instance().getContext().getResources(), tmpBitmap);
	}
	
	/**
	 * 提前设备的层级数据
	 * @param deviceTypeName
	 * @return
	 */
	public static JSONArray loadDeviceTypes(String deviceTypeName) {
		// A missing file or unmounted storage gives null here and an empty array below; a failed
		// read gives "", which the parser rejects.
		String reuslt = FileUtil.readSdcardFileContent( "products", deviceTypeName);
		JSONArray dataArray = null;
		if (reuslt == null) {
			return new JSONArray();
		}
		try {
			JSONObject json = new JSONObject( reuslt );
			if( json != null ){
				// Only data[0].children is returned; any missing level or wrong type throws
				// JSONException and is handled below.
				dataArray = json.getJSONArray( "data" ).getJSONObject( 0 ).getJSONArray( "children" );
			}
		} catch (JSONException e) {
			Log.e(TAG , e.getMessage());
			Log.e(TAG , "sd\u5361\u4e2d\u7684\u7f13\u5b58\u7684\u8bbe\u5907\u5c42\u7ea7\u6570\u636e\u6709\u8bef." );
			//数据有误时直接置成空
			dataArray = new JSONArray();
		}
		return dataArray;
	}
	
	/**
	 * 递归运算文件夹下文件数量
	 * @param f
	 * @param isContainFolderCount true为包含文件夹数量
	 * @return
	 */
	public static long getFileCount(File f, boolean isContainFolderCount) {
		long size = 0;
		// listFiles returns null for a plain file or an unreadable folder, and that counts as 0.
		File flist[] = f.listFiles();
		if (flist == null) {
			return 0;
		}
		size = flist.length;
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				// Example: two files and one subfolder holding three files give 3 + 3 = 6, or 5
				// when folders are not counted, because the subfolder itself is subtracted again.
				size = size + getFileCount(flist[i], isContainFolderCount);
				if(!isContainFolderCount) {
					size--;
				}
			}
		}
		return size;
	}
}
