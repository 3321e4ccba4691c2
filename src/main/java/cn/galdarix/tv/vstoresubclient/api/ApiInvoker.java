/*
 * Sends one HTTP POST of form fields to an API address, reads the reply as gzip or plain UTF-8
 * text, and parses it with the supplied handler into a result bean. invoke runs the whole exchange
 * synchronously and records an outcome code, which isSuccess, isFail and getRet read afterwards.
 * stop can abort a request in flight so that invoke ends with the stop code. Each instance runs
 * once, since invoke clears the fields and the parser on every exit and a second call then returns
 * immediately.
 */
package cn.galdarix.tv.vstoresubclient.api;

import android.content.Context;

import cn.galdarix.tv.vstoresubclient.utils.MLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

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

/**
 * 软件API调用类
 */
public class ApiInvoker<T> {
	private Context context;
	/// 调用接口解析地址
	private String url;
	/// 调用接口解析数据主键、值
	private List<NameValuePair> nvps;

	private Configuration config;
	
	public ApiInvoker(Configuration config, ApiDataParseHandler<T> parser,
			String url, List<NameValuePair> nvps) {
		this(null,config, parser, url, nvps);
	}
	
    public ApiInvoker(Context context, Configuration config, ApiDataParseHandler<T> parser,
            String url, List<NameValuePair> nvps) {
		this.context = context;
		this.config = config;
        // Null arguments fail here rather than inside invoke. config isn't checked, but invoke
        // needs it because createHttpClient reads its timeout.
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
	
	/**
	 * 是否调用失败
	 */
	public boolean isFail() {
		// status starts at 0, so before invoke this is true through the null result. A stopped
		// call counts as failed only while no result was parsed.
		return result == null || status == STATUS_INVOKE_FAIL
				|| status == STATUS_RET_DATA_INVALID
				|| status == STATUS_HTTP_RESPONSE_STATUS_CODE_NOT_200;
	}
	
	/**
	 * 是否调用成功
	 */
	public boolean isSuccess() {
		return status == STATUS_SUCCESS;
	}
	
	public void invoke() {
		// invoking blocks a call made during a run, and the null list blocks any call after the
		// first run.
		if (nvps == null || invoking) {
			return;
		}
		HttpClient http = null;
		try {
			this.invoking = true;
			post = new HttpPost(url);
			// 设置表单数据
			try {
				
				post.setHeader("Accept-Encoding", "gzip");
				post.setHeader("accept", "application/json");
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				// 只记录参数名，不记录参数值
				StringBuilder names = new StringBuilder();
				for (NameValuePair nvp : nvps) {
					names.append(nvp.getName()).append(' ');
				}
				MLog.i("post data >>", "nvps="+names);
				nvps = null;
			} catch (UnsupportedEncodingException e) {
				status = STATUS_INVOKE_FAIL;
				return;
			}
			http = createHttpClient();
			HttpResponse resp = null;
			HttpEntity entity = null;
			// connecting opens the window in which stop() may abort, and it closes once the body
			// is read or the method exits.
			stop = false;
			connecting = true;
			try {
				resp = http.execute(post);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// An abort from stop() makes execute throw, so an aborted post maps to the stop
				// code. Any other exception maps to failure and aborts the post to free its
				// connection.
				if (post.isAborted()) {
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

			int code = resp.getStatusLine().getStatusCode();
			// Any code other than 200, including other 2xx codes, ends the call without reading
			// the body.
			if (code != 200) {
				// 请求失败，结束调用
				status = STATUS_HTTP_RESPONSE_STATUS_CODE_NOT_200;
				post.abort();
				return;
			}

			String respData = null;
			try {
				entity = resp.getEntity();
				if (entity == null) {
					status = STATUS_INVOKE_FAIL;
					return;
				}
				respData = parseGzip(entity.getContent());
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
				if (entity != null) {
					entity.consumeContent();
				}
			}

			try {
				result = parser.parseRet(respData);
				MLog.d("url", ">>url:"+url);
				// 返回数据可能含有凭证、密码，只记录长度
				MLog.d("Json数据", ">>respData length:"+(respData == null ? 0 : respData.length()));
				// JSON handlers return null instead of throwing on bad data, so null is the usual
				// invalid-data signal here.
				if (result == null) {
					status = STATUS_RET_DATA_INVALID;
					return;
				}
			} catch (Exception e) {
				status = STATUS_RET_DATA_INVALID;
				return;
			}
			status = STATUS_SUCCESS;
		} catch (Throwable e) {
			status = STATUS_INVOKE_FAIL;
		} finally {
			// Runs on every exit, clearing per-call state and shutting down this call's own
			// client.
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
	 * Returns true only if a request was in flight. The local copy keeps invoke from nulling the
	 * field between the check and the abort.
	 */
	public boolean stop() {
		HttpPost post = this.post;
		if (connecting && post != null) {
			post.abort();
			stop = true;
			status = STATUS_INVOKE_STOP;
			return true;
		}
		return false;
	}
	
	public boolean isStop() {
		return stop;
	}
	
	public T getRet() {
		return result;
	}

	/**
	 * Builds a new client for each call, with the configured timeout used for both connecting and
	 * waiting for data.
	 */
	private HttpClient createHttpClient() {
		DefaultHttpClient http = new DefaultHttpClient();
		HttpParams params = http.getParams();
		HttpConnectionParams.setConnectionTimeout(params,
				config.getApiTimeout());
		HttpConnectionParams.setSoTimeout(params, 
				config.getApiTimeout());
		return http;
	}
	
	/**
	 * Codes are compared only for equality, and 0, the initial value, means no run has set an
	 * outcome yet.
	 */
	private static final int STATUS_INVOKE_FAIL = 2;
	private static final int STATUS_RET_DATA_INVALID = 8;
	private static final int STATUS_INVOKE_STOP = 16;
	private static final int STATUS_HTTP_RESPONSE_STATUS_CODE_NOT_200 = 4;
	private static final int STATUS_SUCCESS = 1;

	private volatile boolean connecting;
	private boolean invoking;
	private volatile boolean stop;
	private int status;
	private T result;
	private volatile HttpPost post;
	private ApiDataParseHandler<T> parser;
	/**  解析返回数据 */
	private String parseGzip(InputStream in) {
        InputStreamReader grzipInput = null;
        BufferedInputStream input = null;
        try {
        	input = new BufferedInputStream(in);

        	// The mark lets the two peeked bytes be pushed back, so the reader still gets the
        	// stream from its first byte.
        	input.mark(2);
			byte[] headers = new byte[2];
			int head = input.read(headers);
			
			input.reset();

			/*压缩格式*/
			int headerInt = getShort(headers); 

			// The gzip magic bytes 0x1f 0x8b give (0x1f << 8) | 0x8b = 0x1f8b. An empty body (read
			// returns -1) or a one-byte body, which leaves the second byte 0, is read as plain
			// UTF-8.
			if(head == -1 || headerInt != 0x1f8b) {
				grzipInput = new InputStreamReader(input, "utf-8");
			} else {
				grzipInput = new InputStreamReader(new GZIPInputStream(input), "utf-8");
			}
			char[] buffer = new char[100];
			int length = 0;
			StringBuffer strbuffer = new StringBuffer();
	        // Reads in 100-char chunks until the end of the stream. Any error returns null, which
	        // a JSON handler then turns into invalid data.
	        while ((length = grzipInput.read(buffer)) > 0) {
	        	strbuffer.append(buffer, 0, length);
	        }
			
	        return strbuffer.toString();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	try {
        		grzipInput.close();
        		input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }
	
	private int getShort(byte[] data) {
        // The mask keeps the low byte unsigned. The high byte needs no mask for this check because
        // 0x1f is positive.
        return (data[0] << 8) | data[1] & 0xFF;
    }

	public Configuration getConfig() {
		return config;
	}

	public void setConfig(Configuration config) {
		this.config = config;
	}
}
