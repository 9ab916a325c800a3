/*
 * Runs MJPEG capture on one background thread that onStart creates. That thread calls init, then
 * calls loop again and again until onStop sets m_wait, clearing m_collecting before each call. The
 * worker and onStop coordinate only through the volatile flags m_wait, m_collecting and m_join,
 * with onStop polling until the worker reports m_join. Each frame loop reads is checked for a JPEG
 * start marker and counted in m_frame_rate. loop2 and loop3 are alternative readers: one polls
 * single snapshots and the other reads through an HTTP client. Failure and retry counters are
 * public and are also exposed through getters.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Pulls MJPEG frames from the camera address on a worker thread and passes decoded bitmaps to
 * the IpcamMonitor, or draws them itself when stream_method is 0.
 */
public class VideoWidget extends View {
	private Paint m_paint;
	/**
	 * Set true when a reader starts and cleared by onStop; every read loop checks it, so clearing
	 * it ends streaming once the current blocking read returns or times out.
	 */
	private volatile boolean m_collecting;
  private int bufferSize = 16000;
	private byte[] videotemp = null;

	/**
	 * While false, the worker thread keeps restarting loop; the constructor and onStop set it
	 * true, and onStart sets it false.
	 */
	private volatile boolean m_wait;
	/**
	 * True whenever no worker is running. The constructor sets it so that onStop called before
	 * onStart returns at once. The worker clears it after init and sets it again on exit.
	 */
	private volatile boolean m_join;
	private Context m_context;
	/**
	 * Size of the drawn image, also used as the view's minimum width and height.
	 */
	private int m_w, m_h;
	private String m_url;
  private String m_uid;

	private URL m_stream;
	private String m_appName;
	private boolean m_isDefunct;
	private Object m_docBase;
	private int m_retryCount;
	/**
	 * Pause in milliseconds before reconnecting after a failed connection; init sets it to 100.
	 */
	private int m_retryDelay;
	private boolean m_next;
	private boolean m_end;
	private boolean m_debug;
	private int m_imgidx;
	private static final int IMG_FLUFF_FACTOR = 1;

	private int project_type;

	/**
	 * Incremented once per frame that passes the reader's checks; read through GetFrameRate.
	 */
	public int m_frame_rate = 0;

	private int m_protocol;
	private Bitmap m_cur_bg;
	private String m_userpassEncoded;
	private IpcamMonitor m_monitor = null;
	private MyCamera m_Camera = null;
	private Object m_reporter;
	private DataInputStream m_inputStream = null;

	/**
	 * Counts full-length bodies that do not start with the JPEG marker.
	 */
	public int m_fail_num_1 = 0;
	/**
	 * Counts frames whose header gave a positive length that was not read, that is, a length
	 * larger than the buffer.
	 */
	public int m_fail_num_2 = 0;

	/**
	 * Static, so each new widget replaces the queue seen by every instance.
	 */
	private static Queue<byte[]> frameQueue;
	private long m_startTime;
	
	public int m_retry_num = 0;
	public int m_enable_audio = 0;
	/**
	 * Most recent bitmap decoded for the monitor; it is null after a failed decode. snapshot()
	 * returns it.
	 */
	private Bitmap LastFrame = null;
	
	/**
	 * 1 decodes frames and passes them to m_monitor; 0 decodes them for this view's own onDraw
	 * through updateImage.
	 */
	private int stream_method = 1;

	public boolean isActive()
	{
		return m_collecting;
	}

  public VideoWidget(Context context, String address, String uid, int w, int h, int protocol, int enable_audio) {
		super(context);
		m_context = context;
		m_wait = true;
		m_url = address;
		m_w = w;
		m_h = h;
		m_cur_bg = null;
		m_monitor = null;
		m_Camera = null;
		
		LastFrame = null;

		project_type = 0; // normal
		m_join = true;
		m_paint = new Paint();
		setMinimumWidth(m_w);
		setMinimumHeight(m_h);

		m_protocol = protocol;		
		m_enable_audio = enable_audio;

		frameQueue = new LinkedList<byte[]>();
	}

 	/**
 	 * Trims the queue to at most three frames, discarding the oldest, then removes and returns the
 	 * oldest one left; an empty queue gives null. Example: with five queued frames, two are
 	 * dropped, the third-oldest is returned and two remain.
 	 */
 	public byte[] GetVideoFrame()
	{

		while ( frameQueue.size() > 3 )
			frameQueue.poll();			
		return frameQueue.poll();

	}
	
