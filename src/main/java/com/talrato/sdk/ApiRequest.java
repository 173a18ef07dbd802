/*
 * Builds one HTTP call to an API endpoint. Path segments and query arguments extend the URL, and
 * an optional JSON body is encrypted and Base64-encoded before it is posted. Builder methods
 * return this and must run before execute(), which adds the auth header, body and query string and
 * then sends. Replies go through parseResponse, which expects an 8-character hex length prefix,
 * and dispatchResponse, which feeds the ResponsePipeline. Failures reach the pipeline head, after
 * retries if retry() was called.
 */
package com.talrato.sdk;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.talrato.app.base.ConsoleLog;
import com.talrato.app.base.HttpManager;
import com.talrato.app.function.Consumer;
import com.talrato.app.stream.Stream;
import com.talrato.sdk.handlers.JSONResponseHandler;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * API 數據、命令請求.
 * <p>
 * Request 被使用在需要與指定的 EndPoint 作數據傳輸的時候.
 */
public class ApiRequest {

  public static final String TAG = "EndPointConnector";

  private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
  private static final MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");

  private final Request.Builder requestBuilder = new Request.Builder();

  final EndPointConnector connector;
  final String            endPoint;

  private final StringBuilder url;

  private String  body;
  private RequestParams params;
  private Pagination    paging;

  private final List<Pair<String, String>> queryArguments = Lists.newArrayList();
  private       boolean                    authorizationRequired = true;

  private ResponsePipeline pipeline;
  private String           key;

  private long startTime;

  boolean traceEnabled = true;

  /**
   * retryCount stays 0 unless retry() is called, so by default a failure is reported at once.
   */
  private int  retryCount;
  private long retryDelay;

  ApiRequest(EndPointConnector connector, String endPoint) {
    this(connector, "", endPoint);
  }

  /**
   * 在 url 後面追加路徑 (例如: 請求 EndPoint: user/postList)
   */
  public ApiRequest arguments(Object... args) {
    if (args != null) {
      // Nulls are skipped, so arguments("user", null, 5) appends "/user/5"; no arguments, or only
      // nulls, leave the URL unchanged.
      String src = Joiner.on("/").skipNulls().join(args);
      if (!TextUtils.isEmpty(src)) url.append("/").append(src);
    }

    return this;
  }

  /**
   * 如果後台回傳的是 Json 格式, 可以使用此函式由非同步操作將它轉成 {@link JSONObject} 物件.
   */
  public ApiCallback<JSONObject> awaitJSONObjectResponse() {
    return execute().into(new JSONResponseHandler());
  }

  /**
   * 結束輸出 HTTP 訊息的 LOG 到監控台 (預設是有編印, 如有敏感資訊請使用此函式關閉 LOG).
   */
  public ApiCallback<String> awaitString() {
    // Chains onto the JSONObject stage and completes with the object's toString() form rather than
    // the raw decrypted text.
    return awaitJSONObjectResponse().into(new ApiCallback<JSONObject>() {
      @Override
      public void onCompleted(JSONObject v) {
        complete(v.toString());
      }
    });
  }

  public RequestParams getParams() {
    return params;
  }

  public void setParams(RequestParams params) {
    this.params = params;
    post(params.toJSONObject());
  }

  public Pagination getPagination() {
    return paging;
  }

  public void setPagination(Pagination pagination) {
    paging = pagination;
    pagination(pagination);
  }

  public ApiRequest disableTrace() {
    traceEnabled = false;
    return this;
  }

  public <T> ApiCallback<T> execute() {
    // The header is sent only when a token is present and authorization has not been switched off
    // with setAuthorizationRequired(false).
    if (!TextUtils.isEmpty(connector.accessToken) && authorizationRequired)
      requestBuilder.addHeader("Authorization", connector.accessToken);
    if (!TextUtils.isEmpty(body)) {
      try {
        // Encrypted with key, which is the connector's secretKey unless withDefaultKey() swapped
        // it; the ciphertext is posted as text/plain.
        String encrypted = encryptBody(body, key);
        requestBuilder.post(RequestBody.create(TEXT_MEDIA_TYPE, encrypted));
      } catch (Exception e) {
        e.printStackTrace();
        // If encryption fails, the request is never sent. The error is posted to the connector's
        // handler, so it reaches the pipeline after the caller already holds the returned tail.
        if (pipeline == null) pipeline = new ResponsePipeline(this);
        final ResponsePipeline failed = pipeline;
        connector.handler.post(() -> failed.fireExceptionCaught(failed.head(), new ResponseException(e)));
        return pipeline.tail();
      }
    }
    
    // Keys are written as given and only values are URI-encoded; for example, the pair (q, "a b")
    // becomes "?q=a%20b".
    if (!queryArguments.isEmpty()) url.append("?").append(Joiner.on("&").join(Stream.of(queryArguments).map(p -> p.first + "=" + Uri.encode(p.second)).collect(Collectors.toList())));
    
    // A pipeline set earlier by pipeline(consumer) is reused, keeping the handlers that the
    // consumer attached.
    if (pipeline == null) pipeline = new ResponsePipeline(this);

    sendRequest(pipeline);

    return pipeline.tail();
  }

