/*
 * Performs the game's HTTP requests with OkHttp: a GET that copies the body into a caller-supplied
 * byte array, a GET that streams the body into a file under the app's files directory, and a POST
 * that returns the response bytes. Every URL first goes through OkHttpMakeSecure, which rewrites a
 * leading http: to https:. Two clients are built lazily and then reused. The progress client, used
 * only by GetURLToBuffer, wraps each response body so received bytes are reported to the native
 * side, while the plain client is shared by file downloads and posts. The GET helpers turn
 * failures into negative return codes.
 */
package com.solneren.android.core;

import android.util.Log;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.GzipSource;
import okio.Okio;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class PDServer {

	// Log Messages
    private static final String TAG = "#PDSERVER:";
    private PDMainActivity mActivity;
	/**
	 * Built on first use by newClient and reused afterwards, so the timeouts of the first
	 * GetURLToFile or PostMessage call apply to all later ones.
	 */
	OkHttpClient client = null;
	/**
	 * Same lazy reuse for GetURLToBuffer; only its first call's timeouts take effect.
	 */
	OkHttpClient clientProgress = null;


	public PDServer(PDMainActivity a_Activity) {
		mActivity = a_Activity;
	}

	/**
	 * Manual gunzip is needed because GetURLToBuffer sets Accept-Encoding itself, and OkHttp then
	 * leaves a gzip body undecoded.
	 */
	private boolean isZipped(final Response response) {
		return "gzip".equalsIgnoreCase(response.header("Content-Encoding"));
	}

	private OkHttpClient newClient(int connectTimeout, int timeout) {
		if(client == null) {
			OkHttpClient.Builder builder = new OkHttpClient.Builder()
					.connectTimeout(connectTimeout, TimeUnit.SECONDS)
					.readTimeout(timeout, TimeUnit.SECONDS)
					.writeTimeout(timeout, TimeUnit.SECONDS);

			// Lets OkHttp retry after connection-level failures before any error reaches the
			// caller.
			builder.retryOnConnectionFailure(true);

			client = builder.build();
		}
		return client;
	}

    private OkHttpClient newClientProgress(int connectTimeout, int timeout) {
        if(clientProgress == null) {
            // Turns cumulative byte counts into increments for the native download counter.
            // Example: updates of 8192 and then 16384 bytes report 8192 twice; the final update
            // with done set repeats the total, so its delta of 0 is skipped.
            ProgressListener progressListener = new ProgressListener() {
                private long bytesReadLast = 0;

                @Override
                public void update(long bytesRead, long contentLength, boolean done) {

                    // this is to avoid minus bytes read when new download begins
                    if (bytesRead - bytesReadLast > 0) {
                        mActivity.getNativeMethods().ANDSetDownloaded((int) (bytesRead - bytesReadLast));
                    }

                    // One listener serves every download made with this client, so this last total
                    // is shared across them and is stored even when nothing was reported.
                    bytesReadLast = bytesRead;
                }
            };

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS);


            builder.retryOnConnectionFailure(true);

            // Add interceptor to track the http download
            Interceptor interceptor = new Interceptor() {

                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());

                    // As an application interceptor it wraps the body OkHttp hands back, which is
                    // still gzip-encoded when the server compressed it, so progress counts
                    // compressed bytes.
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                            .build();

                }
            };
            builder.interceptors().add(interceptor);

            clientProgress = builder.build();
        }
        return clientProgress;
    }

	/**
	 * Reads the whole body through a gzip decoder as UTF-8 text; returns null if decoding or
	 * reading fails.
	 */
	private String unzip(ResponseBody body) {
		String returnValue = null;
		try {
			final GzipSource gzipSource = new GzipSource(body.source());
			BufferedSource bufferedSource = Okio.buffer(gzipSource);
			returnValue = bufferedSource.readUtf8();
		} catch (IOException e) {
			Log.d(TAG, "unzip exception: " + e.toString());
		}
		return returnValue;
	}    

	/**
	 * Byte counterpart of unzip, also returning null on failure.
	 */
	private byte[] unzipByte(ResponseBody body) {
		byte[] returnValue = null;
		try {
			returnValue = Okio.buffer(new GzipSource(body.source())).readByteArray();
		} catch (IOException e) {
			Log.d(TAG, "unzipByte Exception "+e.toString());
		}

		return returnValue;
	}

	/*
	 * Get binary from url
	 *
	 */
	public int GetURLToBuffer(String a_Url,
								 byte[] a_Response,
								 int a_MaxSize,
								 int a_Retry,
                                 int connectTimeout,
                                 int timeout) {

		a_Url = OkHttpMakeSecure(a_Url);

		Log.d(TAG, "GetURLToBuffer: " + a_Url + " maxsize:" + a_MaxSize);

		// Result codes: the number of bytes copied on success, -7 for 404, -6 for an unknown host
		// or malformed URL, -12 for timeouts and socket, security or TLS handshake errors, and -1
		// for anything else, including other status codes and unsupported media types.
		int returnValue = -1;
		Response response = null;
		try{
            clientProgress = newClientProgress(connectTimeout, timeout);

            Request request = new Request.Builder()
                    .url(a_Url)
                    .addHeader("Accept-Encoding", "gzip")
                    .build();

			//This makes http request and gets a response
			long startTime = System.currentTimeMillis();
            // execute blocks the calling thread until the response headers arrive.
            response = clientProgress.newCall(request).execute();
			double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
			Log.d(TAG, "#OKHTTP URLToBuffer - " + elapsedTime + " seconds");
			//This gives us a HTTP response code and the data
			final int responseCode = response.code();

			switch (responseCode){
				case HttpURLConnection.HTTP_OK:
					int resourceSize = -1;
					
					// Parameters such as "; charset=utf-8" are dropped, so only type/subtype is compared.
					MediaType contentType = response.body().contentType();
					// A body without a content type makes contentType null here, and the resulting
					// exception ends in the generic -1.
					MediaType mediaType = MediaType.parse(contentType.type() + "/" + contentType.subtype());
					if (mediaType.equals(MediaType.parse("text/xml")) || 
						mediaType.equals(MediaType.parse("text/plain")) ||
						mediaType.equals(MediaType.parse("application/xml"))){
                        String stringResponse;
                        if (isZipped(response)) {
                        	stringResponse = unzip(response.body());
                        } else {
                        	stringResponse = response.body().string();
                        }

                        //Can't make byte array bigger than output array
                        byte[] stringBytes = stringResponse.getBytes();
                        // Size is counted in encoded bytes from the platform default charset
                        // (UTF-8 on Android), not characters; a null from unzip fails here and
                        // ends in -1.
                        resourceSize = stringBytes.length;
                        // Example: a 5000-byte body with a_MaxSize 4096 copies and returns the
                        // first 4096 bytes; only the log marks the cut.
                        if (resourceSize > a_MaxSize){
                            Log.d(TAG, "Warning: Cropping response size(" + resourceSize + ")" + " to maxsize(" + a_MaxSize + ")");
                            resourceSize = a_MaxSize;
                        }
                        Log.d(TAG, "Success: (TEXT) size:" + resourceSize + " url:" + a_Url);

                        // a_Response must be at least resourceSize long, or arraycopy throws and
                        // the call returns -1.
                        System.arraycopy(stringBytes, 0, a_Response, 0, resourceSize);
                        // Reads the first eight slots whatever resourceSize is, so a_Response
                        // needs at least eight elements; bytes past a short response's end are
                        // whatever the buffer held.
                        Log.d(TAG, "buffer: " + a_Response[0] + "," + a_Response[1] + "," + a_Response[2] + "," + a_Response[3] + "," + a_Response[4] + "," + a_Response[5] + "," + a_Response[6] + "," + a_Response[7]);

                        return resourceSize;
                    }else if (mediaType.equals(MediaType.parse("application/octet-stream"))){
						// Binary bodies are returned raw unless the server gzipped them, in which
						// case the decoded bytes are what gets cropped and copied.
						if (isZipped(response)) {
							byte[] buffer = unzipByte(response.body());
							//Can't make byte array bigger than output array
							resourceSize = buffer.length;
							if (resourceSize > a_MaxSize){
								Log.d(TAG, "Warning: Cropping response size(" + resourceSize + ")" + " to maxsize(" + a_MaxSize + ")");
								resourceSize = a_MaxSize;
							}
							Log.d(TAG, "Success: (BINARY) (GZIP) size:" + resourceSize + " url:" + a_Url);

                            System.arraycopy(buffer, 0, a_Response, 0, resourceSize);

                            return resourceSize;
                        }
                        //Bytes from binary
                        byte[] buffer = response.body().bytes();
                        //Can't make byte array bigger than output array
                        resourceSize = buffer.length;
						if (resourceSize > a_MaxSize){
							Log.d(TAG, "Warning: Cropping response size("+resourceSize+")"+" to maxsize("+a_MaxSize+")");
							resourceSize = a_MaxSize;
						}
						Log.d(TAG, "Success: (BINARY) size:" + resourceSize + " url:" + a_Url);
                        System.arraycopy(buffer, 0, a_Response, 0, resourceSize);

                        return resourceSize;

					}else{
						// Other media types copy nothing; the break leaves returnValue at -1.
						Log.d(TAG, "Success: Warning UNKNOWN media type " + mediaType.toString());
					}
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					// a_Retry is only used in this log line.
					Log.d(TAG, "Error:" + responseCode + " Retry:"+a_Retry + " url:"+ a_Url);
					returnValue = -7;
					break;
				default:
					break;
			}
		}catch(UnknownHostException e){
			Log.d(TAG, "JAVA_ServerGetURLToBuffer UnknownHostException " + e.toString());
			returnValue = -6;
		}catch(SocketTimeoutException e){
			Log.d(TAG, "JAVA_ServerGetURLToBuffer SocketTimeoutException " + e.toString());
			returnValue = -12;
        }catch(SecurityException e){
            Log.d(TAG, "JAVA_ServerGetURLToBuffer SecurityException " + e.toString());
            returnValue = -12;
        }catch(SSLHandshakeException e){
			Log.d(TAG, "JAVA_ServerGetURLToBuffer SSLHandshakeException " + e.toString());
			returnValue = -12;
        }catch(IllegalArgumentException e){
            Log.d(TAG, "JAVA_ServerGetURLToBuffer IllegalArgumentException "+ e.toString()+"  Bad url? :"+ a_Url);
            // Malformed URLs rejected by the request builder count as -6, the same as an unknown
            // host.
            returnValue = -6;
        }catch(SocketException e){
            Log.d(TAG, "JAVA_ServerGetURLToBuffer IllegalArgumentException "+ e.toString()+"  Bad url? :"+ a_Url);
            returnValue = -12;
        }catch(Exception e){
            Log.d(TAG, "JAVA_ServerGetURLToBuffer exception " + e.toString());
            returnValue = -1;
        }finally{
            // Closing in finally releases the connection on every path, including the early
            // returns after a successful copy.
            if (response != null) {
                response.close();
            }
        }
        return returnValue;
    }


    /**
	 * Download file from url
	 *
	 */
	public int GetURLToFile(final String a_Url,
							String a_Filename,
                            int connectTimeout,
                            int timeout) {

		// Returns total bytes written to the file under getFilesDir(), or -1 if the server does not
		// answer with success or any exception occurs.
		String correctedUrl = OkHttpMakeSecure(a_Url);

		int returnValue = 0;
		// Uses the plain shared client, so file downloads do not feed the native progress counter.
		client = newClient(connectTimeout, timeout);

        Request request = new Request.Builder()
                .url(correctedUrl)
                .build();
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        Response response = null;

        try{
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                return -1;
            }
            is = response.body().byteStream();
            bis = new BufferedInputStream(is);
            //Create file to save to.
            String path = mActivity.getFilesDir().getAbsolutePath() + "/" + a_Filename;
            // FileOutputStream truncates any existing file of that name and does not create
            // missing parent directories named in a_Filename.
            fos = new FileOutputStream(path);
            byte buffer[] = new byte[1024];
            int byteCount = -1;
            //Write out file
            while ((byteCount = bis.read(buffer, 0, 1024)) != -1)
            {
                // Counts the bytes actually written chunk by chunk; a 2500-byte body arrives as
                // reads of up to 1024 bytes and totals 2500.
                returnValue += byteCount;
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            fos.close();
            bis.close();
        }catch(Exception e){
            Log.d(TAG, "GetURLToFile Exception "+e.toString());

            returnValue = -1;

        }finally{
            // fos may already be closed by the success path; closing again is allowed and any
            // error here is ignored.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
            if (response != null) {
                response.close();
            }
        }

        return returnValue;

    }

	/**
	 * Helper Methods
	 * **/

	String OkHttpMakeSecure(String a_Url){
		// Any URL containing the local CDN host anywhere is passed through unchanged, so it may
		// stay on plain http.
		if (a_Url.contains("local.cdn.gamestudio.example")){
			//do not modify local cdn urls
		}else{
			//replace all non-https with https
			if (a_Url.indexOf("http:") == 0){
				a_Url = "https:" + a_Url.substring("http:".length());
			}
		}
		return a_Url;
	}

	/**
	 * Unlike the GET helpers, network errors from execute reach the caller as IOException. A 200
	 * returns a copy of the whole body with no size limit, since a_MaxSize is only logged; 404 and
	 * every other status return null.
	 */
	public byte[] PostMessage(String a_Url,
							  byte[] a_Data,
							  int a_MaxSize,
                              int connectTimeout,
                              int timeout) throws IOException {

		a_Url = OkHttpMakeSecure(a_Url);

 		Log.d(TAG, "PostMessage: "+a_Url+" maxsize:"+a_MaxSize);

		client = newClient(connectTimeout, timeout);
		// The data is sent as text/plain whatever it contains.
		RequestBody body = RequestBody.create(MediaType.parse("text/plain"), a_Data);
		Request request = new Request.Builder()
				.url(a_Url)
				.method("POST", body)
				.build();
		long startTime = System.currentTimeMillis();
		Response response = client.newCall(request).execute();
		int responseCode = response.code();
		double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
		Log.d(TAG, "#OKHTTP Post - " + elapsedTime + " seconds");

		byte[] returnValue = null;
		switch (responseCode){
			case HttpURLConnection.HTTP_OK: //200
				returnValue = null;
				byte[] responseBytes = response.body().bytes();
				int resourceSize = responseBytes.length;

				Log.d(TAG, "Success:" + responseCode + " size:" + resourceSize + " url:" + a_Url);

				// The returned array is sized exactly to the body.
				returnValue = new byte[resourceSize];
                System.arraycopy(responseBytes, 0, returnValue, 0, resourceSize);
                break;
			case HttpURLConnection.HTTP_NOT_FOUND: //404
				returnValue = null;
				Log.d(TAG, "Error:"+responseCode+" url:"+a_Url);
				break;
		}
		response.close();
        return returnValue;
	}

    /**
     * Receives the running total of body bytes read, the declared length (-1 when unknown, as
     * OkHttp reports it), and whether the source reported its end.
     */
    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates type and length to the wrapped body and routes every read through a counting
     * source.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() {
            return responseBody.contentLength();
        }

        @Override public BufferedSource source() {
            // Cached so every consumer reads through the same counting wrapper and the running
            // total is not restarted.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private okio.Source source(okio.Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Called on every read, including the final one that returns -1 with done set
                    // and an unchanged total.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
