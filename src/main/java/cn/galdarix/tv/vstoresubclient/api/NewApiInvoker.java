/*
 * Sends one UTF-8 form-encoded POST of the given name/value pairs to a URL and hands a 200
 * response body to the parser to build a typed result. The connect and read timeouts come from the
 * Configuration. invoke blocks until done and records the outcome in status, which callers then
 * read through isSuccess, isFail, isStop and getRet. stop() can run while invoke is blocked,
 * because the volatile post, connecting and stop fields are shared between the two methods. Each
 * instance performs at most one request: invoke's finally clears parser and nvps, so any later
 * invoke call returns at once.
 */
package cn.galdarix.tv.vstoresubclient.api;

import android.app.Activity;

import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 新API调用通用类
 *
 */
public class NewApiInvoker<T> {
    /**
     * Turns the response body string into T; set to null when invoke finishes.
     */
    private ApiDataParseHandler<T> parser;
    private String url;
    /**
     * Request parameters, consumed into the request entity and then set to null; a null value also
     * makes any later invoke return without doing anything.
     */
    private List<NameValuePair> nvps;
    private T result;
    /**
     * Set for the duration of invoke; invoke returns immediately while it is set.
     */
    private boolean invoking;
    /**
     * The request that stop() aborts; published before connecting is set and cleared in invoke's
     * finally.
     */
    private volatile HttpPost post;
    private volatile boolean stop;
    /**
     * True from just before execute until the body is read or invoke ends; stop() only acts while
     * it is true.
     */
    private volatile boolean connecting;
    private Activity context;

    /**
     * status starts at 0, which matches no constant, so before invoke runs isSuccess is false and
     * isFail is true only because result is null.
     */
    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_INVOKE_FAIL = 2;
    private static final int STATUS_RET_DATA_INVALID = 8;
    private static final int STATUS_HTTP_RESPONSE_STATUS_CODE_NOT_200 = 4;
    private static final int STATUS_INVOKE_STOP = 16;
    private int status;
    private Configuration config;

    /**
     * @param activity    调用所在的Activity，可为null
     * @param config      配置（超时时间）
     * @param parser      数据解析
     * @param url         接口地址
     * @param nvps        接口参数
     */
    public NewApiInvoker(Activity activity,Configuration config,ApiDataParseHandler<T> parser,  String url,
                         List<NameValuePair> nvps) {
        context = activity;
        this.config = config;
        if (parser == null) {
            throw new NullPointerException("parser is null");
        }
        if (url == null) {
            throw new NullPointerException("url is null");
        }
        if (nvps == null) {
            throw new NullPointerException("List<NameValuePair> is null");
        }
        this.parser = parser;
        this.url = url;
        this.nvps = nvps;
    }


    public NewApiInvoker(Configuration config,ApiDataParseHandler<T> parser,  String url,
                         List<NameValuePair> nvps) {

        this(null,config,parser,url, nvps);
    }




    /**
     * 判断接口响应是否失败
     */
    public boolean isFail() {
        // Any null result counts as failure, so a stopped call (STATUS_INVOKE_STOP, result null)
        // also reports true here.
        return result == null || status == STATUS_INVOKE_FAIL
                || status == STATUS_RET_DATA_INVALID || status == STATUS_HTTP_RESPONSE_STATUS_CODE_NOT_200;
    }

    public boolean isSuccess() {
        return status == STATUS_SUCCESS;
    }


