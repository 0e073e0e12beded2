package com.solneren.android.core;

import androidx.annotation.Nullable;

import da.a0_2;
import da.b0;
import da.d0;
import da.e0;
import da.l0;
import da.m0;
import da.n0;
import da.r0;
import da.x_2;
import da.y;
import da.z_2;

import ea.f;

import f2.b_2;

import ia.h_2;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import kotlin.collections.o;

import ta.c0;
import ta.g;
import ta.h0;
import ta.i_2;
import ta.r_2;

public class PDServerOK extends PDServer{
	
	private static final String TAG = "#PDSERVEROK:";
	private boolean isZipped(n0 response){
		String header = response.f.a("Content-Encoding");
		// The constant is on the left, so a null header yields false instead of throwing.
		if ("gzip".equalsIgnoreCase(header)) {
			return true;
		}

		return false;
	}
	
	 public interface ProgressListener {
	        void update(long bytesRead, long contentLength, boolean done);
	 }

	 public static class ProgressResponseBody extends r0 {

	        private final r0 responseBody;
	        private final ProgressListener progressListener;
	        private i_2 bufferedSource;

	        public ProgressResponseBody(r0 responseBody, ProgressListener progressListener) {
	            this.responseBody = responseBody;
	            this.progressListener = progressListener;
	        }

	        @Override 
	        public z_2 contentType() {
	            return responseBody.contentType();
	        }

	        @Override 
	        public long contentLength() {
	            return responseBody.contentLength();
	        }

	        @Override 
	        public i_2 source() {
	            // Cached so every caller reads the same wrapped source. A second wrap would count
	            // the same bytes again.
	            if (bufferedSource == null) {
	                bufferedSource = o.h(source(responseBody.source()));
	            }
	            return bufferedSource;
	        }

	        private h0 source(h0 source) {
	            return new ta.o(source) {
	                long totalBytesRead = 0L;

	                @Override 
	                public long read(g sink, long byteCount) throws IOException {
	                    long bytesRead = super.read(sink, byteCount);
	                    // read() returns the number of bytes read, or -1 if this source is exhausted.
	                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
	                    // Called on every read. The read that returns -1 reports done as true with
	                    // the total unchanged.
	                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
	                    return bytesRead;
	                }
	            };
	        }
	 }
	@Nullable
	private String unzip(r0 zipped)
	{	
		// Returns null on any read or decompression failure. Callers then fail on the null and end
		// in their generic catch with -1.
		String ret = null;
		try {
			r_2 gzSrc = new r_2( zipped.source() );
			c0 realBuff = o.h(gzSrc);
			// pull the whole decompressed stream into the buffer
			realBuff.b.o(realBuff.a);
			ret = realBuff.b.readUtf8();
		} 
		catch (IOException e) 
		{
			ret= null;
			e.toString();
		}
		
		return ret;
	}	
	
	@Nullable
	private byte[] unzipByte(r0 zipped)
	{	
		byte[] ret = null;	
		try {
			r_2 gzSrc = new r_2( zipped.source() );
			i_2 buff = o.h(gzSrc);
			ret = buff.readByteArray();
		} 
		catch (IOException e) 
		{
			ret = null;
			e.toString();
		}
		
		return ret;
	}	
	
	b0 client=null;
	b0 clientProgress=null;
	
			
	private b0 newClient(int connectTimeout, int readTimeout)
	{
    	// Built only once per instance. Later calls get the same object, and their timeout
    	// arguments have no effect.
    	if (null == client)
    	{
			a0_2 builder = new a0_2();
			builder.a(connectTimeout, TimeUnit.SECONDS); // connect timeout
			builder.z = f.b(readTimeout, TimeUnit.SECONDS); // write timeout
			builder.b(readTimeout, TimeUnit.SECONDS); // read timeout
			builder.f_2 = true; // retry on connection failure
			client = new b0(builder);
    	}	
    	return client;
	}
	
