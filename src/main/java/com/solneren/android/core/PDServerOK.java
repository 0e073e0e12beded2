/*
 * Fetches HTTP resources with OkHttp into a newly allocated array, into a caller's array or into a
 * file under the app's files directory, and sends POST or GET messages. The two clients are built
 * lazily and kept in fields, so the timeouts passed on the first call stick and later arguments
 * are ignored. The buffer methods use clientProgress, whose interceptor wraps every response body
 * in ProgressResponseBody so bytes read flow to the listener and on to the activity's native
 * methods. Those methods decompress gzip themselves and accept only listed media types, mapping
 * HTTP statuses and exceptions to negative result codes.
 */
package com.solneren.android.core;

import androidx.annotation.Nullable;

import ea.f;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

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
import okio.RealBufferedSource;
import okio.Source;

public class PDServerOK extends PDServer{
	
	private static final String TAG = "#PDSERVEROK:";
	/**
	 * A missing header gives null, and "gzip".equalsIgnoreCase(null) is false, so only an explicit
	 * gzip encoding (in any letter case) counts as zipped.
	 */
	private boolean isZipped(Response response){
		String header = response.headers.get("Content-Encoding");
		if ("gzip".equalsIgnoreCase(header)) {
			return true;
		}

		return false;
	}
	
	 /**
	  * Called after every read with the running byte total, the body's declared length (OkHttp
	  * reports -1 when it is unknown) and whether the source is exhausted.
	  */
	 public interface ProgressListener {
	        void update(long bytesRead, long contentLength, boolean done);
	 }

	 /**
	  * Wraps another body: type and length pass straight through, and only reads are counted.
	  */
	 public static class ProgressResponseBody extends ResponseBody {

	        private final ResponseBody responseBody;
	        private final ProgressListener progressListener;
	        private BufferedSource bufferedSource;

	        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
	            this.responseBody = responseBody;
	            this.progressListener = progressListener;
	        }

	        @Override 
	        public MediaType contentType() {
	            return responseBody.contentType();
	        }

	        @Override 
	        public long contentLength() {
	            return responseBody.contentLength();
	        }

	        @Override 
	        public BufferedSource source() {
	            // The counting source is built once and cached, so every caller reads the same
	            // stream and the running total is not restarted by a second wrapper.
	            if (bufferedSource == null) {
	                bufferedSource = Okio.buffer(source(responseBody.source()));
	            }
	            return bufferedSource;
	        }

