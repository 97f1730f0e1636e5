/*
 * Checks a server for a newer app version and, if there is one, either sends the user to a browser
 * to fetch the APK or downloads it in-app and installs it. The outer AsyncTask queries the server
 * in the background and compares the result with the installed version code; its onPostExecute
 * chooses which dialog to show. The in-app path runs in a fixed order: showDownloadDialog, then
 * downloadAsyncTask writes FILE_NAME, then installAPK reads it. Before the installer is launched,
 * the file's signatures are compared with the running app's. Parsed server values are held in
 * m_newVerName and m_newVerCode between the background step and the dialog builders.
 */
package com.vm.shadowsocks.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.vm.shadowsocks.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * The Boolean result is true only when the server answered and its version code is higher than the
 * installed one.
 */
public class DownloadInterface extends AsyncTask<Void, Void, Boolean>
{

    Handler m_mainHandler;
    /**
     * Built in showDownloadDialog and then shown, updated and dismissed by downloadAsyncTask, so
     * it must exist before that task starts.
     */
    ProgressDialog m_progressDlg;
    /**
     * Shown while the version check runs and dismissed in onPostExecute whatever the result is.
     */
    ProgressDialog m_progressDlg_Detect;
    Context mContext;

    /**
     * Filled in by postCheckNewestVersionCommand2Server and set to -1 when the query throws.
     */
    long m_newVerCode;
    String m_newVerName;

    private static final int INSTALL_TOKEN = 1;

    /**
     * The same URL is used both for the browser link and for the in-app download.
     */
    private static final String apk_path = "http://203.0.113.10/zebravpn/update_package_new/zebra.apk";
    /**
     * Computed once when the class loads. The download task creates this directory if it is
     * missing.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory()+"/AutoUpdate_new/";
    /**
     * Every download overwrites this file, and installAPK reads it back from here.
     */
    private static final String FILE_NAME = FILE_PATH + "zebra.apk";

    String m_appNameStr = "zebra.apk";

    /**
     * The dialogs are built from this context, so it has to be one that can show windows.
     */
    public DownloadInterface(Context context)
    {
        mContext = context;
    }

    @Override
    protected void onPreExecute()
    {
        m_progressDlg_Detect = new ProgressDialog(mContext);
        m_progressDlg_Detect.setTitle(mContext.getString(R.string.DownloadInterface1));
        m_progressDlg_Detect.show();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Defaults to false, so a failed query ends in the "no new version" dialog rather than an
        // error.
        Boolean bNewerVer = false;

        // The codes are compared only when the server reply was accepted.
        if(true ==  postCheckNewestVersionCommand2Server()) {
            long verCode = DownloadProcess.getVerCode(mContext);
            // The comparison is strict. A server code of 12 against an installed 12 means no
            // update, while 13 against 12 means an update.
            if(m_newVerCode > verCode)
            {
                bNewerVer = true;
            }
        }

        return bNewerVer;
    }

    @Override
    protected void onPostExecute(Boolean bNewerVer)
    {
        m_progressDlg_Detect.dismiss();
        if(bNewerVer)
        {//有更新的话
            // This path opens a browser. The in-app download path is not reached from here.
            doDownload();
            super.onPostExecute(bNewerVer);
        }else
        {
            // Also reached when the server query failed, because both cases return false.
            notNewVersionDlgShow();
        }
    }