  public String getRequestUrl() {
    return url.toString();
  }

  /**
   * 依分頁訊息加入查詢參數.
   */
  public ApiRequest pagination(Pagination pagination) {
    if (pagination != null) {
      int size = pagination.pageSize;
      if (size > 0)
      	queryArgument("size", String.valueOf(size));

      if (pagination.value != null) {
        String key = pagination.isForNewer() ? pagination.footerKey() : pagination.headerKey();
        queryArgument(key, String.valueOf(pagination.value));
      }
    }

    return this;
  }

  /**
   * 完全控制輸出入.
   */
  public ApiRequest pipeline(Consumer<ApiCallback> consumer) {
    // Replaces any existing pipeline; the consumer receives the tail handler so it can attach its
    // own stages.
    pipeline = new ResponsePipeline(this);

    if (consumer != null) consumer.accept(pipeline.tailHandler);

    return this;
  }

  public ApiRequest post(JSONObject dataBody) {
    body = dataBody.toString();
    return this;
  }

  public ApiRequest queryArgument(String key, String value) {
    queryArguments.add(new Pair<>(key, value));
    return this;
  }

  /**
   * 此 Request 連線失敗時, 重新嘗試連線 (最多兩次)
   */
  public ApiRequest retry() {
    return retry(1);
  }

  public ApiRequest setAuthorizationRequired(boolean authorizationRequired) {
    this.authorizationRequired = authorizationRequired;
    return this;
  }

  /**
   * 使用預設的傳輸 Key 作為資料傳輸時使用的 Key.
   */
  public ApiRequest withDefaultKey() {
    key = connector.defaultSecretKey;
    return this;
  }

  ApiRequest(EndPointConnector connector, String baseUrl, String endPoint) {
    this.connector = connector;
    this.endPoint  = endPoint;
    this.url       = new StringBuilder(baseUrl);

    // A slash is inserted only when the base is non-empty and lacks a trailing one. Base "api"
    // with endpoint "user" gives "api/user", and an empty base gives just "user".
    if (url.length() > 0 && url.charAt(url.length() - 1) != '/') url.append('/');
    url.append(endPoint);

    key = connector.secretKey;
  }

  /**
   * 此 Request 連線失敗時, 延遲指定毫秒後重新嘗試連線 (最多兩次)
   */
  public ApiRequest retry(long milliseconds) {
    retryCount = 2;
    retryDelay = milliseconds;
    return this;
  }

  private boolean retryRequest(final Request request, final Callback callback) {
    retryCount--;
    // The count is decremented before the check. After retry(), it goes 2 to 1 and 1 to 0 (both
    // resend), then 0 to -1 stops, giving two retries; without retry(), the first call goes 0 to
    // -1 and returns false.
    if (retryCount >= 0) {
      // The same Request and callback are resent after retryDelay, so later failures come back
      // through the same callback and share this counter.
      connector.handler.postDelayed(() -> HttpManager.execute(request, callback), retryDelay);
      return true;
    }
    return false;
  }

  /* Send and receive data encrypted */

  private String encryptBody(String body, String key) throws Exception {
    return Base64.encodeToString(Crypto.encryptTransmission(key, body), Base64.DEFAULT);
  }