	private b0 newClientProgress(int connectTimeout, int readTimeout)
	{
		final ProgressListener progressListener = new ProgressListener()
		{
			private long bytesReadLast= 0;
		    @Override public void update(long bytesRead, long contentLength, boolean done) 
		    {
		    	// report only the bytes received since the previous update; the final (done) read adds
		    	// none and resets the baseline, since the next download counts again from 0
		    	if ( !done && (bytesRead- bytesReadLast) > 0 ) mActivity.getNativeMethods().ANDSetDownloaded((int)(bytesRead- bytesReadLast)); 
		      	bytesReadLast= done ? 0 : bytesRead;
		    }
		};	
		
    	// Built only once per instance. Later calls reuse it, so their timeouts are ignored and
    	// the interceptor keeps the listener created on the first call.
    	if (null == clientProgress)
    	{
			a0_2 builder = new a0_2();
			builder.a(connectTimeout, TimeUnit.SECONDS); // connect timeout
			builder.z = f.b(readTimeout, TimeUnit.SECONDS); // write timeout
			builder.b(readTimeout, TimeUnit.SECONDS); // read timeout
			builder.f_2 = true; // retry on connection failure
			// wrap every response body so the download progress gets reported
			builder.d.add(new y() {
	            @Override
	            public n0 intercept(x_2 chain) throws IOException
	            {
	                e0 request = ((h_2) chain).e;
	                n0 originalResponse = ((h_2) chain).b(request);
	                m0 responseBuilder = originalResponse.h();
	                responseBuilder.g_2 = new ProgressResponseBody(originalResponse.g_2, progressListener);
	                return responseBuilder.a();
	            }
	        });
			clientProgress = new b0(builder);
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
		// retCode needs at least two slots: [0] receives the size or a negative code, and [1] the
		// byte count. The returned array stays the one-byte zero placeholder when no body was
		// read.
		requestUrl = MakeSecure(requestUrl);
		r0 resp = null;
		byte[] buffer = new byte[1];
		buffer[0] = 0;
		int size = 0;
		// This is only a starting value; every case and catch below overwrites it.
		int ret = -6;
		// Failures are mapped to codes in the catches below. The specific catches must stay ahead
		// of catch (Exception), or Java rejects them as unreachable.
		try 
		{
			clientProgress = newClientProgress(connectTimeout,readTimeout);
			d0 requestBuilder = new d0();
			requestBuilder.f(requestUrl);
			requestBuilder.a("Accept-Encoding", "gzip");
			e0 request = new e0(requestBuilder);
			long tStart = System.currentTimeMillis();
			n0 response = clientProgress.b(request).e();
			resp = response.g_2;
			long tEnd = System.currentTimeMillis();

			int code = response.d;
			// Parameters such as "; charset=utf-8" are dropped, so only type/subtype is compared. A body
			// without a content type counts as an unknown type.
			z_2 contentType = b_2.r(resp.contentType() == null ? "unknown/unknown" : resp.contentType().toString().split(";")[0].trim());
			
			switch (code)
			{
				case 200:
				{
					if ( contentType.equals(b_2.r("text/xml")) ||
						 contentType.equals(b_2.r("text/plain")) ||
						 contentType.equals(b_2.r("application/xml")) ||		
						 contentType.equals(b_2.r("application/json"))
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

						// getBytes uses the platform default charset, so size counts encoded
						// bytes, not characters.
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
						
						ret = size;
						response.close();
					}

					else
					{
						if ( contentType.equals(b_2.r("binary/octet-stream")) 
							 || 
							 contentType.equals(b_2.r("application/octet-stream")) 
							 ||
							 contentType.equals(b_2.r("image/png")) 
							 ||
							 contentType.equals(b_2.r("image/jpeg"))
							 ||
							 contentType.equals(b_2.r("image/gif"))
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
							size = 0;
							ret =  -1;
							response.close();
						}
					}
				}
				break;

				case 404:	 
				{
					size = 0;
					ret =  -7;
					response.close();
				}
				break;
				// A gateway timeout is reported the same way as a missing resource.
				case 504:	 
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
	    
		retCode[0] =ret;
		retCode[1] =size;
		return buffer;
	}
		
	@Override
	public int GetURLToBuffer(String requestUrl, byte[] buffer,int maxlen,int connectTimeout, int readTimeout)
	{
		requestUrl = MakeSecure(requestUrl);
		r0 resp = null;
		int ret = -1;
		int size = 0;
		try 
		{
			clientProgress = newClientProgress(connectTimeout,readTimeout);
			d0 requestBuilder = new d0();
			requestBuilder.f(requestUrl);
			requestBuilder.a("Accept-Encoding", "gzip");
			e0 request = new e0(requestBuilder);
			long tStart = System.currentTimeMillis();
			n0 response = clientProgress.b(request).e();
			resp = response.g_2;
			long tEnd = System.currentTimeMillis();
			long tDelta = tEnd - tStart;			
			
			int code = response.d;
			// Parameters such as "; charset=utf-8" are dropped, so only type/subtype is compared. A body
			// without a content type counts as an unknown type.
			z_2 contentType = b_2.r(resp.contentType() == null ? "unknown/unknown" : resp.contentType().toString().split(";")[0].trim());
			switch (code)
			{
				case 200:
				{
					if ( contentType.equals(b_2.r("text/xml")) ||
						 contentType.equals(b_2.r("text/plain")) ||
						 contentType.equals(b_2.r("application/xml")) ||		
						 contentType.equals(b_2.r("application/json"))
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

						// The body is cut to maxlen without notice, and the return value is the
						// copied count. buffer must be at least maxlen long, otherwise a larger
						// body makes the copy throw and -1 is returned.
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
						// Unlike GetURLToAllocedBuffer, binary/octet-stream is not accepted here
						// and falls through to -1.
						if ( contentType.equals(b_2.r("application/octet-stream")) ||
							 contentType.equals(b_2.r("image/png")) ||
							 contentType.equals(b_2.r("image/jpeg")) ||
							 contentType.equals(b_2.r("image/gif"))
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
				case 404:	 
				{
					size = 0;
					ret =  -7;
					response.close();
				}
				break;
				// There is no 504 case here, so a gateway timeout returns -1 rather than -7.
				default:
				{
					size = 0;
					ret =  -1;
					response.close();
				}
			}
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
	
	
	@Override
	public int GetURLToFile(String requestUrl,String tmpFile,int connectTimeout, int readTimeout)
	{
		requestUrl = MakeSecure(requestUrl);
		int ret=0;	
		// Unlike the buffer methods, no Accept-Encoding header is set here, and the body is
		// written without unzipping.
		client = newClient(connectTimeout, readTimeout);
		d0 requestBuilder = new d0();
		requestBuilder.f(requestUrl);
		e0 request = new e0(requestBuilder);
		n0 response = null;
		OutputStream output = null;
		try
		{
			response = client.b(request).e();
			// An error page is not saved as the file.
			if (response.d != 200) return -1;
            InputStream is2 = response.g_2.byteStream();
            BufferedInputStream Bis = new BufferedInputStream(is2);
            
            // The file is created or overwritten in the app's files directory. On a failure
            // midway, -1 is returned and the partial file is left in place.
            String filePath = mActivity.getFilesDir().getAbsolutePath()+"/"+ tmpFile;
            
            output = new FileOutputStream(filePath);

            byte data[] = new byte[1024];
            int count;
            while ((count = Bis.read(data, 0, 1024)) != -1) 
            {
                // The return value is the total bytes written, 0 for an empty body.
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

	
	@Override
	public byte[]  PostOrGetMessage(String requestUrl, byte[] data, int reserved, int fMimetype, int connectTimeout, int readTimeout, int requestPattern) throws Exception
	{
		byte[] ret = null;
		requestUrl = MakeSecure(requestUrl);
		client = newClient(connectTimeout, readTimeout);
		e0 request;
        
		String mime = "application/json";
		// Any value other than 1 sends JSON.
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
			
			
			requestUrl = mAndroidProxyUrl + "?api=" + URLEncoder.encode(api, "UTF-8");
			requestUrl += "&domain=" + URLEncoder.encode(domain, "UTF-8");
			

		}
		
		
		// The body is built for both patterns but only attached when posting.
		l0 postBody = l0.create(data,b_2.r(mime));

		// request pattern 0 is a POST, anything else a GET
		if (requestPattern == 0)
		{
			d0 requestBuilder = new d0();
			requestBuilder.f(requestUrl);
			requestBuilder.e(postBody);
 			request = new e0(requestBuilder);		
		}
		else
		{
			d0 requestBuilder = new d0();
			requestBuilder.f(requestUrl);
 			request = new e0(requestBuilder);			
		}
		long tStart = System.currentTimeMillis();
		final n0 response = client.b(request).e();
		r0 resp = response.g_2;
		int code = response.d;
		long tEnd = System.currentTimeMillis();
		long tDelta = tEnd - tStart;
		
		z_2 contentType = resp.contentType();
		long contentLength = resp.contentLength();
		switch (code)
		{
			case 200:
			{
				if (requestPattern == 0)
				{
		    		if (mUseAndroidProxy)
		    		{
		    			// the proxy returns the body base64 encoded
		    			String resString = resp.string();
						try {
							// Flag 0 is Base64.DEFAULT. On a decode failure ret stays null.
							ret = android.util.Base64.decode(resString,0);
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
					// The GET path returns the decoded text re-encoded with the platform default
					// charset rather than the raw body bytes.
					byte[] resStringAsByte = resString.getBytes();
					response.close();
					return resStringAsByte;
				}
			}
			case 404:	 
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