    private void doDownload()
    {
        // The message puts the installed name and code first, then the server's name and code,
        // each separated by a string resource.
        int verCode = DownloadProcess.getVerCode(mContext);
        String verName = DownloadProcess.getVerName(mContext);
        StringBuffer sb = new StringBuffer();
        sb.append(mContext.getString(R.string.DownloadInterface3));
        sb.append(verName);
        sb.append(" Code");
        sb.append(verCode);
        sb.append(mContext.getString(R.string.DownloadInterface4));
        sb.append(m_newVerName);
        sb.append(" Code:");
        sb.append(m_newVerCode);
        sb.append(mContext.getString(R.string.DownloadInterface5));

        Dialog dialog = new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.DownloadInterface6))
                .setMessage(sb.toString())
                .setPositiveButton(mContext.getString(R.string.download), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Passes the APK URL to a browser instead of downloading it here.
                        openBrowser(mContext, apk_path);
                    }
                }).setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                })
                .create();// 创建
        // 显示对话框
        dialog.show();

    }
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Starting the chooser is skipped when nothing can handle the URL, since startActivity
        // would throw ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // The chooser makes the user pick an app even when a default browser is set.
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            Toast.makeText(context.getApplicationContext(), "请下载浏览器",
                    Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * 向服务器查询最新版本信息，成功获取时返回true;
     *
     * */
    private Boolean postCheckNewestVersionCommand2Server()
    {
        Boolean isOperateSuccess = false;
        StringBuilder versionResultSB = new StringBuilder();

        try
        {
            // Only one parameter is posted: the action name.
            List<NameValuePair> params = new ArrayList();

            //  参数1，表示要执行的是检查最新版本操作
            params.add(new BasicNameValuePair("action", "checkNewestVersion"));

            //  向服务器发送post请求, 并获取到服务器的返回数据
            versionResultSB=DownloadProcess.post_to_server(params);

            // The body is wrapped in brackets so that a single JSON object parses as a one-element
            // array, e.g. {"id":1,"verName":"2.0","verCode":20} gives length 1.
            JSONArray ja = new JSONArray( "[" + versionResultSB.toString() + "]" );
            // The reply is accepted only when its id is 1; otherwise the fields keep their
            // previous values and false is returned.
            if(ja.length() > 0 && ja.getJSONObject(0).getInt("id")==1)
            {
                m_newVerName = ja.getJSONObject(0).getString("verName");
                m_newVerCode = ja.getJSONObject(0).getLong("verCode");

                isOperateSuccess = true;
            }

        }
        catch (Exception ec)
        {
            // Network, JSON and missing-key errors all end up here.
            Log.e("msg", ec.getMessage());
            m_newVerName = "";
            m_newVerCode = -1;
        }

        return isOperateSuccess;
    }

    public void showDownloadDialog()
    {
        // The task's onPreExecute calls show on this dialog, so it is created before execute.
        m_progressDlg = new ProgressDialog(mContext);
        m_progressDlg.setTitle(R.string.DownloadInterface2);
        m_progressDlg.setCanceledOnTouchOutside(true);//点击空白处,进度条不会消失
        // The horizontal style is what shows the percentage values passed to setProgress.
        m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        new downloadAsyncTask().execute();
    }

    /**
     * Shows the same version comparison as doDownload, but its positive button starts the in-app
     * download through showDownloadDialog instead of opening a browser.
     */
    private void doNewVersionUpdate()
    {
        int verCode = DownloadProcess.getVerCode(mContext);
        String verName = DownloadProcess.getVerName(mContext);
        StringBuffer sb = new StringBuffer();
        sb.append(mContext.getString(R.string.DownloadInterface3));
        sb.append(verName);
        sb.append(" Code");
        sb.append(verCode);
        sb.append(mContext.getString(R.string.DownloadInterface4));
        sb.append(m_newVerName);
        sb.append(" Code:");
        sb.append(m_newVerCode);
        sb.append(mContext.getString(R.string.DownloadInterface5));

        Dialog dialog = new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.DownloadInterface6))
                .setMessage(sb.toString())
                .setPositiveButton(mContext.getString(R.string.DownloadInterface7), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        showDownloadDialog();
                    }
                }).setNegativeButton(mContext.getString(R.string.DownloadInterface8), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                })
                .create();// 创建
        // 显示对话框
        dialog.show();

    }

    private void notNewVersionDlgShow()
    {
        // Only the installed version is shown, and the single button just closes the dialog.
        int verCode = DownloadProcess.getVerCode(mContext);
        String verName = DownloadProcess.getVerName(mContext);

        StringBuffer sb = new StringBuffer();
        sb.append(mContext.getString(R.string.DownloadInterface3));
        sb.append(verName);
        sb.append(" Code:");
        sb.append(verCode);
        sb.append(mContext.getString(R.string.DownloadInterface9));

        Dialog dialog = new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.DownloadInterface6))
                .setMessage(sb.toString())
                .setPositiveButton(mContext.getString(R.string.apply), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }).create();// 创建
        // 显示对话框
        dialog.show();
    }

    /**
     * The result is null on failure and 1 on success, and progress values are whole percentages.
     */
    private class downloadAsyncTask extends AsyncTask<Void, Integer, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the transfer starts.
            m_progressDlg.show();
        }

        @Override
        protected Integer doInBackground(Void... params)
        {

            InputStream is = null;
            FileOutputStream fos = null;
            HttpURLConnection conn = null;

            try
            {
                URL url = new URL(apk_path);
                conn = (HttpURLConnection) url.openConnection();

                is = conn.getInputStream();
                // HttpURLConnection reports -1 when the length is unknown.
                long fileSize = conn.getContentLength();// 根据响应获取文件大小
                //创建文件夹 AutoUpdate_new，在存储卡下
                File filedir = new File(FILE_PATH);
                //判断文件夹是否存在
                if(!filedir.exists())
                {
                    //如果不存在则创建文件夹
                    filedir.mkdir();
                }

                // 把数据存入路径+文件名
                fos = new FileOutputStream(new File(FILE_NAME));
                // Counts the bytes written so far; it drives both the progress value and the loop
                // exit.
                long total=0l;
                // The buffer is 1 MiB.
                byte buf[] = new byte[1024*1024];
                // With an unknown length (negative) the loop reads until end of stream. With a
                // known length it stops once total reaches it.
                do
                {
                    //循环读取
                    int numread = is.read(buf);
                    // read returns -1 at end of stream.
                    if (numread == -1)
                    {
                        break;
                    }

                    fos.write(buf, 0, numread);
                    total+=numread;
                    // For example, 524288 bytes of 2097152 gives 25.
                    int curProgress = (int) (((float) total / fileSize) * 100);
                    publishProgress(curProgress);

                } while (fileSize<0 || total<fileSize);

                // Flushes before the stream is closed in finally.
                fos.flush();

            }
            catch (Exception e)
            {
                e.printStackTrace();

                // A null result tells onPostExecute to show the failure toast; the finally block
                // still runs.
                return null;
            }
            finally
            {
                // Each resource is closed in its own try, so an error closing one does not leave
                // the others open.
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (conn != null)
                    conn.disconnect();
            }

            // Reached only after the stream was fully read without an exception.
            return 1;

        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {

            // Runs on the UI thread with the value sent by publishProgress.
            m_progressDlg.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            m_progressDlg.dismiss();
            // A null result means nothing is installed; a partial file may remain at FILE_NAME.
            if (result == null)
            {
                Toast.makeText(mContext, mContext.getString(R.string.DownloadInterface10), Toast.LENGTH_SHORT).show();
                return;
            }
            installAPK();
        }
    }

    /**
     * Installs the APK only if the downloaded file exists and is signed with exactly the running
     * app's signatures.
     */
    private void installAPK() {
        File apkFile = new File(FILE_NAME);
        // Returns silently when no file was written.
        if (!apkFile.exists()) {
            return;
        }
        // A file with mismatched or unreadable signatures is deleted rather than kept.
        if (!hasSameSignatureAsApp(apkFile)) {
            apkFile.delete();
            return;
        }


        // 通过Intent安装APK文件
        int currentapiVersion = Build.VERSION.SDK_INT;
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (apkFile != null) {
            try {
                if (currentapiVersion >= Build.VERSION_CODES.N) {                //增加判断安卓版本，为7.0以上时处理兼容性
                    // setFlags replaces any earlier flags, so on this branch only the read grant
                    // is set.
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                    //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                    Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", apkFile);
                    i.setDataAndType(apkUri, "application/vnd.android.package-archive");


                    // From Android 8.0 on, installing needs this app's per-app unknown-sources
                    // permission. Without it the user is sent to settings and the install is not
                    // retried here.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                        boolean hasInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
                        if (!hasInstallPermission) {
                            startInstallPermissionSettingActivity();
                            return;
                        }
                    }
                } else {
                    i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Guards against starting an intent that no installer activity resolves.
                if (mContext.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                    mContext.startActivity(i);

                }
            } catch (Throwable e) {
                // 触发解析错误.
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns true only when both signature arrays are non-empty and hold the same signatures, in
     * any order. Any lookup failure returns false.
     */
    private boolean hasSameSignatureAsApp(File apkFile) {
        PackageManager pm = mContext.getPackageManager();
        // Returns null for a file that cannot be parsed as a package.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo ownInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (ownInfo.signatures == null || ownInfo.signatures.length == 0) {
                return false;
            }
            // Set equality requires every signer of each package to be present in the other.
            return new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the unknown-sources settings screen without naming this package. NEW_TASK is needed
     * because the context may not be an Activity.
     */
    private void startInstallPermissionSettingActivity() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);//注意这个是8.0新API
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

    }

    /**
     * On Android 8.0 and later without install permission, opens this app's unknown-sources
     * setting.
     */
    private void installApp(){
        File appFile = new File(FILE_NAME);

        // Whenever the file exists, the current process is killed afterwards, whether or not
        // permission was granted.
        if (appFile.exists()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){//8.0新特性
                boolean haveInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();

                if(!haveInstallPermission) {
                    //权限还没有授予，需要在设置中打开

                    Uri packageURI = Uri.parse("package:" + mContext.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
                    mContext.startActivity(intent);
                }

            }
            //关闭当前进程
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