  private String decryptWithDefaultKey(byte[] decoded, int length) {
    String data = null;
    try {
      data = Crypto.decryptTransmission(connector.defaultSecretKey, decoded, length);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return data;
  }

  private String decryptResponse(byte[] decoded, int length) {
    String data = null;
    try {
      data = Crypto.decryptTransmission(key, decoded, length);
      // A result not wrapped in braces or brackets is treated as a wrong-key decryption and redone
      // with the default key.
      if ((!data.startsWith("{") || !data.endsWith("}")) && (!data.startsWith("[") || !data.endsWith("]"))) {
        ConsoleLog.w(TAG, "Invalid JSON format. use default key instead.");
        data = decryptWithDefaultKey(decoded, length);
      }
    } catch (Exception e) {
      ConsoleLog.captureException(e);
      // Falls back only if the default key differs from the key that just failed; otherwise data
      // stays null.
      if (!TextUtils.equals(connector.defaultSecretKey, key)) {
        ConsoleLog.w(TAG, "failed decrypting. use default key instead.");
        data = decryptWithDefaultKey(decoded, length);
      }
    }
    // A null result becomes placeholder text, which is still dispatched as a read event rather
    // than as an error.
    return data == null ? "<cannot be decrypted>" : data;
  }

  private void sendRequest(ResponsePipeline pipeline) {
    Request request = requestBuilder.url(getRequestUrl()).build();
    if (traceEnabled) {
      ConsoleLog.d(TAG, "-> " + request.toString());
      if (!TextUtils.isEmpty(body)) ConsoleLog.d(TAG, "  DATA: " + body);
    }

    // startTime is set once here, so a reply that arrives after retries is logged with the time
    // since the first send.
    RequestStatsTracker.getInstance().startRequest(endPoint);
    startTime = System.currentTimeMillis();
    HttpManager.execute(request, new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        if (traceEnabled) ConsoleLog.captureException(e);
        if (retryRequest(request, this)) return;
        RequestStatsTracker.getInstance().stopRequest(endPoint, false);

        pipeline.fireExceptionCaught(pipeline.head(), new ResponseException(e));
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          long startProcess = System.currentTimeMillis();

          // Any exception here is caught below and takes the same retry path as a network failure.
          // That includes a bad length prefix, a payload decode error, or a body shorter than 8
          // characters.
          parseResponse(pipeline, request, response.body().string());

          // Only HTTP 200 is recorded as a success; other status codes are still parsed and
          // dispatched.
          RequestStatsTracker.getInstance().stopRequest(endPoint, response.code() == 200);

        } catch (Exception e) {
          if (traceEnabled)
            ConsoleLog.captureException(e);

          if (retryRequest(request, this)) return;

          RequestStatsTracker.getInstance().stopRequest(endPoint, false);

          pipeline.fireExceptionCaught(pipeline.head(), new ResponseException(e));
        }
      }
    });
  }

  final void parseResponse(ResponsePipeline pipeline, Request request, String body)
  throws PayloadLengthDecodeException, PayloadDecodeException {
    String data = null;
    if (!TextUtils.isEmpty(body)) {
      // The first 8 characters hold the plaintext length in hex (for example, "00000010" is 16),
      // which lets decryption drop the zero padding; the rest is Base64 ciphertext.
      String length = body.substring(0, 8);
      String payload = body.substring(8);

      int len;
      try {
        len = Integer.parseInt(length, 16);
      } catch (Exception e) {
        ConsoleLog.v(TAG, "---------- RECEIVED DATA ----------");
        ConsoleLog.v(TAG, "\r\n" + body);
        ConsoleLog.v(TAG, "---------- ------------- ----------");
        throw new PayloadLengthDecodeException(length);
      }

      try {
        data = decryptResponse(Base64.decode(payload, Base64.DEFAULT), len);
      }
      catch (Exception e) {
        throw new PayloadDecodeException(payload);
      }

      long time = System.currentTimeMillis() - startTime;

      if (traceEnabled)
        ConsoleLog.d(TAG, "<- " + request.toString() + "  " + body.length() + "  " + time + " ms\nRESPONSE: " + String.valueOf(data));
    }

    // An empty body leaves data null, which dispatchResponse reports as an "empty response" error.
    dispatchResponse(pipeline, data);
  }

  private void dispatchResponse(ResponsePipeline pipeline, String data) {
    // When data is null or the executor is shut down, no read event is queued; the error is fired
    // on the calling thread instead.
    if (data != null && !connector.executor.isShutdown()) {
      // Thread pool === 連線與資料處理的工作分離
      connector.executor.execute(() -> {
        pipeline.fireReadEvent(pipeline.head(), data);
      });
    } else {
      pipeline.fireExceptionCaught(pipeline.head(), new ResponseException(new IOException(data == null ? "empty response" : "executor shut down")));
    }
  }
}