    /**
     * 调用接口
     */
    public void invoke() {
        if (nvps == null || invoking) {
            return;
        }
        HttpClient http = null;
        try {
            invoking = true;
            // Assigned before connecting is raised, so stop() never sees connecting true with a
            // missing request.
            post = new HttpPost(url);
            try {
                post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                nvps = null;
            } catch (UnsupportedEncodingException e) {
                status = STATUS_INVOKE_FAIL;
                return;
            }
            http = createHttpClient();
            HttpResponse resp = null;
            // Clear any earlier stop flag, then open the window in which stop() may abort the
            // request.
            stop = false;
            connecting = true;
            try {
                resp = http.execute(post);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                // An abort from stop() surfaces as an exception from execute; isAborted separates
                // that user stop from a real failure, and a real failure aborts the request
                // itself.
                if (post.isAborted()) {//被用户中断
                    status = STATUS_INVOKE_STOP;
                } else {
                    status = STATUS_INVOKE_FAIL;
                    post.abort();
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
                if (post.isAborted()) {
                    status = STATUS_INVOKE_STOP;
                } else {
                    status = STATUS_INVOKE_FAIL;
                    post.abort();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                if (post.isAborted()) {
                    status = STATUS_INVOKE_STOP;
                } else {
                    status = STATUS_INVOKE_FAIL;
                    post.abort();
                }
                return;
            }
            String respData = null;
            // Only status 200 is accepted; any other code records NOT_200 and aborts without
            // reading the body.
            if (resp.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = resp.getEntity();
                try {
                    if (entity == null) {
                        status = STATUS_INVOKE_FAIL;
                        return;
                    }
                    respData = EntityUtils.toString(entity);
                    // Once the body is fully read, stop() can no longer abort the request or
                    // change status.
                    connecting = false;
                } catch (ParseException e) {
                    if (post.isAborted()) {
                        status = STATUS_INVOKE_STOP;
                    } else {
                        status = STATUS_INVOKE_FAIL;
                        post.abort();
                    }
                    return;
                } catch (IOException e) {
                    if (post.isAborted()) {
                        status = STATUS_INVOKE_STOP;
                    } else {
                        status = STATUS_INVOKE_FAIL;
                        post.abort();
                    }
                    return;
                } catch (Exception e) {
                    if (post.isAborted()) {
                        status = STATUS_INVOKE_STOP;
                    } else {
                        status = STATUS_INVOKE_FAIL;
                        post.abort();
                    }
                    return;
                } finally {
                    // Runs on every exit from the read block, including error returns, so the
                    // entity's remaining content is consumed; the null-entity path skips it.
                    if (entity != null) {
                        entity.consumeContent();
                    }
                }
                try {
                    // A null return or any exception from the parser records RET_DATA_INVALID, and
                    // result stays null; the body is logged only after parsing succeeds without an
                    // exception.
                    result = parser.parseRet(respData);
                    MLog.d("mylog", ">>respData:" + respData);
                    if (result == null) {
                        status = STATUS_RET_DATA_INVALID;
                        return;
                    }
                } catch (Exception e) {
                    status = STATUS_RET_DATA_INVALID;
                    return;
                }
                status = STATUS_SUCCESS;
            } else {
                status = STATUS_HTTP_RESPONSE_STATUS_CODE_NOT_200;
                post.abort();
            }
        } catch (Throwable e) {
            status = STATUS_INVOKE_FAIL;
        } finally {
            // Runs on every path: it releases the parser, request and parameters and shuts down
            // this call's client, which leaves the instance unusable for a second request.
            connecting = false;
            invoking = false;
            parser = null;
            post = null;
            nvps = null;
            if (http != null) {
                http.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * 用户中断接口请求
     *
     * @return 是否正在请求中
     */
    public boolean stop() {
        // Takes a local copy of the volatile field so the null check and the abort use the same
        // object, even if invoke clears the field at the same moment.
        HttpPost post = this.post;
        // Returns false before invoke starts, after the body has been read, or after invoke has
        // finished.
        if (connecting && post != null) {
            post.abort();
            stop = true;
            // Set here right away; invoke's catch blocks also set STOP when they find the request
            // aborted.
            status = STATUS_INVOKE_STOP;
            return true;
        }
        return false;
    }

    /**
     * 用户是否中断本次请求
     */
    public boolean isStop() {
        return stop;
    }

    public T getRet() {
        return result;
    }

    /**
     * A new client is built for each call; the single getApiTimeout() value, in milliseconds,
     * serves as both the connect timeout and the socket read timeout.
     */
    private HttpClient createHttpClient() {
        DefaultHttpClient http = new DefaultHttpClient();
        HttpParams params = http.getParams();
        HttpConnectionParams.setConnectionTimeout(params, config.getApiTimeout());
        HttpConnectionParams.setSoTimeout(params, config.getApiTimeout());
        return http;
    }

    public Configuration getConfig() {
        return config;
    }

    /**
     * Takes effect only for a client created by a later invoke.
     */
    public void setConfig(Configuration config) {
        this.config = config;
    }
}
