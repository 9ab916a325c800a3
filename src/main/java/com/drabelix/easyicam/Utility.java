/*
 * Drives a camera's web interface by sending hand-built HTTP/1.0 GET requests over raw sockets,
 * and also offers Android helpers for Wi-Fi, MAC and IP lookup and for file reading. Each camera
 * call is synchronized on the class and resets shared static state. It then starts a worker thread
 * that connects, writes the request, reads at most 4096 bytes, may parse them, and finally sets
 * thread_finished, while the calling thread sleeps in 500 ms steps until that flag flips. Results
 * travel back through static fields (list for access points, tag_value for config values), so
 * requests must not overlap, which the class-level lock ensures for the synchronized methods.
 */
package com.drabelix.easyicam;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Holds only static members, so all state is shared process-wide and every caller sees the results
 * of the latest request.
 */
public class Utility {
	/**
	 * Set by the worker as its last step and polled by the caller; because it is volatile, the
	 * caller's read of true also makes the worker's earlier writes to list and tag_value visible.
	 */
	private static volatile boolean thread_finished = false;
	/**
	 * Access-point names from the latest scan; a fresh list replaces it at the start of each scan,
	 * so a list returned earlier is not added to by a later call.
	 */
	private static List<String> list;
	/**
	 * Value parsed by the last tag request; it is reset to "" before each request, so a missing
	 * tag or a failed connection yields "" rather than a stale value.
	 */
	private static String tag_value = "";
	public static String m_nickname ;
	public static String m_password ;
	/**
	 * Guard used by getIPAddress so only one interface walk runs at a time; CheckLocalView waits
	 * for it to clear before asking for an address.
	 */
	public static boolean get_ip_thread= false;
	/**
	 * Guard shared by setFileTag, getFileTag and getUpTime; while it is set, those methods return
	 * "" without contacting the camera.
	 */
	public static boolean get_tag_thread= false;
	public static boolean set_wifi= false;
	public static boolean set_internet= false;
	public static String internet_ssid ;
	public static String internet_channel ;
	public static String internet_security ;
	public static String internet_password ;
	/**
	 * WAN settings read by getInternetConnection and resent by setInternetConnection, with the
	 * mode forced to DHCP.
	 */
	private static String wanConnectionMode;
	private static String wan_ipaddr;
	private static String wan_netmask;
	private static String wan_gateway;
	private static String wan_primary_dns;
	private static String wan_secondary_dns;
	/** The camera's address; the system property camera.address points the app at another camera. */
	public static String camera_address = System.getProperty("camera.address", "10.10.10.254");
	
	/**
	 * Renders each byte as two uppercase hex digits with no separators; for example, {10, -1}
	 * gives "0AFF".
	 */
	public static String bytesToHex(byte[] in) {
	    final StringBuilder builder = new StringBuilder();
	    for(int i=0; i<in.length; i++) {
	        byte b = in[i];
	        int bi = b;
	        // Bytes are signed, so negatives are shifted into 0..255: -1 becomes 255 and prints as
	        // FF.
	        if(bi < 0)
	            bi = 256 + bi;
	        // Integer.toHexString drops leading zeros, so values below 16 get an explicit pad: 10
	        // prints as 0A, not A.
	        if(bi < 16)
	            builder.append('0');    
	        builder.append(Integer.toHexString(bi).toUpperCase());
	    }
	    return builder.toString();
	}
	