	        private Source source(Source source) {
	            return new ForwardingSource(source) {
	                // Cumulative over the life of this wrapped source, not per read.
	                long totalBytesRead = 0L;

	                @Override 
	                public long read(Buffer sink, long byteCount) throws IOException {
	                    long bytesRead = super.read(sink, byteCount);
	                    // read() returns the number of bytes read, or -1 if this source is exhausted.
	                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
	                    // Fires on every read, including the final -1 read, which reports done
	                    // with an unchanged total; e.g. reads of 8192, 8192 and 100 bytes then -1
	                    // give totals 8192, 16384, 16484, 16484 (done).
	                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
	                    return bytesRead;
	                }
	            };
	        }
	 }
	/**
	 * Decompresses the entire body into memory and decodes it as UTF-8; on an IOException it
	 * returns null, and the caller's getBytes() on that null is then caught by its catch-all as
	 * -1.
	 */
	@Nullable
	private String unzip(ResponseBody zipped)
	{	
		String ret = null;
		try {
			GzipSource gzSrc = new GzipSource( zipped.source() );
			RealBufferedSource realBuff = Okio.buffer(gzSrc);
			// pull the whole decompressed stream into the buffer
			realBuff.buffer.writeAll(realBuff.source);
			// readUtf8 consumes everything the buffer now holds, so the string is the full
			// decompressed text.
			ret = realBuff.buffer.readUtf8();
		} 
		catch (IOException e) 
		{
			ret= null;
			e.toString();
		}
		
		return ret;
	}	
	
	/**
	 * Same as unzip but keeps raw bytes; readByteArray reads the gzip source until it is
	 * exhausted, and an IOException yields null.
	 */
	@Nullable
	private byte[] unzipByte(ResponseBody zipped)
	{	
		byte[] ret = null;	
		try {
			GzipSource gzSrc = new GzipSource( zipped.source() );
			BufferedSource buff = Okio.buffer(gzSrc);
			ret = buff.readByteArray();
		} 
		catch (IOException e) 
		{
			ret = null;
			e.toString();
		}
		
		return ret;
	}	
	
	/**
	 * Plain client shared by GetURLToFile and PostOrGetMessage; the progress-reporting client
	 * below serves the two buffer methods.
	 */
	OkHttpClient client=null;
	OkHttpClient clientProgress=null;
	
			
	/**
	 * Builds the client only when the field is still null; on later calls both timeout arguments
	 * are ignored and the cached client is returned.
	 */
	private OkHttpClient newClient(int connectTimeout, int readTimeout)
	{
    	if (null == client)
    	{
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.connectTimeout(connectTimeout, TimeUnit.SECONDS); // connect timeout
			// The write timeout takes the read timeout's value.
			builder.writeTimeout = f.b(readTimeout, TimeUnit.SECONDS); // write timeout
			builder.readTimeout(readTimeout, TimeUnit.SECONDS); // read timeout
			builder.retryOnConnectionFailure = true; // retry on connection failure
			client = new OkHttpClient(builder);
    	}	
    	return client;
	}
	
	private OkHttpClient newClientProgress(int connectTimeout, int readTimeout)
	{
		// Remembers the previous cumulative total so it can turn the running totals into per-read
		// amounts.
		final ProgressListener progressListener = new ProgressListener()
		{
			private long bytesReadLast= 0;
		    @Override public void update(long bytesRead, long contentLength, boolean done) 
		    {
		    	// report only the bytes received since the previous update; the final (done) read adds
		    	// none and resets the baseline, since the next download counts again from 0
		    	if ( !done && (bytesRead- bytesReadLast) > 0 ) mActivity.getNativeMethods().ANDSetDownloaded((int)(bytesRead- bytesReadLast)); 
		      	// With totals 8192, 16384, 16484 then done, the deltas 8192, 8192 and 100 are
		      	// reported and the baseline goes back to 0.
		      	bytesReadLast= done ? 0 : bytesRead;
		    }
		};	
		
    	if (null == clientProgress)
    	{
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.connectTimeout(connectTimeout, TimeUnit.SECONDS); // connect timeout
			builder.writeTimeout = f.b(readTimeout, TimeUnit.SECONDS); // write timeout
			builder.readTimeout(readTimeout, TimeUnit.SECONDS); // read timeout
			builder.retryOnConnectionFailure = true; // retry on connection failure
			// wrap every response body so the download progress gets reported
			builder.interceptors.add(new Interceptor() {
	            @Override
	            public Response intercept(Interceptor.Chain chain) throws IOException
	            {
	                Request request = chain.request();
	                Response originalResponse = chain.proceed(request);
	                Response.Builder responseBuilder = originalResponse.newBuilder();
	                // The original body becomes the wrapped one, so reading the returned
	                // response's body goes through the counting source.
	                responseBuilder.body = new ProgressResponseBody(originalResponse.body, progressListener);
	                return responseBuilder.build();
	            }
	        });
			clientProgress = new OkHttpClient(builder);
    	}	
    	return clientProgress;
	}

	public PDServerOK(PDMainActivity activity) 
	{
		super(activity);
	}	
	


	// result codes: -6 unknown host or bad URL, -7 not found or gateway timeout,
	// -12 network not reachable, -1 any other error
	@Override
	public byte[] GetURLToAllocedBuffer(String requestUrl, int connectTimeout, int readTimeout, int[] retCode)
	{
		requestUrl = MakeSecure(requestUrl);
		ResponseBody resp = null;
		// When no body is accepted, this one-byte zero array is returned and retCode[1] stays 0.
		byte[] buffer = new byte[1];
		buffer[0] = 0;
		int size = 0;
		int ret = -6;
		try 
		{
			clientProgress = newClientProgress(connectTimeout,readTimeout);
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(requestUrl);
			// Because the request sets Accept-Encoding itself, OkHttp leaves a gzip body
			// compressed, which is why isZipped and unzip are needed below.
			requestBuilder.addHeader("Accept-Encoding", "gzip");
			Request request = new Request(requestBuilder);
			long tStart = System.currentTimeMillis();
			Response response = clientProgress.newCall(request).execute();
			resp = response.body;
			long tEnd = System.currentTimeMillis();

			int code = response.code;
			// Parameters such as "; charset=utf-8" are dropped, so only type/subtype is compared. A body
			// without a content type counts as an unknown type.
			MediaType contentType = MediaType.parse(resp.contentType() == null ? "unknown/unknown" : resp.contentType().toString().split(";")[0].trim());
			
			switch (code)
			{
				case HttpURLConnection.HTTP_OK:
				{
					// Text types are decoded to a String and re-encoded with the platform default
					// charset, so size counts the re-encoded bytes.
					if ( contentType.equals(MediaType.parse("text/xml")) ||
						 contentType.equals(MediaType.parse("text/plain")) ||
						 contentType.equals(MediaType.parse("application/xml")) ||		
						 contentType.equals(MediaType.parse("application/json"))
						)
					{
						String resString;
						if(isZipped(response))
						{
							resString = unzip(resp); 
						}
						else
						{
							resString = resp.string();
						}

						size = resString.getBytes().length;	  	
 						buffer = new byte[size]; 
						System.arraycopy( resString.getBytes(), 0, buffer, 0, size);
						if (size >= 8)
						{
							byte rez0 = buffer[0]; 
							byte rez1 = buffer[1]; 
							byte rez2 = buffer[2]; 
							byte rez3 = buffer[3]; 
							byte rez4 = buffer[4]; 
							byte rez5 = buffer[5]; 
							byte rez6 = buffer[6]; 
							byte rez7 = buffer[7]; 
						}
						
						// For a 1234-byte JSON body the result is retCode {1234, 1234} and a
						// 1234-byte array.
						ret = size;
						response.close();
					}

					else
					{
						// This list also accepts binary/octet-stream, which GetURLToBuffer does
						// not.
						if ( contentType.equals(MediaType.parse("binary/octet-stream")) 
							 || 
							 contentType.equals(MediaType.parse("application/octet-stream")) 
							 ||
							 contentType.equals(MediaType.parse("image/png")) 
							 ||
							 contentType.equals(MediaType.parse("image/jpeg"))
							 ||
							 contentType.equals(MediaType.parse("image/gif"))
							) 
						{
							if(isZipped(response))
							{
								buffer = unzipByte(resp);
								size = buffer.length;	
							}
							else
							{
								buffer = resp.bytes();
								size = buffer.length;
							}						
							ret = size;
							response.close();
						}
						else
						{
							// Any other content type yields -1 and the default one-byte array.
							size = 0;
							ret =  -1;
							response.close();
						}
					}
				}
				break;

				// Both 404 and 504 map to -7; every other status gives -1.
				case HttpURLConnection.HTTP_NOT_FOUND:	 
				{
					size = 0;
					ret =  -7;
					response.close();
				}
				break;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:	 
				{
					size = 0;
					ret =  -7;
					response.close();
				}
				break;
				
				default:
				{
					size = 0;
					ret =  -1;
					response.close();
				}
			}
        } 
        catch (UnknownHostException e) 
        { 
        	e.toString();
			ret =  -6;
        }
        catch (SocketTimeoutException e) 
        { 
        	e.toString();
			ret =  -12;
        }
        catch (SecurityException e) 
        { 
        	e.toString();
			ret =  -12;			
        }
        catch (SSLHandshakeException e) 
        { 
        	e.toString();
			ret =  -12;
        }
        catch (IllegalArgumentException e) 
        {
        	e.toString();
			// OkHttp's Request.Builder.url throws IllegalArgumentException for a malformed URL, so
			// a bad URL reports the same -6 as an unknown host.
			ret =  -6;
        }     
        catch (SocketException e) 
        {
        	e.toString();
			ret =  -12;
        }
		catch (Exception e) 
	    {
			e.toString();
			ret =  -1;
	    }
		finally
		{
			// A failure after the response arrived still releases the connection.
			if (resp != null) resp.close();
		}
	    
		// retCode must have at least two slots: the status or byte count in [0] and the byte count
		// in [1].
		retCode[0] =ret;
		retCode[1] =size;
		return buffer;
	}
		
	/**
	 * Copies at most maxlen bytes into the caller's buffer and returns the number copied, or a
	 * negative code; e.g. a 5000-byte body with maxlen 4096 returns 4096 and drops the rest
	 * silently.
	 */
	@Override
	public int GetURLToBuffer(String requestUrl, byte[] buffer,int maxlen,int connectTimeout, int readTimeout)
	{
		requestUrl = MakeSecure(requestUrl);
		ResponseBody resp = null;
		int ret = -1;
		int size = 0;
		try 
		{
			clientProgress = newClientProgress(connectTimeout,readTimeout);
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(requestUrl);
			requestBuilder.addHeader("Accept-Encoding", "gzip");
			Request request = new Request(requestBuilder);
			long tStart = System.currentTimeMillis();
			Response response = clientProgress.newCall(request).execute();
			resp = response.body;
			long tEnd = System.currentTimeMillis();
			long tDelta = tEnd - tStart;			
			
			int code = response.code;
			// Parameters such as "; charset=utf-8" are dropped, so only type/subtype is compared. A body
			// without a content type counts as an unknown type.
			MediaType contentType = MediaType.parse(resp.contentType() == null ? "unknown/unknown" : resp.contentType().toString().split(";")[0].trim());
			switch (code)
			{
				case HttpURLConnection.HTTP_OK:
				{
					if ( contentType.equals(MediaType.parse("text/xml")) ||
						 contentType.equals(MediaType.parse("text/plain")) ||
						 contentType.equals(MediaType.parse("application/xml")) ||		
						 contentType.equals(MediaType.parse("application/json"))
						)
					{								
						String resString;
						if(isZipped(response))
						{
							resString = unzip(resp); 

						}
						else
						{
							resString = resp.string();
						}

						size = resString.getBytes().length;

						if (size > maxlen)
						{
							size = maxlen;
							
						}						
						System.arraycopy( resString.getBytes(), 0, buffer, 0, size);
						byte rez0 = buffer[0]; 
						byte rez1 = buffer[1]; 
						byte rez2 = buffer[2]; 
						byte rez3 = buffer[3]; 
						byte rez4 = buffer[4]; 
						byte rez5 = buffer[5]; 
						byte rez6 = buffer[6]; 
						byte rez7 = buffer[7]; 
						
						ret = size;
						response.close();
					}
					else
					{
						// Unlike GetURLToAllocedBuffer, binary/octet-stream is not in this list,
						// so such a body returns -1 here.
						if ( contentType.equals(MediaType.parse("application/octet-stream")) ||
							 contentType.equals(MediaType.parse("image/png")) ||
							 contentType.equals(MediaType.parse("image/jpeg")) ||
							 contentType.equals(MediaType.parse("image/gif"))
							) 
						{
							if(isZipped(response))
							{
								byte[] buffertmp = unzipByte(resp);
								size = buffertmp.length;
								if (size > maxlen)
								{
									size = maxlen;
									
								}
	
								System.arraycopy( buffertmp, 0, buffer, 0, size);
							}
							else
							{
								byte[] body = resp.bytes();
								size = body.length;
									
								if (size > maxlen)
								{
									size = maxlen;
									
								}
	
								System.arraycopy( body, 0, buffer, 0, size);
							}
													
							ret = size;
							response.close();
						}
						else
						{
							size = 0;
							ret =  -1;
							response.close();
						}
					}
				}
				break;
				// Only 404 maps to -7 here; a 504 falls to the default and gives -1.
				case HttpURLConnection.HTTP_NOT_FOUND:	 
				{
					size = 0;
					ret =  -7;
					response.close();
				}
				break;
				default:
				{
					size = 0;
					ret =  -1;
					response.close();
				}
			}
			// The finally block still runs after this return and closes the body; the catch blocks
			// instead fall through to the return at the end.
			return ret;
        } 
        catch (UnknownHostException e) 
        { 
        	e.toString();
			ret =  -6;
        }
        catch (SocketTimeoutException e) 
        { 
        	e.toString();
			ret =  -12;
        }
        catch (SecurityException e) 
        { 
        	e.toString();
			ret =  -12;			
        }
        catch (SSLHandshakeException e) 
        { 
        	e.toString();
			ret =  -12;
        }
        catch (IllegalArgumentException e) 
        {
        	e.toString();
			ret =  -6;
        }     
        catch (SocketException e) 
        {
        	e.toString();
			ret =  -12;
        }
		catch (Exception e) 
	    {
			e.toString();
			ret =  -1;
	    }
		finally
		{
			// A failure after the response arrived still releases the connection.
			if (resp != null) resp.close();
		}
	    return ret;
	}
	
	
	/**
	 * Uses the plain client without a progress listener and without setting Accept-Encoding, so
	 * OkHttp handles any gzip decoding itself; returns the number of bytes written, or -1 on a
	 * non-200 status or any exception.
	 */
	@Override
	public int GetURLToFile(String requestUrl,String tmpFile,int connectTimeout, int readTimeout)
	{
		requestUrl = MakeSecure(requestUrl);
		int ret=0;	
		client = newClient(connectTimeout, readTimeout);
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(requestUrl);
		Request request = new Request(requestBuilder);
		Response response = null;
		OutputStream output = null;
		try
		{
			response = client.newCall(request).execute();
			// An error page is not saved as the file.
			if (response.code != HttpURLConnection.HTTP_OK) return -1;
            InputStream is2 = response.body.byteStream();
            BufferedInputStream Bis = new BufferedInputStream(is2);
            
            // tmpFile is taken relative to the app's private files directory, and FileOutputStream
            // replaces any existing file of that name.
            String filePath = mActivity.getFilesDir().getAbsolutePath()+"/"+ tmpFile;
            
            output = new FileOutputStream(filePath);

            byte data[] = new byte[1024];
            int count;
            // Copies in 1024-byte chunks while summing the counts; a 2500-byte body is written as
            // 1024, 1024 and 452 bytes, returning 2500.
            while ((count = Bis.read(data, 0, 1024)) != -1) 
            {
                ret += count;
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            Bis.close();
            response.close();
		}
		catch(Exception e)
		{
			e.toString();
			return -1;
		}
		finally
		{
			// The file and the connection are released on a failure midway as well.
			if (response != null) response.close();
			if (output != null)
			{
				try { output.close(); } catch (IOException e) { e.toString(); }
			}
		}
		return ret;
	}

	
	/**
	 * Unlike the other methods, failures of the request itself propagate to the caller as
	 * exceptions; the HTTP status only decides between a body and null.
	 */
	@Override
	public byte[]  PostOrGetMessage(String requestUrl, byte[] data, int reserved, int fMimetype, int connectTimeout, int readTimeout, int requestPattern) throws Exception
	{
		byte[] ret = null;
		requestUrl = MakeSecure(requestUrl);
		client = newClient(connectTimeout, readTimeout);
		Request request;
        
		String mime = "application/json";
		// Type 1 sends the data as octet-stream; any other value sends it as JSON.
		if (fMimetype == 1) 
		{
			mime = "application/octet-stream";			
		}		
		
       	if (mUseAndroidProxy)
       	{
       		// send through the proxy as <proxy>?api=<encoded rest of the URL>&domain=<encoded start of the URL up to the host>
			int sepPos=requestUrl.indexOf("games.example") +14;
			
			String domain  =requestUrl.substring(0, sepPos );
			String api = requestUrl.substring(sepPos);
			
			
			// Both parts are URL-encoded as UTF-8 so slashes, question marks and ampersands inside
			// them cannot break the proxy's query string.
			requestUrl = mAndroidProxyUrl + "?api=" + URLEncoder.encode(api, "UTF-8");
			requestUrl += "&domain=" + URLEncoder.encode(domain, "UTF-8");
			

		}
		
		
		// The body is always built but is attached only when the request is a POST.
		RequestBody postBody = RequestBody.create(data,MediaType.parse(mime));

		// request pattern 0 is a POST, anything else a GET
		if (requestPattern == 0)
		{
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(requestUrl);
			requestBuilder.post(postBody);
 			request = new Request(requestBuilder);		
		}
		else
		{
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(requestUrl);
 			request = new Request(requestBuilder);			
		}
		long tStart = System.currentTimeMillis();
		final Response response = client.newCall(request).execute();
		ResponseBody resp = response.body;
		int code = response.code;
		long tEnd = System.currentTimeMillis();
		long tDelta = tEnd - tStart;
		
		MediaType contentType = resp.contentType();
		long contentLength = resp.contentLength();
		switch (code)
		{
			case HttpURLConnection.HTTP_OK:
			{
				// A POST returns raw bytes directly, or base64-decoded bytes through the proxy; a
				// GET returns the text re-encoded with the default charset.
				if (requestPattern == 0)
				{
		    		if (mUseAndroidProxy)
		    		{
		    			// the proxy returns the body base64 encoded
		    			String resString = resp.string();
						try {
							// On a decode failure ret stays null.
							ret = android.util.Base64.decode(resString,android.util.Base64.DEFAULT);
						} 
						catch (Exception e) 
						{
							e.toString();
						}
						
		    			response.close();
						if (ret != null && ret.length >= 7)
						{
							byte rez0 = ret[0]; 
							byte rez1 = ret[1]; 
							byte rez2 = ret[2]; 
							byte rez3 = ret[3]; 
							byte rez4 = ret[4]; 
							byte rez5 = ret[5]; 
							byte rez6 = ret[6]; 
						}
						
		    			return ret;
		    		}
		    		else
		    		{
			    		byte[] resStringAsByte = resp.bytes();
		    			response.close();
		    			
		    			return resStringAsByte;
		    		}
				}
				else
				{												
					String resString;						
					resString = resp.string();
					byte[] resStringAsByte = resString.getBytes();
					response.close();
					return resStringAsByte;
				}
			}
			// A 404 and every other non-200 status both return null, so the caller cannot tell
			// them apart.
			case HttpURLConnection.HTTP_NOT_FOUND:	 
			{
				response.close();
				return null;
			}
			default:
			{
				response.close();
				return null;
			}
		}
	}
}
