/*
 * Extracts a read-only resource package stored inside the APK to a target path under a localized
 * progress dialog, and reports the outcome through an InitTerm callback. installReadOnlyDisk skips
 * the work when the existing file's length matches the zip entry's uncompressed size and a sibling
 * ".crc" file holds the entry's CRC32. Extraction runs on a worker thread, and that marker is
 * written only after it succeeds.
 */
package com.lanrinex.tdzmclient;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DAppIniter.InitTerm;
import com.lanrinex.sg2d.android.SG2DNative;
import com.lanrinex.sg2d.android.SG2DNative.JNIProgressDialog;
import com.lanrinex.sg2d.android.SG2DNative.ZipLocalFileInfo;
import com.lanrinex.tdzmclient.MainActivity.GidType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RespackManager {
	private static final String TAG = "RespackManager";
	
	/**
	 * 资源包在安装包中的位置
	 */
	private static final String PackageDiskFileName = "assets/common.sfd";
	
	/**
	 * 语言类型，决定提示文字使用哪种语言显示
	 */
	public  MainActivity.GidType m_GidType;
	
	/**
	 * 应用程序Context
	 */
	private Context mContext;
	
	public RespackManager(Context context){
		this.mContext = context;
	}
	
	public void setGidType(GidType type){
		this.m_GidType = type;
	}
	
	/**
	 * Each listed GidType maps to a fixed string; a null or unlisted value falls back to the
	 * Simplified Chinese text, as in getMessageText.
	 */
	public String getTitleText(){
		if(m_GidType == GidType.zh_CN){
			return "初始化";
		}else if(m_GidType == GidType.zh_TW){
			return "初始化";
		}else if(m_GidType == GidType.zh_HK){
			return "初始化";
		}else if(m_GidType == GidType.ko_KR){
			return "초기화";
		}else if(m_GidType == GidType.vn_VN){
			return "khởi tạo";
		}else if(m_GidType == GidType.en_AS){
			return "Initialize";
		}
		return "初始化";
	}
	
	public String getMessageText(){
		if(m_GidType == GidType.zh_CN){
			return "正在释放资源，请稍候";
		}else if(m_GidType == GidType.zh_TW){
			return "正在釋放資源，請稍候";
		}else if(m_GidType == GidType.zh_HK){
			return "正在釋放資源，請稍候";
		}else if(m_GidType == GidType.ko_KR){
			return "자원이 해제되고, 잠시 기다려주십시오";
		}else if(m_GidType == GidType.vn_VN){
			return "Tài nguyên đang được phát hành, xin vui lòng chờ đợi";
		}else if(m_GidType == GidType.en_AS){
			return "Releasing resources, please wait";
		}
		return "正在释放资源，请稍候";
	}
	
	/**
	 * 将安装包中的只读资源包解压到指定位置，以'.'开头的位置不解压
	 * 
	 * @param destPath 解压的目标位置
	 */
	public void installReadOnlyDisk( final String destPath, final InitTerm term)
	{
		// An empty path disables extraction, and a path starting with '.' (like the one
		// getReadOnlyDiskInstallLocationWithOptions returns) is treated as in-package, so term
		// completes at once.
		boolean doinstall = !"".equals(destPath);

		if (doinstall && destPath.charAt(0)=='.') {
			doinstall = false;
		}

		if(!doinstall)
		{
			if(term!=null){term.complete();}
			return;
		}

		final String srcPath = mContext.getPackageResourcePath();

		final ZipLocalFileInfo zfInfo = new ZipLocalFileInfo();
		
		// The entry's size and CRC32 are read from the APK zip; if the entry is absent, an
		// existing file at destPath is used and a missing one is a fatal Error.
		if( !SG2DNative.getZipLocalFileInfo(srcPath, PackageDiskFileName, zfInfo) )
		{
			Log.d(TAG, "包中不包含只读磁盘");
			//安装包中没有只读磁盘时，使用指定位置已存在的磁盘文件
			if(new File(destPath).exists() == false)
			{
				// 应用程序中没有对应资源包
				throw new Error("程序包中没有包含只读资源包且不存在于指定位置中，请重新安装游戏修复此问题！");
			}
			Log.d(TAG, "存在外部只读RD于："+destPath);
			if(term!=null){term.complete();}
			return;
		}
		
		
		// Only a full match below clears this, so a missing file, size mismatch or read failure
		// all lead to re-extraction.
		boolean reinstall = true;
		
		//校验已解压的资源包
		final File crcFile = new File(destPath+".crc");
		File diskFile = new File(destPath);
		if(	diskFile.exists() 
			&& crcFile.exists() 
			&& diskFile.length() == zfInfo.uncompressedSize)
		{
			//CRC 判断
			try {	
				// The .crc file holds one int written by the worker below; a short file makes
				// readInt throw, leaving reinstall true.
				DataInputStream fis = new DataInputStream(new FileInputStream(crcFile.getPath()));
				int crc;
				try {
					crc = fis.readInt();
					if( crc == zfInfo.crc32)
					{
						reinstall = false;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (FileNotFoundException fe) {
				fe.printStackTrace();
			}			
		}
		
		if(reinstall)
		{
			//重新解压
			final JNIProgressDialog progressDialog = new JNIProgressDialog(mContext, Resources.DefaultIcon);
			progressDialog.setTitle(getTitleText());
			progressDialog.setMessage(getMessageText());
			progressDialog.show();
			
			// Runs off the calling thread so the dialog can show progress; term is then notified
			// from this worker, unlike the skip paths.
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						if( !SG2DNative.uncompressZipFile(srcPath, PackageDiskFileName, destPath, progressDialog) )
						{
							throw new Error("资源包安装失败！！！");
						}

						// Reached only after a successful extraction; a failed write is just
						// logged and costs a re-extraction on the next call.
						try {
							DataOutputStream dos = new DataOutputStream(new FileOutputStream(crcFile.getPath()));
							try {
								dos.writeInt((int) zfInfo.crc32);
								dos.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								dos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (FileNotFoundException fe) {
							fe.printStackTrace();
						}
						
						progressDialog.dismiss();
						if(term!=null){term.complete();}
					}
					catch(Error e)
					{
						// Catches the uncompress failure and any other Error from the block; the
						// dialog closes before the error is reported under "InstallRes".
						progressDialog.dismiss();
						if(term!=null){term.reportError("InstallRes", e.getMessage());}
					}
				}
			}.start();	
		}
		else{
			if(term!=null){term.complete();}
		}
	}
	
	/**
	 * @return 只读磁盘的安装位置
	 */
	public String getReadOnlyDiskInstallLocation(){
		// The fixed path begins with '.', so passing it to installReadOnlyDisk skips extraction.
		return getReadOnlyDiskInstallLocationWithOptions(false);
	}
	
	
	public File getSDCardDir(){	
		// Null when external storage is not mounted, so callers must check.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))   
		{
			return Environment.getExternalStorageDirectory();
		}
		return null;
	}
	
	public File getDataDir(){
		return mContext.getFilesDir();
	}
	
	public File getCacheDir(){
		return mContext.getCacheDir();
	}
		
	/**
	 * 始终返回安装包内的位置，参数未使用
	 * 
	 * @param forceAppInternal
	 * @return 只读磁盘的安装位置
	 */
	public String getReadOnlyDiskInstallLocationWithOptions(boolean forceAppInternal)
	{
		return "./assets/common.sfd";
	}
}
