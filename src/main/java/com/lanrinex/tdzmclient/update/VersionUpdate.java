/*
 * Runs an app self-update on a worker thread: it asks a version server whether this package,
 * version and channel is out of date, then lets the listener decide whether to proceed. If it
 * proceeds, it tries to install the read-only resource disk and downloads the small package when
 * that install happens, or the full package otherwise. Download progress and completion go to the
 * listener. The static installAPK helper then hands the saved .apk to the system installer. Call
 * setGidType before start, because the error dialog switches on that value.
 */
package com.lanrinex.tdzmclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.RespackManager;
import com.lanrinex.tdzmclient.UIThreadSynter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be started with start(), so the network calls and the file download run off the UI
 * thread.
 */
public class VersionUpdate extends Thread
{
    private static final String TAG = "VersionUpdate";
    // The system property version.check.url points the check at another server.
    private static final String VERSION_CHECK_URL = System.getProperty("version.check.url", "http://ver.update.example/version/android_ver.php");

    private Activity           mActivity;
    private RespackManager     mRespackManager;
    private VersionUpdateListener mListener;
    /**
     * Picks the dialog language in showVersionCheckError; a null value there would make the enum
     * switch throw a NullPointerException on the UI thread.
     */
    public MainActivity.GidType m_GidType;

    /**
     * A mutable holder, because the anonymous Runnable in installResource cannot assign to a
     * captured local and needs somewhere to write its result.
     */
    public static class OverlapedBoolean {
        public boolean value = false;
    }

    /**
     * Filled from the server's JSON plus the local package and channel names. The empty-string
     * defaults mean a missing field prints as blank in trace() instead of null.
     */
    public static class AppVersionInfo
    {
        public String version        = "";
        public String releaseDate    = "";
        public String fullPackageURL = "";
        public String tinyPackageURL = "";
        public String packageName    = "";
        public String channelName    = "";

        public void trace() {
            Log.d("AppVerInfo", "version:" + version + "\r\n" + "releaseDate:" + releaseDate + "\r\n" + "fullPackageURL:" + fullPackageURL + "\r\n" + "tinyPackageURL:" + tinyPackageURL + "\r\n" + "packageName:" + packageName + "\r\n" + "channelName:" + channelName + "\r\n");
        }
    }

    public VersionUpdate(Activity activity, RespackManager rpm, VersionUpdateListener listener) {
        mActivity = activity;
        mRespackManager = rpm;
        mListener = listener;
    }

    public void setGidType(MainActivity.GidType type) {
        m_GidType = type;
    }

    /**
     * 检测新版本，安装资源包，并下载.apk安装包
     */
    @Override
    public void run() {
        // 检测新版本
        AppVersionInfo verInfo = checkNewVersion();
        if (verInfo != null) {
            Log.d(TAG, "发现新版本：" + verInfo.version);
            verInfo.trace();

            // With no listener the update always goes ahead. A listener that returns false stops
            // everything before any resource install or download.
            if (mListener != null) {
                // 如果外部未启动更新，则什么都不做，直接返回
                if (!mListener.onFoundNewVersion(verInfo.version, verInfo.releaseDate)) {
                    Log.d(TAG, "用户未启动更新");

                    return;
                }
            }

            // 安装资源包
            Log.d(TAG, "开始安装资源包");
            // The small package is fetched only when the resource disk was actually installed just
            // now. When no install was needed, space ran out or the install threw, the full
            // package is fetched.
            if (installResource()) {
                Log.d(TAG, "将从" + verInfo.tinyPackageURL + "下载精简包");
                // 下载安装包
                downloadNewPackage(verInfo.tinyPackageURL, verInfo);
            } else {
                Log.d(TAG, "将从" + verInfo.fullPackageURL + "下载完整包");
                // 下载安装包
                downloadNewPackage(verInfo.fullPackageURL, verInfo);
            }
        } else {
            Log.d(TAG, "已是最新版本");
        }
    }