	/**
	 * Asks the camera for /utility/apcli.asp and returns the text of the table cells that follow
	 * the AP header cell. The list is empty when the camera is unreachable, the read times out or
	 * the header is absent. The caller blocks until the worker ends, which can take several
	 * seconds given the 2 s connect and 5 s read timeouts.
	 */
	public static synchronized List<String> getLocalWifiAP() {
        // All three shared fields are reset before the worker starts, so it begins clean and the
        // polling loop below does not see the previous call's finished flag.
        list = new ArrayList<String>();
		Utility.thread_finished = false;
        tag_value = "";
        Thread t = new Thread() {
            public void run() {
	            String search1 = "<td class=\"head\">AP</td>";
	            String search2 = "<td>";
	            String search3 = "</td>";
            // try-with-resources closes the socket on every path, including the IOException exits.
            try (Socket m_sock = new Socket()) {
				// Connect waits at most 2000 ms; a failure becomes an IOException caught below,
				// which leaves the list empty.
				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
				m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                // The blank line after the request line ends the HTTP/1.0 header block; no Host or
                // other headers are sent.
                String cmd = String.format ("GET /utility/apcli.asp HTTP/1.0\n\n");
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	// A SocketTimeoutException jumps past the parsing below, so the list is filled
                	// only when the reads end without a timeout.
                	m_sock.setSoTimeout(5000);
                	// Reads accumulate in one 4096-byte buffer, and the loop stops when a read
                	// returns 0 or less. That also happens once the buffer is full, because a
                	// zero-length read returns 0, so any reply beyond 4096 bytes is cut off.
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                	
                	// The whole buffer is decoded, including unused zero bytes at its end; the
                	// parsing only searches for markers, so those trailing characters do not
                	// matter.
                	String response = new String(buffer, "UTF8");
	                // Only cells after the AP header cell count; the header is cut away, so its
	                // own closing tag is not taken as a cell end.
	                int idx = response.indexOf(search1);
					if (idx > 0) {
						String response1 = response.substring(search1.length() + idx, response.length());
						int idx1 = response1.indexOf (search2);
						int idx2 = response1.indexOf (search3);
						// Each pass takes the text between the next <td> and the next </td>, then
						// drops everything up to that </td>. Example:
						// "\n<td>Home</td>\n<td>Office</td>" gives idx1=1 and idx2=9, so "Home";
						// the remainder "\n<td>Office</td>" gives "Office"; then no markers
						// remain. Both markers must sit past the first character of the remainder,
						// and cells from later rows are collected too.
						while (idx1 > 0 && idx2 > 0) {
							String ap_string = response1.substring(search2.length() + idx1, idx2);
							response1 = response1.substring(search3.length() + idx2, response1.length());
							idx1 = response1.indexOf (search2);
							idx2 = response1.indexOf (search3);
			        		Utility.list.add(ap_string);
						}
					}
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            // Set after the success path and after the caught I/O failures, so in those cases the
            // caller's polling loop ends.
            Utility.thread_finished = true;
            }
        };
        // The caller polls every 500 ms instead of joining the thread, so it sees the result up to
        // half a second after the worker ends; an interrupt is printed and polling continues.
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        // Returns the shared list itself, whose contents stay as they are until the next scan
        // replaces the field.
        return Utility.list;
	}

	/**
	 * Same request, parsing and blocking as getLocalWifiAP, but it fetches
	 * /utility/apcliNoScan.asp.
	 */
	public static synchronized List<String> getLocalWifiAPnoScan() {
         list = new ArrayList<String>();
		 Utility.thread_finished = false;
         tag_value = "";
         Thread t = new Thread() {
             public void run() {
 	            String search1 = "<td class=\"head\">AP</td>";
 	            String search2 = "<td>";
 	            String search3 = "</td>";
             try (Socket m_sock = new Socket()) {
 				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
 				m_sock.setSoTimeout(2000);
                 OutputStream out = m_sock.getOutputStream ();
                 InputStream in = m_sock.getInputStream();
                 // Only the requested page differs from getLocalWifiAP, so a change to the reading
                 // or parsing has to be made in all three copies.
                 String cmd = String.format ("GET /utility/apcliNoScan.asp HTTP/1.0\n\n");
                 out.write (cmd.getBytes ());
                 try  {
                 	byte[] buffer = new byte[4096];
                 	int data = 0;
                 	int already_read = 0;
                 	// As in getLocalWifiAP, a read timeout skips the parsing and leaves the list
                 	// empty.
                 	m_sock.setSoTimeout(5000);
                 	data = in.read(buffer);
                 	already_read = data;
                 	while(data > 0) {
                 		data = in.read(buffer, already_read, 4096 - already_read);
                 		already_read += data;
                 	}
                 	
                 	String response = new String(buffer, "UTF8");
 	                int idx = response.indexOf(search1);
 					if (idx > 0) {
 						String response1 = response.substring(search1.length() + idx, response.length());
 						int idx1 = response1.indexOf (search2);
 						int idx2 = response1.indexOf (search3);
 						while (idx1 > 0 && idx2 > 0) {
 							String ap_string = response1.substring(search2.length() + idx1, idx2);
 							response1 = response1.substring(search3.length() + idx2, response1.length());
 							idx1 = response1.indexOf (search2);
 							idx2 = response1.indexOf (search3);
 			        		Utility.list.add(ap_string);
 						}
 					}
                 } catch (SocketTimeoutException se) {
                 }
             }
             catch(IOException e) {
             }
             Utility.thread_finished = true;
             }
         };
         t.start ();
         while(!Utility.thread_finished) {
 			try {
 				Thread.sleep(500);
 			} catch (InterruptedException e) {
 				e.printStackTrace();
 			}
         }
         return Utility.list;
 	}

	/**
	 * Third copy of the access-point reader, requesting /goform/ApcliGetSSID.asp; it still expects
	 * an HTML table with an AP header cell, so a reply in any other shape yields an empty list.
	 */
	public static synchronized List<String> getLocalWifiAPnoScan2() {
         list = new ArrayList<String>();
		 Utility.thread_finished = false;
         tag_value = "";
         Thread t = new Thread() {
             public void run() {
 	            String search1 = "<td class=\"head\">AP</td>";
 	            String search2 = "<td>";
 	            String search3 = "</td>";
             try (Socket m_sock = new Socket()) {
 				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
 				m_sock.setSoTimeout(2000);
                 OutputStream out = m_sock.getOutputStream ();
                 InputStream in = m_sock.getInputStream();
                 String cmd = String.format ("GET /goform/ApcliGetSSID.asp HTTP/1.0\n\n");
                 out.write (cmd.getBytes ());
                 try  {
                 	byte[] buffer = new byte[4096];
                 	int data = 0;
                 	int already_read = 0;
                 	m_sock.setSoTimeout(5000);
                 	data = in.read(buffer);
                 	already_read = data;
                 	while(data > 0) {
                 		data = in.read(buffer, already_read, 4096 - already_read);
                 		already_read += data;
                 	}
                 	
                 	String response = new String(buffer, "UTF8");
 	                int idx = response.indexOf(search1);
 					if (idx > 0) {
 						String response1 = response.substring(search1.length() + idx, response.length());
 						int idx1 = response1.indexOf (search2);
 						int idx2 = response1.indexOf (search3);
 						while (idx1 > 0 && idx2 > 0) {
 							String ap_string = response1.substring(search2.length() + idx1, idx2);
 							response1 = response1.substring(search3.length() + idx2, response1.length());
 							idx1 = response1.indexOf (search2);
 							idx2 = response1.indexOf (search3);
 			        		Utility.list.add(ap_string);
 						}
 					}
                 } catch (SocketTimeoutException se) {
                 }
             }
             catch(IOException e) {
             }
             Utility.thread_finished = true;
             }
         };
         t.start ();
         while(!Utility.thread_finished) {
 			try {
 				Thread.sleep(500);
 			} catch (InterruptedException e) {
 				e.printStackTrace();
 			}
         }
         return Utility.list;
 	}

	/**
	 * Starts the system Wi-Fi settings screen from the given context, so the caller must pass a
	 * context that is able to start activities.
	 */
	public static void showWifiDialog(Context context) {
		context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
	
	/**
	 * Loads six WAN values through six separate getTag requests in turn, each blocking until its
	 * worker ends; any tag that cannot be read becomes "". Calling getTag here does not deadlock,
	 * because the class lock is reentrant.
	 */
	public static synchronized void getInternetConnection() {
		wanConnectionMode = getTag("wanConnectionMode");
		wan_ipaddr = getTag("wan_ipaddr");
		wan_netmask = getTag("wan_netmask");
		wan_gateway = getTag("wan_gateway");
		wan_primary_dns = getTag("wan_primary_dns");
		wan_secondary_dns = getTag("wan_secondary_dns");
	}

	/**
	 * Sends a readi2c command to port 8088 with reg=a and value=v. The reply is read and
	 * discarded, so the method always returns true and the caller learns nothing from the answer.
	 */
	public static synchronized boolean getI2C(int a, int v) {
		Thread t;
		Utility.thread_finished = false;
        t = new Thread() {
            public void run() {
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 8088), 2000);
				m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                // Example: a=3 and v=0 give "GET /?action=command&command=readi2c&reg=3&value=0
                // HTTP/1.0"; %d writes a negative number as "-5".
                String cmd = String.format ("GET /?action=command&command=readi2c&reg=%d&value=%d HTTP/1.0\n\n",a,v);
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	// The read timeout stays 2000 ms; a timeout only ends the wait, since nothing
                	// is parsed.
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return true;
	}
	
	/**
	 * Write counterpart of getI2C: it sends writei2c with the register and value and returns true
	 * whether or not the camera answered.
	 */
	public static synchronized boolean setI2C(int a, int v) {
		Thread t;
		Utility.thread_finished = false;
        t = new Thread() {
            public void run() {
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 8088), 2000);
				m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                String cmd = String.format ("GET /?action=command&command=writei2c&reg=%d&value=%d HTTP/1.0\n\n",a,v);
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return true;
	}

	/**
	 * Sends readipassion with the two numbers to port 8088; as with getI2C, the reply is discarded
	 * and true is returned.
	 */
	public static synchronized boolean getIpassion(int a, int v) {
		Thread t;
		Utility.thread_finished = false;
        t = new Thread() {
            public void run() {
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 8088), 2000);
				m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                String cmd = String.format ("GET /?action=command&command=readipassion&reg=%d&value=%d HTTP/1.0\n\n",a,v);
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return true;
	}
	
	/**
	 * Sends a pan or a tile command to port 8088, passing pd as reg and pv as value; the reply is
	 * ignored and the method returns true.
	 */
	public static synchronized boolean setIpassionPanTile(int pantile, int pd, int pv) {
		Thread t;
		Utility.thread_finished = false;
        t = new Thread() {
            public void run() {
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 8088), 2000);
				m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                String cmd;
                // Only pantile == 1 selects pan; every other value, including 0 and negatives,
                // sends the tile command.
                if (pantile == 1)
                	cmd = String.format ("GET /?action=command&command=ipassionpan&reg=%d&value=%d HTTP/1.0\n\n",pd,pv);
                else
                	cmd = String.format ("GET /?action=command&command=ipassiontile&reg=%d&value=%d HTTP/1.0\n\n",pd,pv);
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return true;
	}
	
	/**
	 * Sends writeipassion with reg=a and value=v to port 8088 and returns true once the worker
	 * ends, whatever the outcome.
	 */
	public static synchronized boolean setIpassion(int a, int v) {
		Thread t;
		Utility.thread_finished = false;
        t = new Thread() {
            public void run() {
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 8088), 2000);
				m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                String cmd = String.format ("GET /?action=command&command=writeipassion&reg=%d&value=%d HTTP/1.0\n\n",a,v);
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return true;
	}

	/**
	 * Sends the client Wi-Fi settings in one request that also carries the WAN settings. The
	 * current WAN values are therefore read first and resent unchanged, except that the mode is
	 * set to DHCP. Returns true whenever it reaches the end.
	 */
	public static synchronized boolean setInternetConnection(String ssid, String channel, String security, String password) {
		Thread t;
		// Must run before the worker starts, because the worker reads the wan_ fields when
		// building the URL; this adds six round trips before the main request.
		getInternetConnection();
		// Overrides whatever mode the camera reported, so this request always sends DHCP while
		// keeping the other stored values.
		wanConnectionMode = "DHCP";
		Utility.thread_finished = false;
        t = new Thread() {
            public void run() {
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
				m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                // Every value passes through encodeParam, so spaces, ampersands and equals signs
                // inside an SSID or key cannot split the query; a null argument is sent as the
                // text "null".
                String encodedurl = String.format("/goform/setIpcamApClient?apcli_ssid=%s&apcli_channel=%s&apcli_security=%s&apCliKey=%s&wanConnectionMode=%s&wan_ipaddr=%s&wan_netmask=%s&wan_gateway=%s&wan_primary_dns=%s&wan_secondary_dns=%s",
                		encodeParam(ssid), encodeParam(channel), encodeParam(security), encodeParam(password), encodeParam(wanConnectionMode),
                		encodeParam(wan_ipaddr), encodeParam(wan_netmask), encodeParam(wan_gateway), encodeParam(wan_primary_dns), encodeParam(wan_secondary_dns));
                // encodeHTML then turns any literal spaces left in the path into %20 before the
                // request line is assembled.
                String cmd = "GET " + encodeHTML(encodedurl) + "  HTTP/1.0\n\n";
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return true;
	}

	/**
	 * Reports whether this device has an IPv4 address containing "10.10.10", the same prefix as
	 * the default camera_address. It first spins in 10 ms steps while a getIPAddress walk is in
	 * progress, because getIPAddress returns "" instead of waiting when its guard is set.
	 */
	public static boolean CheckLocalView() {
		while(get_ip_thread) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		boolean bLocalView = false;
		// getIPAddress(true) returns either an address with this prefix or "", so the result is
		// false both when no such interface exists and when the lookup returned "".
		if (getIPAddress(true).contains("10.10.10"))
			bLocalView = true;
		return bLocalView;
	}
	
	/**
	 * Fetches one value from /goform/GetCfg and returns the reply's text between tag=" and the
	 * next quote. Returns "" when the camera is unreachable, the read times out, the tag is absent
	 * or its value is empty.
	 */
	public static synchronized String getTag(String sTag ) {
		Thread t;
		Utility.thread_finished = false;
		tag_value = "";
        t = new Thread() {
            public void run() {
            String response = "";
            // The needle is the tag name followed by =", so sTag "wanConnectionMode" searches for
            // wanConnectionMode=" in the reply.
            String needle = String.format("%s=\"", sTag); 
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
				m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                // The tag name is percent-encoded for the query, while the needle above uses the
                // raw name.
                String cmd = String.format ("GET /goform/GetCfg?tag=%s HTTP/1.0\n\n", encodeParam(sTag));
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                	
                	// Assigned only when the read loop ends without a timeout; after a timeout,
                	// response stays "" and the returned value is "".
                	response = new String(buffer, "UTF8");
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            if (response != null) {
                if (response.contains(needle)) {
                // Example: reply text wanConnectionMode="DHCP" puts i at the D, the scan stops at
                // the closing quote four characters later, and tag_value becomes "DHCP". The first
                // occurrence of the needle wins.
                int idx = response.indexOf(needle);
				idx += needle.length();
				int i = idx;
				// Stops at the closing quote or at the end of the decoded text.
				while(idx < response.length() && response.charAt(idx) != '"') {
					idx += 1; 
				}
				// idx > i rejects an empty value (tag=""), and idx < length rejects a value with
				// no closing quote; both leave tag_value at "".
				if (idx > i && idx < response.length()) {
					tag_value = response.substring(i, idx);		        		
				}
                }
            }
            else {
            		tag_value = "";
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return tag_value;
	}
	
	/**
	 * Sends filename, sTag and value to /goform/SetFileCfg as tagfile, tag and newval, and returns
	 * the value the reply gives for sTag, parsed as in getTag. "" means no such value was found in
	 * the reply.
	 */
	public static synchronized String setFileTag(String filename, String sTag, String value ) {
		Thread t;
		tag_value = "";
		// get_tag_thread is cleared only after a finished request, so while it is set the method
		// skips the request and returns the "" assigned above.
		if (!get_tag_thread) {
			get_tag_thread = true;
			Utility.thread_finished = false;
            t = new Thread() {
            public void run() {
            String response = "";
            String needle = String.format("%s=\"", sTag); 
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
    			m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                // All three parameters are percent-encoded; a null filename or value is sent as
                // the text "null".
                String cmd = String.format ("GET /goform/SetFileCfg?tagfile=%s&tag=%s&newval=%s HTTP/1.0\n\n", encodeParam(filename), encodeParam(sTag), encodeParam(value));
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                	
                	response = new String(buffer, "UTF8");
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            if (response != null) {
                if (response.contains(needle)) {
                int idx = response.indexOf(needle);
				idx += needle.length();
				int i = idx;
				while(idx < response.length() && response.charAt(idx) != '"') {
					idx += 1; 
				}
				if (idx > i && idx < response.length()) {
					tag_value = response.substring(i, idx);		        		
				}
                }
            }
            else {
            		tag_value = "";
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	    // Released only after the worker has finished and tag_value is ready to return.
	    get_tag_thread = false;
		return tag_value;
		}
		else
			return tag_value;
	}
	
	/**
	 * Requests sTag for the given filename through /goform/GetFileCfg, using the same guard,
	 * request pattern and quote-delimited parsing as setFileTag.
	 */
	public static synchronized String getFileTag(String filename, String sTag ) {
		Thread t;
		tag_value = "";
		if (!get_tag_thread) {
			get_tag_thread = true;
			Utility.thread_finished = false;
            t = new Thread() {
            public void run() {
            String response = "";
            String needle = String.format("%s=\"", sTag); 
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
    			m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                String cmd = String.format ("GET /goform/GetFileCfg?tagfile=%s&tag=%s HTTP/1.0\n\n", encodeParam(filename), encodeParam(sTag));
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                	
                	response = new String(buffer, "UTF8");
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            if (response != null) {
                if (response.contains(needle)) {
                int idx = response.indexOf(needle);
				idx += needle.length();
				int i = idx;
				while(idx < response.length() && response.charAt(idx) != '"') {
					idx += 1; 
				}
				if (idx > i && idx < response.length()) {
					tag_value = response.substring(i, idx);		        		
				}
                }
            }
            else {
            		tag_value = "";
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	    get_tag_thread = false;
		return tag_value;
		}
		else
			return tag_value;
	}

	/**
	 * Requests /goform/GetUpTime and returns the text the reply gives inside UpTime="..."; it
	 * shares the get_tag_thread guard with the file-tag methods and returns "" if the value is
	 * missing or the request fails.
	 */
	public static synchronized String getUpTime( ) {
		Thread t;
		tag_value = "";
		if (!get_tag_thread) {
			get_tag_thread = true;
			Utility.thread_finished = false;
            t = new Thread() {
            public void run() {
            String response = "";
            String needle = String.format("%s=\"", "UpTime"); 
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
    			m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                String cmd = String.format ("GET /goform/GetUpTime HTTP/1.0\n\n");
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	m_sock.setSoTimeout(2000);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                	
                	response = new String(buffer, "UTF8");
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            if (response != null) {
                if (response.contains(needle)) {
                int idx = response.indexOf(needle);
				idx += needle.length();
				int i = idx;
				while(idx < response.length() && response.charAt(idx) != '"') {
					idx += 1; 
				}
				if (idx > i && idx < response.length()) {
					tag_value = response.substring(i, idx);		        		
				}
                }
            }
            else {
            		tag_value = "";
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	    get_tag_thread = false;
		return tag_value;
		}
		else
			return tag_value;
	}

	/**
	 * Replaces only literal spaces with %20. replaceAll takes a regex, but a single space matches
	 * itself. Characters such as & or ? pass through untouched, so parameters are encoded with
	 * encodeParam first.
	 */
	public static String encodeHTML(String s)
	{
	    return s.replaceAll(" ", "%20");
	}

	/**
	 * Percent-encodes a value as UTF-8 for a URL query, then turns the '+' that URLEncoder emits
	 * for spaces into %20. Example: "my cam" becomes my+cam and then my%20cam, while a literal
	 * "a+b" is already a%2Bb and is unaffected. String.valueOf turns null into "null".
	 */
	private static String encodeParam(String s) throws UnsupportedEncodingException
	{
	    return URLEncoder.encode(String.valueOf(s), "UTF-8").replace("+", "%20");
	}
	
	/**
	 * Sends ssid, password and reboot to /goform/setIpcamWIFI as SSID1, apKey and reboot, and
	 * returns true once the worker ends.
	 */
	public static synchronized boolean setLocalWifi(String ssid, String password, int reboot) {
		Thread t;
		Utility.thread_finished = false;
        t = new Thread() {
            public void run() {
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
    			m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                String encodedurl = String.format("/goform/setIpcamWIFI?SSID1=%s&apKey=%s&reboot=%d",encodeParam(ssid),encodeParam(password),reboot);
                String cmd = "GET " + encodeHTML(encodedurl) + "  HTTP/1.0\n\n";
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	// The read timeout drops to 100 ms, so the worker waits only briefly for a
                	// reply before finishing.
                	m_sock.setSoTimeout(100);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return true;
	}
	
	/**
	 * Sends the command string, percent-encoded, to /goform/SystemCommand2 and returns true
	 * whatever the outcome.
	 */
	public static synchronized boolean setSystemCommand(String command) {
		Thread t;
		Utility.thread_finished = false;
        t = new Thread() {
            public void run() {
            try (Socket m_sock = new Socket()) {
				m_sock.connect(new InetSocketAddress (camera_address, 80), 2000);
    			m_sock.setSoTimeout(2000);
                OutputStream out = m_sock.getOutputStream ();
                InputStream in = m_sock.getInputStream();
                String encodedurl = String.format("/goform/SystemCommand2?command=%s",encodeParam(command));
                String cmd = "GET " + encodeHTML(encodedurl) + "  HTTP/1.0\n\n";
                out.write (cmd.getBytes ());
                try  {
                	byte[] buffer = new byte[4096];
                	int data = 0;
                	int already_read = 0;
                	// Same 100 ms read timeout as setLocalWifi; the reply is not examined.
                	m_sock.setSoTimeout(100);
                	data = in.read(buffer);
                	already_read = data;
                	while(data > 0) {
                		data = in.read(buffer, already_read, 4096 - already_read);
                		already_read += data;
                	}
                } catch (SocketTimeoutException se) {
                }
            }
            catch(IOException e) {
            }
            Utility.thread_finished = true;
            }
        };
        t.start ();
        while(!Utility.thread_finished) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return true;
	}
	
	/**
	 * Returns the UTF-8 encoding of str, or null when getBytes throws; for a null str that happens
	 * through the NullPointerException caught below.
	 */
	public static byte[] getUTF8Bytes(String str) {
		byte[] bs = null;
		try {
			bs = str.getBytes( "UTF-8");
		}
		catch (Exception ex) {
		}
		return bs;
	}

	/**
	 * Reads a whole file into a string in 1024-byte chunks. A UTF-8 byte-order mark at the very
	 * start is removed and the text is decoded as UTF-8; without it, the platform default charset
	 * is used. The stream is closed in finally even when reading fails, and the IOException still
	 * reaches the caller.
	 */
	public static String loadFileAsString(String filename) throws java.io.IOException {
	  final int BUFLEN=1024;
	  BufferedInputStream is = new BufferedInputStream(new FileInputStream(filename), BUFLEN);
	  try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
	    byte[] bytes = new byte[BUFLEN];
	    boolean isUTF8=false;
	    int read,count = 0;
	    while((read=is.read(bytes)) != -1) {
	      // The mark is checked only on the first chunk (count==0). Example: a file with bytes EF
	      // BB BF 41 reads as 4 bytes, the first three are skipped, and the result is "A". When
	      // fewer than three bytes are read, the unread positions of the fresh array still hold
	      // zeros, so the test fails instead of matching.
	      if (count==0 && bytes[0]==(byte)0xEF && bytes[1]==(byte)0xBB && bytes[2]==(byte)0xBF ) {
	        isUTF8=true;
	        baos.write(bytes, 3, read-3); // drop UTF8 bom marker
	      } else {
	        baos.write(bytes, 0, read);
	      }
	      count+=read;
	    }
	    
	    return isUTF8 ? new String(baos.toByteArray(), "UTF-8") : new String(baos.toByteArray());
	  } finally {
	    try{ is.close(); } catch(Exception ex){}
	  }
	}

    /**
     * Returns the SSID of the current Wi-Fi connection without surrounding quotes, or "" when
     * Wi-Fi is not connected or the SSID is empty.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = "";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !("").equals(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID().replaceAll("^\"(.*)\"$", "$1"); // newer Android quotes the name
            }
        }
        return ssid;
    }

	/**
	 * Adds a WPA-PSK network entry for the given name and key, then finds it among the configured
	 * networks and switches to it; nothing is switched when Wi-Fi is off.
	 */
	public static void WifiConnect(Context context, String networkSSID, String networkPass) {
	    WifiConfiguration conf = new WifiConfiguration();
	    conf.SSID = "\"" + networkSSID + "\"";   // Please note the quotes. String should contain SSID in quotes
	    conf.preSharedKey = "\""+ networkPass +"\"";
	    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);//For WPA
	    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    wifiManager.addNetwork(conf);

	    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
	    if (list == null) // Wi-Fi is off
	        return;
	    // The first configured entry whose quoted SSID matches is used; enableNetwork with true
	    // disables the other networks, and the disconnect and reconnect calls around it start the
	    // switch.
	    for( WifiConfiguration i : list ) {
	        if(i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {
	            wifiManager.disconnect();
	            wifiManager.enableNetwork(i.networkId, true);
	            wifiManager.reconnect();                
	            break;
	        }           
	    }
	}

	/**
	 * Returns the hardware address of the named interface, or of the first interface when
	 * interfaceName is null, as colon-separated uppercase hex. Returns "" when no interface
	 * matches, when the first match has no hardware address, or when enumeration throws.
	 */
	public static String getMACAddress(String interfaceName)
	{
	    try
	    {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces)
	        {
	            if (interfaceName != null)
	            {
	                if (!intf.getName().equalsIgnoreCase(interfaceName))
	                {
	                    continue;
	                }
	            }
	            // A match without a hardware address ends the search with "" instead of trying
	            // later interfaces.
	            byte[] mac = intf.getHardwareAddress();
	            if (mac == null)
	            {
	                return "";
	            }
	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx < mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            if (buf.length()>0)
	            {
	                buf.deleteCharAt(buf.length() - 1);
	            }
	            return buf.toString();
	        }
	    }
	    catch (Exception ex)
	    {
	    } //for now eat exceptions
	    return "";
	}

	/**
	 * With useIPv4 true, returns the first non-loopback IPv4 address containing "10.10.10"; with
	 * false, returns the last non-loopback IPv6 address seen, without its zone suffix. The
	 * get_ip_thread flag is not synchronized, and it makes an overlapping call return "" at once
	 * instead of waiting.
	 */
	public static String getIPAddress(boolean useIPv4) {
		String sIPAddr = "";
		boolean getLocalIP = false;
		if (!get_ip_thread) {
			get_ip_thread = true;
		    try {
		        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		        for (NetworkInterface intf : interfaces) {
		            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
		            for (InetAddress addr : addrs) {
		                if (!addr.isLoopbackAddress()) {
		                    // Uppercased before the checks, so IPv6 results come back in uppercase
		                    // hex.
		                    String sAddr = addr.getHostAddress().toUpperCase();
		                    boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
		                    if (useIPv4) {
		                        // getLocalIP keeps the first matching IPv4 address, so later
		                        // matches on other interfaces are ignored.
		                        if (isIPv4 && !getLocalIP && sAddr.contains("10.10.10")) {
		                        		sIPAddr = sAddr;
		                        		getLocalIP = true;
		                        }
		                    } else {
		                        if (!isIPv4) {
		                            int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
		                            // Example: FE80::1%WLAN0 becomes FE80::1, and an address
		                            // without % is kept whole.
		                            if (delim<0)
		                            		sIPAddr = sAddr;
		                            else
		                                sIPAddr = sAddr.substring(0, delim);
		                        }
		                    }
		                }
		            }
		        }
		    } catch (Exception ex) { } // for now eat exceptions
			// Cleared after the walk even when enumeration throws, because the catch above
			// swallows the exception.
			get_ip_thread = false;
		}
	    return sIPAddr;
	}
}