	public int GetFrameRate()
	{
		return m_frame_rate;
	}
	
	public int GetFrameFail_1()
	{
		return m_fail_num_1;
	}
	
	public int GetFrameFail_2()
	{
		return m_fail_num_2;
	}

	public int GetFrameRetry()
	{
		return m_retry_num;
	}
	
	/**
	 * Starts the worker; m_wait is cleared first so that the worker's loop condition already holds
	 * when the thread runs.
	 */
	public void onStart() {
  	VideoWidget widget = this;

		m_wait = false;
		new Thread() {
			public void run() {
				init();
				m_join = false;
				
				// loop returns after a stop request or an escaped exception, and this outer loop
				// calls it again unless onStop has set m_wait. m_collecting is reset before each
				// call, and loop sets it true itself.
				while (!m_wait) {
					try {
						m_collecting = false;
						loop(widget);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				m_join = true;
			}
		}.start();
	}

	/**
	 * Blocks the caller, polling every 100 ms, until the worker sets m_join. A read blocked on the
	 * socket can hold it for up to the 2 s read timeout plus the retry pause.
	 */
	public void onStop() {
		m_wait = true;
		m_collecting = false;
		while (!m_join) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Centres an m_w by m_h image in the view. In an 800 by 600 view with a 640 by 480 image, px
	 * is 80 and py is 60, so the destination runs from (80, 60) to (720, 540). Without an image,
	 * the whole view is filled black.
	 */
	protected void onDraw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();

		int px = (w - m_w) / 2;
		int py = (h - m_h) / 2;

		if (m_cur_bg != null) {

			Rect dest = new Rect(px, py, m_w + px, m_h + py);
			m_paint.setColor(Color.WHITE);
			canvas.drawRect(dest, m_paint);
			canvas.drawBitmap(m_cur_bg, null, dest, m_paint);
		} else {
			Rect r = new Rect(0, 0, w, h);
			m_paint.setColor(Color.BLACK);
			canvas.drawRect(r, m_paint);
			m_paint.setColor(Color.WHITE);
			m_paint.setTextSize(24);
		}
	}

	/**
	 * Runs on the worker thread before streaming; a malformed m_url leaves m_stream null.
	 */
	public void init() {

		m_end = false;
		try {
			m_stream = new URL(m_url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			m_stream = null;
		}
		m_appName = "mjpegplayer";
		m_isDefunct = false;
		m_docBase = "";
		m_retryCount = 3;
		m_retryDelay = 100;
		m_debug = false;
	}

	/**
	 * On a malformed address, m_stream keeps its previous value while m_url still takes the new
	 * string.
	 */
	public void setURL(String url) {
		m_url = url;
		try {
			m_stream = new URL(m_url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		m_next = true;
	}

	/**
	 * Parses only the leading decimal digits and stops at the first other character: "45210\r"
	 * gives 45210, and text with no leading digit gives 0. There is no overflow check, so more
	 * than ten digits wrap around.
	 */
	public int IntegerValueOf(String sValue) {
		int value = 0;
		int len = sValue.length();

		for (int i = 0; i < len; i++) {
			if ((sValue.charAt(i) >= '0') && (sValue.charAt(i) <= '9')) {
				value *= 10;
				value += (sValue.charAt(i) - '0');
			} else {
				break;
			}
		}
		return value;
	}
	
	/**
	 * Without a monitor, frames on the stream_method 1 path are still counted but not decoded.
	 */
	public void setMonitor(IpcamMonitor monitor, MyCamera mCamera) {
		m_monitor = monitor;
		m_Camera = mCamera;
	}
	
	/**
	 * Connects through an HTTP client with a 2 s connect timeout and a 20 s read timeout. It then
	 * reads frames from MjpegInputStream until streaming stops or 31 reads in a row return no
	 * bitmap, after which it reconnects. A 401 reply or a failed request waits m_retryDelay before
	 * the next attempt.
	 */
	public void loop3(final VideoWidget owner) throws IOException {		
		Log.i("video", "Begining streaming");
		m_collecting = true;
		while (m_collecting) {
			// Try connecting to the webcam
			MjpegInputStream mIn = null;
			// Counts every connection attempt, the first one included.
			m_retry_num++;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(
					httpclient.getParams(), 2000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(),
					20000);
			Log.d("MJPEG", "1. Sending http request");
			
			try 
			{
				HttpResponse res;
				if ( project_type == 1 )
				{
					res = httpclient.execute(new HttpGet(URI
							.create("http://192.168.1.1/video1-2.mjpg")));
				}
				else
				{
					res = httpclient.execute(new HttpGet(URI
							.create("http://" + Utility.camera_address + ":8088/?action=stream")));
				}
				Log.d("MJPEG", "2. Request finished, status = "
						+ res.getStatusLine().getStatusCode());
				if (res.getStatusLine().getStatusCode() == 401) {
					// You must turn off camera User Access Control
					// before this will work
					mIn = null;
				} else {
					mIn = new MjpegInputStream(res.getEntity().getContent());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.d("MJPEG", "Request failed-ClientProtocolException",
						e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("MJPEG", "Request failed-IOException", e);
			}

			// Have a fail safe built in
			if (mIn != null) {
				int fail_count = 0;
				// Read the video stream
				while (m_collecting && fail_count <= 30) {
					Bitmap bmp = mIn.readMjpegFrame(1);
					if ( bmp != null )
					{
						m_frame_rate++;
						LastFrame = bmp;
						if (m_monitor != null)
						{
							m_monitor.UpdateImage(bmp);
						}
						fail_count = 0;
					}
					else
					{
						fail_count++;
					}
				}
				
			} else {
				try {
					Thread.sleep(m_retryDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		m_join = true;
	}
	
	/**
	 * Main reader used by onStart. Any exception that escapes the inner handler, such as an
	 * interruption during the retry pause, is printed; then comes a 1 s pause and a return, and
	 * the worker calls loop again unless it is stopping.
	 */
	public void loop(final VideoWidget owner) throws IOException {
		try {
			Log.i("video", "Begining streaming");
			m_collecting = true;
			
			// m_wait too: onStop may have cleared m_collecting just before it was set above.
			while (m_collecting && !m_wait) {
				try (Socket m_sock = new Socket())
				{
					
					m_retry_num++;
					if ( project_type == 1 )
					{
						// A connection attempt gives up after 2 s with an IOException, which leads
						// to the retry pause below.
						m_sock.connect(new InetSocketAddress("192.168.1.1", 80), 2000);
					}
					else
					{
						m_sock.connect(new InetSocketAddress(Utility.camera_address, 8088), 2000);
					}
					// A 2 s read timeout throws an IOException, caught below, which closes the
					// socket, waits m_retryDelay and reconnects.
					m_sock.setSoTimeout(2000);
					OutputStream out = m_sock.getOutputStream();
					InputStream in = m_sock.getInputStream();

					String cmd;
					if ( project_type == 1 )
					{
						cmd = String.format("GET /video0-2.mjpg HTTP/1.0\n\n");
					}
					else
					{
						cmd = String.format("GET /?action=stream HTTP/1.0\n\n");
					}
					out.write(cmd.getBytes());

					// readLine and readFully share this buffered stream, so header lines and image
					// bytes are consumed from the same buffer in order.
					m_inputStream = new DataInputStream(
							new BufferedInputStream(in));

					while (m_collecting) {
						// Holds one image of at most 240 * 1280 = 307200 bytes and is reused for
						// every frame read on this connection.
						byte[] m_buf = new byte[240 * 1280];
						String response = "";
						int jpegLength = 0;
						int already_read = 0;
						
						// Skips lines until a part header naming image/jpeg; the lines that follow
						// are then parsed as that part's headers.
						while ((response = m_inputStream.readLine()) != null && m_collecting) {
							if (response.contains("image/jpeg")) {
								already_read = 0;
								response = m_inputStream.readLine();
								// Expects the very next line to be the length header.
								// substring(16) drops the 16 characters of "Content-Length: ", so
								// "Content-Length: 45210" yields 45210. The blank separator line
								// after it is then read, so the body starts next.
								if (response.length() > 17 && response.contains("Content-Length:")) {
									Log.i("video", response);
									String sLength = response.substring(16);
									jpegLength = IntegerValueOf(sLength);
									response = m_inputStream.readLine();

								}
								else
								{
									// With no usable length header, the body is not read, and its
									// bytes are scanned as text until the next image/jpeg line.
									jpegLength = 0;
								}
								
								// A length larger than the buffer skips the read, and that frame
								// is then counted in m_fail_num_2 below.
								if ( jpegLength > 0 && jpegLength <= m_buf.length )
								{
									// readFully blocks until all bytes arrive; a closed stream or
									// the 2 s timeout throws, which triggers a reconnect.
									m_inputStream.readFully(m_buf, 0, jpegLength);
									already_read = jpegLength;

									String read_num = String.format("already_read = %d, jpegLength = %d\n\n", already_read, jpegLength);
									System.out.println(read_num);
									
								}
								
								if ( already_read > 0 && already_read == jpegLength )
								{
									int iOffset = 0;

									if ( project_type == 1 )
									{
									}

									// 0xFF 0xD8 is the JPEG start-of-image marker; frames without
									// it are counted as failures rather than decoded.
									if (m_buf[iOffset + 0] == (byte) 0xff
											&& m_buf[iOffset + 1] == (byte) 0xd8) {
										m_frame_rate++;
										if ( stream_method == 0 )
										{
											// updateImage decodes on this thread before posting,
											// so the next frame can overwrite m_buf.
											updateImage(null, m_buf,
													already_read);
										}
										else
										{
											if (m_monitor != null)
											{
												// Decoding happens on the worker thread; a failed
												// decode returns null, which leaves LastFrame null
												// and skips the monitor.
												Bitmap bmp = BitmapFactory.decodeByteArray(m_buf, 0, already_read);
												LastFrame = bmp;
												if ( bmp != null )
													m_monitor.UpdateImage(bmp);
											}
										}
									}
									else
									{									
										Log.i("video", "image error");
										m_fail_num_1++;
									}
								}
								else if ( jpegLength > 0 )
								{
									String read_num = String.format("Error already_read = %d, jpegLength = %d\n\n", already_read, jpegLength);
									System.out.println(read_num);
                  Log.i("video", "image error 2");
									m_fail_num_2++;
								}
							}
						}
						// null: the server closed the stream, so reconnect
						if (response == null)
							break;
					}
	
					in.close();
					out.close();
					m_inputStream.close();
					m_sock.close();
				} 
				catch (IOException e) {
					// Waits before reconnecting; the loop condition is rechecked afterwards, so a
					// stop request made in the meantime ends the loop.
					Thread.sleep(m_retryDelay);
				}
			}
		} catch ( Exception e ) {
			try {
				e.printStackTrace();
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}	


/**
 * Polls single snapshots. Each pass opens a new connection, requests one image and reads its body
 * until the server closes the connection or the buffer fills. It then hands the image on as loop
 * does, but without the start-marker check.
 */
public void loop2(final VideoWidget owner) throws IOException {
		try {
			Log.i("video", "Begining streaming");
			m_collecting = true;

			while (m_collecting) {
				try (Socket m_sock = new Socket())
				{
					m_sock.connect(new InetSocketAddress(Utility.camera_address, 8088), 2000);
					m_sock.setSoTimeout(2000);
					
					if ( m_sock != null )
					{
						OutputStream out = m_sock.getOutputStream();
						InputStream in = m_sock.getInputStream();

						String cmd;
						cmd = String.format("GET /?action=snapshot HTTP/1.0\n\n");
						out.write(cmd.getBytes());

						m_inputStream = new DataInputStream(in);

						String response = "";
						int already_read = 0;
						
						byte[] m_buf = new byte[240 * 1280];

						// Once the image body has been read to the end of the stream, this
						// readLine returns null, which ends the pass.
						while ((response = m_inputStream.readLine()) != null) {
									
							if (response.contains("image/jpeg")) {
								// skip the header line that follows the content type
								m_inputStream.readLine();
								already_read = 0;
								int count;
								// read the image body until the server closes the connection
								while (already_read < m_buf.length
										&& (count = m_inputStream.read(m_buf, already_read, Math.min(10240, m_buf.length - already_read))) >= 0)
								{
									already_read += count;
								}
							}
						}

						// already_read holds the byte count of the last image part seen; zero
						// means no image came back on this connection.
						if ( already_read > 0 )
						{
							m_frame_rate++;
							if ( stream_method == 0 )
							{
								updateImage(null, m_buf, already_read);
							}
							else
							{
								videotemp = new byte[already_read];
								if (m_monitor != null)
								{
									Bitmap bmp = BitmapFactory.decodeByteArray(m_buf, 0, already_read);
									LastFrame = bmp;
									if ( bmp != null )
										m_monitor.UpdateImage(bmp);
								}
							}
						}

						in.close();
						out.close();
						m_inputStream.close();
						m_sock.close();
					}
				} 
				catch (IOException e) {
					Thread.sleep(m_retryDelay);
				}
			}
			
			m_join = true;
		} catch ( Exception e ) {
			try {
				e.printStackTrace();
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		m_join = true;
	}
	

	/**
	 * Builds names of the form M, four-digit year, two-digit month and day, underscore, two-digit
	 * hour, minute and second, then .jpg. Calendar's MONTH is zero-based, hence the + 1.
	 */
	private static String getFileNameWithTime() {
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSec = c.get(Calendar.SECOND);
		int mMilSec = c.get(Calendar.MILLISECOND);
		StringBuffer sb = new StringBuffer();
		sb.append('M');
		sb.append(mYear);
		if (mMonth < 10) {
			sb.append('0');
		}
		sb.append(mMonth);
		if (mDay < 10) {
			sb.append('0');
		}
		sb.append(mDay);
		sb.append('_');
		if (mHour < 10) {
			sb.append('0');
		}
		sb.append(mHour);
		if (mMinute < 10) {
			sb.append('0');
		}
		sb.append(mMinute);
		if (mSec < 10) {
			sb.append('0');
		}
		sb.append(mSec);
		sb.append(".jpg");

		return sb.toString();
	}

	/**
	 * Returns true only when the whole frame was written and the file closed. A null or empty name
	 * returns false at once. Any exception, including one from a null frame, closes the stream and
	 * returns false.
	 */
	private boolean saveImage(String fileName, byte[] frame) {
		if (fileName == null || fileName.length() <= 0) {
			return false;
		}

		boolean bOK = false, bErr = false;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(fileName, false); // If file exists,
															// overwrites.

			fos.write(frame);
			fos.flush();

			fos.close();
			fos = null;

			bOK = true;
			return bOK;
		} catch (Exception ex) {
			bOK = false;
			bErr = true;
			System.out.println("saveImage(.): " + ex.getMessage());
		} finally {
			if (bErr) {
				try {
					if (fos != null) {
						fos.close();
						fos = null;
					}
				} catch (IOException ex1) {
					ex1.printStackTrace();
				}
			}
		}
		return bOK;
	}


	public Bitmap snapshot() {
		return LastFrame;
	}
		
	/**
	 * Saves the given JPEG bytes as a timestamped file under Snapshot/<camera UID> in external
	 * storage; without a camera, nothing is written.
	 */
	private void snapshotAction(byte[] frame) {
		if (m_Camera != null) {
			File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
			File targetFolder = new File(rootFolder.getAbsolutePath() + "/" + m_Camera.getUID());
			// mkdir creates one level only, so the root folder must exist before the per-camera
			// folder; a failure here shows up as a failed save below.
			if (!rootFolder.exists()) try { rootFolder.mkdir(); } catch (SecurityException ex) { }
			if (!targetFolder.exists()) try { targetFolder.mkdir(); } catch (SecurityException ex) { }

			String fileName = targetFolder.getAbsoluteFile() + "/" + getFileNameWithTime();
			if (frame != null && saveImage(fileName, frame)) {
				Log.i("video", "Save Image True");
			} else {
				Log.i("video", "Save Image False");
			}
		} else {
			Log.i("video", "No Camera");
		}
	}

	/**
	 * Decodes on the calling thread and posts only the assignment and invalidate to the UI thread,
	 * where view state must change. m_context must be an Activity. A null img, or bytes that fail
	 * to decode, leave the view showing its black background.
	 */
	private void updateImage(final String ContentType, final byte[] img, final int length) {

			if (img == null) {

				((Activity) (m_context)).runOnUiThread(new Runnable() {
					public void run() {

						m_cur_bg = null;
						invalidate();
					}
				});
			} else {
				final Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0,
						length);
				((Activity) (m_context)).runOnUiThread(new Runnable() {
					public void run() {

						m_cur_bg = bitmap;
						invalidate();
					}
				});
			}



	}
}
