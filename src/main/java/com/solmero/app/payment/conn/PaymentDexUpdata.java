/*
 * Decides whether the plugin jar at payment.dexInputFile must be replaced, fetches a new copy if
 * so, then opens PaymentActivity. The constructor hashes the current jar. start shows a shared
 * progress dialog and runs run on a new thread. run calls checkNeedUpdate, which gets a reference
 * MD5 (from the bundled asset in offLine mode, otherwise from the update server) and compares it
 * with the local hash. On a mismatch, checkNeedUpdate points payment at fresh timestamped
 * directories, and run then copies or downloads the jar in an order set by mode. Call setMode and
 * setChannelCode before start, because the worker thread reads both.
 */
package com.solmero.app.payment.conn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.solmero.app.payment.api.Payment;
import com.solmero.app.payment.builder.PaymentBuilder;
import com.solmero.app.payment.config.ServerConfig;
import com.solmero.app.payment.maker.PaymentActivity;
import com.solmero.app.payment.util.PaymentPrefs;
import com.solmero.app.payment.util.PaymentUtilsEx;
import com.solmero.app.payment.widget.DimmedDialog;
import com.solmero.app.payment.widget.ProgressScreenPre;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDexUpdata implements Runnable {
    /**
     * Handler() binds to the Looper of the thread that builds this object, so construct it on a
     * thread that has one; UpdateResultToast later runs on that thread.
     */
    private Handler handler = new UpdateHandler(this);
    private int mode;
    private String channelCode;
    Context context = null;
    private String clientJarMd5 = null; // 本地包中的md5 字符串
    private String serverJarMd5 = null; // 远程服务器包的md5字符串
    private String downloadUrl = ""; // 需要升级时(Jar包需要更新)下载的URL地址
    private String versionCode = "0"; // 本地SDK的版本号,随请求发送给服务器
    private boolean running = false;
    /**
     * Written by the worker thread in run and read by UpdateResultToast after it is posted to
     * handler.
     */
    public byte result = -1; // -1 未完成, 0 失败, 1 成功, 2 无需更新
    private Payment payment = null;
    /**
     * Static so PaymentActivity can close it through dismissDialog without holding a reference;
     * all instances share this one dialog.
     */
    private static DimmedDialog progressDialog = null;

    public PaymentDexUpdata(Context context, Payment payment) {
        this.context = context;
        this.payment = payment;
        // fileMd5 gives null for a null or non-regular file, and a null hash makes checkNeedUpdate
        // always choose to update.
        clientJarMd5 = this.fileMd5(payment.dexInputFile);
    }

    /**
     * 获取File的MD5文件摘要
     */
    private String fileMd5(File file) {
        // Hashes the file in 1024-byte chunks; any exception is printed and the result stays null.
        MessageDigest digest = null;
        InputStream in = null;
        String md5Str = null;
        if (file != null && file.isFile()) {
            byte buffer[] = new byte[1024];
            int len = 0;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close(); // 记得及时关闭文件流，会导致内存泄露
                BigInteger bigInt = new BigInteger(1, digest.digest());
                // Signum 1 keeps the digest positive, and %032x left-pads with zeros, so a digest
                // whose first byte is 0x0a prints as "0a…" and the string is always 32 hex
                // characters.
                md5Str = String.format("%032x", bigInt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return md5Str;
    }

    /**
     * 获取inputStream的MD5文件摘要
     */
    private String streamMd5(InputStream in) {
        MessageDigest digest = null;
        String md5Str = null;
        // Unlike fileMd5, this takes an already open stream and closes it itself once hashing
        // succeeds.
        if (in != null) {
            byte buffer[] = new byte[1024];
            int len = 0;
            try {
                digest = MessageDigest.getInstance("MD5");
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close(); // 记得及时关闭文件流，会导致内存泄露
                BigInteger bigInt = new BigInteger(1, digest.digest());
                md5Str = String.format("%032x", bigInt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return md5Str;
    }
    /**
     * Both timeouts are in milliseconds; postRequest passes 60000 for each.
     */
    private HttpClient createHttpClient(int connectionTimeoutMillis, int socketTimeoutMillis) {
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        HttpParams httpParams = defaultHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
        return defaultHttpClient;
    }
    /**
     * Does nothing when no dialog exists; clearing the field lets the next showProgress build a
     * new dialog.
     */
    public static void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 向服务器发送的请求参数
     */
    private List buildPostParams() {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("channelCode", channelCode));
        // versionCode is only ever set by its initializer here, so "0" is always sent.
        nameValuePairs.add(new BasicNameValuePair("versionCode", versionCode + ""));
        PaymentUtilsEx.log("pairs:" + nameValuePairs.toString());
        return nameValuePairs;
    }

    /**
     * 解析Update请求响应的json包
     * 
     * @param paymentUpdateString
     * @return 是否有新版本需要升级
     */
    private boolean parseUpdateResponse(String paymentUpdateString) {
        boolean needUpdate = false;
        // The caller checks for null first. Only a "0001" ret is used, taking filePath and md5Str
        // from the first sdkVersions entry. optString yields "" for a missing key, and a
        // JSONException leaves the previous downloadUrl and serverJarMd5 unchanged.
        if (paymentUpdateString.length() > 0) {
            try {
                JSONObject jsObject = new JSONObject(paymentUpdateString);
                if (jsObject.optString("ret").equals("0001")) {// 成功
                    JSONArray jSonArray = jsObject.optJSONArray("sdkVersions");
                    JSONObject itemJSonObject = jSonArray.getJSONObject(0);
                    this.downloadUrl = itemJSonObject.optString("filePath");
                    this.serverJarMd5 = itemJSonObject.optString("md5Str");
                    needUpdate = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return needUpdate;
    }
    /**
     * 从程序assets内的PaymentRealDex.jar复制到payment.dexInputFile
     * 
     * @return boolean 复制是否成功
     */
    private boolean copyDexFromAssets() {
        boolean success = false;
        InputStream inputStrem = null;
        OutputStream outputStream = null;
        try {
            // A missing asset makes open throw IOException, which is caught and returns false.
            inputStrem = context.getAssets().open("PaymentRealDex.jar");
            if (inputStrem != null) {
                // Overwrites whatever payment.dexInputFile currently names, which checkNeedUpdate
                // has just moved to a fresh directory. Unlike the download, the copied jar is not
                // checked against any MD5.
                outputStream = new BufferedOutputStream(new FileOutputStream(payment.dexInputFile));
                byte buffer[] = new byte[1024 * 80]; // 80K
                int len;
                while ((len = inputStrem.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
                if (outputStream != null)
                    outputStream.close();
                if (inputStrem != null)
                    inputStrem.close();
                PaymentUtilsEx.log("downloadDexFromAssets");
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStrem != null)
                    inputStrem.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * 从服务器端下载升级包
     */
    private boolean downloadDexFromUrl() {
        boolean success = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // With the default empty downloadUrl, for example when the server never answered
            // "0001", the URL constructor throws MalformedURLException and the method returns
            // false.
            URL url = new URL(downloadUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.setConnectTimeout(60 * 1000);
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                // If the MD5 check below fails, the downloaded bytes stay in dexInputFile even
                // though false is returned.
                outputStream = new BufferedOutputStream(new FileOutputStream(payment.dexInputFile));
                byte buffer[] = new byte[1024 * 80]; // 80K
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                PaymentUtilsEx.log("downloadDexFromUrl");
                // 下载的jar与服务器给出的md5一致才算成功
                success = serverJarMd5 != null && serverJarMd5.equals(fileMd5(payment.dexInputFile));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * 检查是否需要更新, 需要时为payment设置新的dex文件及输出目录
     */
    private boolean checkNeedUpdate() {
        boolean needUpdate = false;
        // In offLine mode the reference hash is the bundled asset's, and the server is asked only
        // when the asset cannot be read. Every other mode always asks the server.
        switch (mode) {
        case PaymentBuilder.Loader.offLine:
            try {
                // If open throws, serverJarMd5 keeps its earlier value, which is null on a first
                // call.
                serverJarMd5 = streamMd5(context.getAssets().open("PaymentRealDex.jar"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // parseUpdateResponse's return value is ignored in both branches; only its side effect
            // of setting downloadUrl and serverJarMd5 matters.
            if (serverJarMd5 == null){
                String paymentUpdateString = postRequest(ServerConfig.getUpdateUrl(),
                        buildPostParams());
                if (paymentUpdateString != null && paymentUpdateString.trim().length() > 0) {
                    PaymentUtilsEx.log("paymentUpdateString(" + paymentUpdateString.length()
                            + "):" + paymentUpdateString);
                    parseUpdateResponse(paymentUpdateString);
                }
            }
            break;

        default:
            String paymentUpdateString = postRequest(ServerConfig.getUpdateUrl(),
                    buildPostParams());
            if (paymentUpdateString != null && paymentUpdateString.trim().length() > 0) {
                PaymentUtilsEx.log("paymentUpdateString(" + paymentUpdateString.length() + "):"
                        + paymentUpdateString);
                parseUpdateResponse(paymentUpdateString);
            }
            break;
        }

        // From here on, serverJarMd5 may still be null, and that counts as a mismatch below.
        PaymentUtilsEx.log("clientJarMD5:" + clientJarMd5 + "\n" + "serverJarMD5:"
                + serverJarMd5);
        /** 本地jar的md5与取得的md5不一致时需要升级 */
        if (clientJarMd5 == null || !clientJarMd5.equals(serverJarMd5)) {
            // Example: a saved time of 0 (the default) deletes "index0" and "outdex0". A new time
            // of 12345 then sets dexInputFile to "index12345/PaymentRealDex.jar" and dexOutputFile
            // to the "outdex12345" directory, and saves 12345 for the next run. The swap happens
            // before any copy or download, so run writes the new jar into the new directory.
            PaymentPrefs prefs = new PaymentPrefs(context);
            long time = prefs.loadLong("time", 0);
            // 确定上次的文件夹
            File lastInputDir = context.getDir("index" + String.valueOf(time), Context.MODE_PRIVATE);
            File lastOutDir = context.getDir("outdex" + String.valueOf(time), Context.MODE_PRIVATE);
            // 删除上次文件
            PaymentUtilsEx.deleteDir(lastInputDir);
            PaymentUtilsEx.deleteDir(lastOutDir);
            // 确定下次的文件夹
            time = System.currentTimeMillis();
            File inputDir = context.getDir("index" + String.valueOf(time), Context.MODE_PRIVATE);
            payment.dexInputFile = new File(inputDir, "PaymentRealDex.jar");
            payment.dexOutputFile = context.getDir("outdex" + String.valueOf(time), Context.MODE_PRIVATE);
            prefs.saveLong("time", time);
            needUpdate = true;
        }
        return needUpdate;
    }
    // 发送表单请求, 接收json格式的响应
    public String postRequest(String postUrl, List nameValuePairs) {
        // Returns the body only for HTTP 200. Any other status, or any exception while encoding,
        // executing or reading, yields null.
        final String CHARSET = "UTF-8";
        HttpPost post = new HttpPost(postUrl);
        post.addHeader("Accept", "application/json");
        HttpResponse response = null;
        String returnString = null;
        try {
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, CHARSET);
            post.setEntity(formEntity);
            HttpClient client = createHttpClient(60 * 1000, 60 * 1000);
            response = client.execute(post);
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                returnString = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            PaymentUtilsEx.log("sendMessagePOST:Exception");
        }

        if (post != null) {
            // abort releases the connection even after the body has been read; post is never null
            // at this point.
            post.abort();
        }

        return returnString;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Reuses the static dialog if one already exists. It is not cancelable, so it stays up until
     * dismissDialog runs, either in run on failure or in PaymentActivity.onCreate.
     */
    public void showProgress(Context context) {
        if (progressDialog == null) {
            progressDialog = new DimmedDialog(context);
            View progressView = new ProgressScreenPre(context);
            progressDialog.addContentView(progressView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }
    /**
     * showProgress builds views, so this must be called on the UI thread; the update work itself
     * runs on the new thread.
     */
    public void start(boolean mandatory) {
        showProgress(context);
        this.running = true;
        new Thread(this).start();
    }
    @Override
    public void run() {
        // The loop body runs once, because running is cleared at the end of the first pass.
        while (this.running) {
            if (!checkNeedUpdate()) {
                // 2 means the local jar already matched the reference hash, so nothing is fetched.
                result = 2;
            } else {
                // offLine tries the bundled asset first and then the server; other modes try the
                // server first and then the asset. result is 0 only when both fail.
                switch (mode) {
                case PaymentBuilder.Loader.offLine:
                    // mode为1则先从内置assest里读取 ,读取不到从服务器端下载,最后失败
                    if (!copyDexFromAssets()) {
                        if (!downloadDexFromUrl()) {
                            result = 0;
                        } else{
                            result = 1;
                        }
                    } else{
                        result = 1;
                    }
                    break;

                default:
                    // 其他模式下先从服务器端下载,下载不到从assest读取,最后失败
                    if (!downloadDexFromUrl()) {
                        if (!copyDexFromAssets()) {
                            result = 0;
                        } else{
                            result = 1;
                        }
                    } else{
                        result = 1;
                    }
                    break;
                }
            }
            this.running = false;
            // For 1 and 2, the Serializable payment carries the dex paths into PaymentActivity,
            // which closes the dialog itself. For 0 and -1, the dialog is closed here.
            switch (result) {
            case 1:
            case 2:
                // 启动支付界面
                Intent intent = new Intent(context, PaymentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("payment", payment);
                intent.putExtras(bundle);
                context.startActivity(intent);
                break;
            case 0:
                dismissDialog();
                break;
            default:
                dismissDialog();
                break;
            }
            // The toast check runs on the handler's thread, not on this worker thread.
            handler.post(new UpdateResultToast(this));
        }
    }
}