    /**
     * Returns null when no update is needed, when the request or parsing fails, or when the server
     * reports an error. Otherwise it returns the server's info with the local package and channel
     * names attached.
     */
    private AppVersionInfo checkNewVersion() {
        String packageName = "";
        String curVersion = "";
        String channelName = "";
        // 获取curPackageName +curVersion + channelID
        try {
            PackageManager pm = mActivity.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(mActivity.getPackageName(), 0);
            // Metadata is read in a separate call with GET_META_DATA. If the manifest has no
            // meta-data, metaData is null and getString throws, but the catch keeps packageName
            // and curVersion already set, so channelName stays empty.
            ApplicationInfo infoMeta = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
            packageName = info.packageName;
            curVersion = pi.versionName;
            String meta = infoMeta.metaData.getString("hs_sp_channel");
            if (meta != null) {
                channelName = meta;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 获取服务器版本信息
        AppVersionInfo verInfo = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = null;
        try {
            // Every parameter is URL-encoded. After a failed package lookup, empty strings are
            // still sent, giving an empty value, e.g. package=&ver=&channel=.
            String url = VERSION_CHECK_URL + "?package=" + URLEncoder.encode(packageName, "UTF-8") +
                    "&ver=" + URLEncoder.encode(curVersion, "UTF-8") +
                    "&channel=" + URLEncoder.encode(channelName, "UTF-8");
            httpGet = new HttpGet(url);
            Log.d(TAG, "请求版本信息：" + url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            HttpResponse response = httpClient.execute(httpGet);
            int rc = response.getStatusLine().getStatusCode();
            if (rc == HttpStatus.SC_OK) {
                String resp = EntityUtils.toString(response.getEntity());
                if (!TextUtils.isEmpty(resp)) {
                    try {
                        JSONObject jsonObj = new JSONObject(resp);
                        verInfo = new AppVersionInfo();
                        verInfo.packageName = packageName;
                        verInfo.channelName = channelName;
                        // getString throws JSONException if any of the four keys is missing, and
                        // the inner catch then turns the whole response into "no update".
                        verInfo.version = jsonObj.getString("version");
                        verInfo.releaseDate = jsonObj.getString("releaseDate");
                        verInfo.tinyPackageURL = jsonObj.getString("tinyPackage");
                        verInfo.fullPackageURL = jsonObj.getString("fullPackage");
                        // 与本地版本比较,决策是否需要更新
                        if (verInfo.version.equals(curVersion)) {
                            verInfo = null;
                        } else if (verInfo.version.equals("0")) {
                            showVersionCheckError(verInfo.releaseDate);
                            verInfo = null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        verInfo = null;
                    }
                }
            } else {
                Log.d(TAG, "检查版本失败，服务器返回：" + rc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // httpGet is always non-null here, because the earlier block returns if building it
            // failed. Aborting releases the connection whether or not the body was read.
            httpGet.abort();
        }
        return verInfo;
    }

    private boolean installResource() {
        final OverlapedBoolean bInstall = new OverlapedBoolean();
        UIThreadSynter syn = new UIThreadSynter(mActivity);
        // The result is read straight after syn.run returns. A true value therefore depends on the
        // Runnable having finished writing bInstall by then.
        syn.run(new Runnable() {
            @Override
            public void run() {
                try {
                    String installPath = mRespackManager.getReadOnlyDiskInstallLocationWithOptions(true);
                    // The three outcomes of the location query: null means not enough space and
                    // the result stays false; "" means nothing needs installing; any other path is
                    // installed to and reports true.
                    if (installPath == null) {
                        // 系统空间不足，无法安装
                        Log.d(TAG, "系统可用空间不足，无法安装资源包");
                    } else if ("".equals(installPath)) {
                        // 不需要安装
                        bInstall.value = false;
                    } else {
                        // 要安装资源
                        mRespackManager.installReadOnlyDisk(installPath, null);
                        bInstall.value = true;
                    }
                } catch (Exception e) {
                    bInstall.value = false;
                }
            }
        });

        return bInstall.value;
    }

    /**
     * Returns the saved file, or null on any failure. onDownloadComplete fires only for a non-null
     * result, so listeners never see a path for a failed download.
     */
    private File downloadNewPackage(String urlVer, AppVersionInfo verInfo) {
        // The name joins package and version, e.g. SD dir + "/com.app_1.2.apk". A later download
        // of the same version overwrites the earlier file, because FileOutputStream truncates it.
        File packageFile = new File(mRespackManager.getSDCardDir() + "/" + verInfo.packageName + '_' + verInfo.version + ".apk");
        URL url;
        HttpURLConnection conn = null;
        InputStream is;
        FileOutputStream fos;
        try {
            url = new URL(urlVer);
            fos = new FileOutputStream(packageFile);
            try {
                conn = (HttpURLConnection) url.openConnection();
                is = conn.getInputStream();
                conn.connect();
                int rc = conn.getResponseCode();
                switch (rc) {
                    case HttpURLConnection.HTTP_OK:
                        break;

                    // Any status other than 200 deletes the file that was just created, closes
                    // everything and returns null before the listener is told a download started.
                    default: {
                        packageFile.delete();
                        packageFile = null;
                        Log.d(TAG, "下载更新包" + urlVer + "失败：RC=" + conn.getResponseCode());
                        conn.disconnect();
                        is.close();
                        fos.close();
                        return packageFile;
                    }
                }
                // getContentLength gives -1 when the server sends no length, so listeners may
                // receive -1 as totalSize.
                long totalSize = conn.getContentLength();
                long downloadSize = 0;
                if (mListener != null) {
                    mListener.onDownloadStart(urlVer, totalSize);
                }
                // A 512 KiB buffer. Each read passes the running total to onDownloadProgress; for
                // example, reads of 524288 and then 1000 bytes report 524288 and then 525288.
                byte[] buf = new byte[524288];
                for (;;) {
                    int size = is.read(buf);
                    if (size == -1) {
                        break;
                    } else if (size == 0) {
                        Log.d(TAG, "下载更新包" + urlVer + "错误");
                        packageFile = null;
                        break;
                    }
                    fos.write(buf, 0, size);
                    downloadSize += size;
                    if (mListener != null) {
                        mListener.onDownloadProgress(urlVer, downloadSize, totalSize);
                    }
                }
                if (null != packageFile) {
                    Log.d(TAG, "更新包" + urlVer + "下载完成！" + packageFile.getAbsolutePath() + "大小：" + packageFile.length());
                }
                // 关闭失败不影响已下载的文件
                try {
                    conn.disconnect();
                    is.close();
                } catch (Exception closeException) {
                    Log.d(TAG, "下载更新包" + urlVer + "异常：" + closeException.getMessage());
                }
            } catch (Exception e) {
                Log.d(TAG, "下载更新包" + urlVer + "异常：" + e.getMessage());
                if (conn != null) {
                    conn.disconnect();
                }
                if (packageFile != null) {
                    packageFile.delete();
                }
                packageFile = null;
            }
            // fos is closed on both the success and the exception paths of the inner try. Only the
            // early non-200 return closes it itself.
            try {
                fos.close();
            } catch (Exception closeException) {
                Log.d(TAG, "下载更新包" + urlVer + "异常：" + closeException.getMessage());
            }

        } catch (Exception e) {
            Log.d(TAG, "下载更新包" + urlVer + "异常：" + e.getMessage());
            packageFile = null;
        }

        if (null != packageFile && mListener != null) {
            mListener.onDownloadComplete(urlVer, packageFile.getAbsolutePath());
        }
        return packageFile;
    }

    /**
     * Runs on the UI thread through runOnUiThread, because the AlertDialog must be built there,
     * while this class runs on its own thread.
     */
    private void showVersionCheckError(final String msg)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The defaults are the Traditional Chinese labels. zh_TW and zh_HK keep them,
                // zh_CN and vn_VN switch to Simplified Chinese, ko_KR gets Korean, and every other
                // value gets English.
                String close = "關閉";
                String gameUpd = "遊戲更新";
                switch (m_GidType) {
                    case zh_CN:
                    case vn_VN:
                        close = "关闭";
                        gameUpd = "游戏更新";
                        break;
                    case zh_TW:
                    case zh_HK:
                        break;
                    case ko_KR:
                        close = "가까운";
                        gameUpd = "게임 업데이트";
                        break;
                    default:
                        close = "Close";
                        gameUpd = "Game update";
                        break;
                }
                new AlertDialog.Builder(mActivity)
                        .setTitle(gameUpd)
                        .setMessage(msg)
                        .setPositiveButton(close, null)
                        .show();
            }
        });
    }

    /**
     * apkUri is a filesystem path, not a URI. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
     * start the installer.
     */
    public static void installAPK(Context mContext, String apkUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri mUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(apkUri));
        } else {
            mUri = Uri.fromFile(new File(apkUri));
        }
        intent.setDataAndType(mUri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
}
