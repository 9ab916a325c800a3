/*
 * Finds cameras on the local Wi-Fi network by UDP broadcast and keeps a table of the ones that
 * answer. The constructor starts a poll thread that binds a send socket on port 10000 and a
 * receive socket on port 9999, retrying until both exist. It then starts a receiver thread that
 * loops on waitResponse, and itself sends one query per second while the counter set by
 * sendBroadcast is positive. Replies fill a fixed 100-slot LocalCamera table keyed by UID, and
 * list_change flags additions or address changes. onStop ends both loops, and the poll thread
 * closes the sockets as it exits.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class IpcamLocator {

	private DatagramSocket m_sendsock;
	private DatagramSocket m_recvsock;
	
	/**
	 * Broadcasts still to send. The poll thread lowers it by one per query, so sendBroadcast(5)
	 * gives five queries about a second apart.
	 */
	private int m_trying=0;
	private Thread m_pollthread;
	/**
	 * Volatile because the caller, the poll thread and the receiver thread all read it to decide
	 * when to stop.
	 */
	private volatile boolean m_quit;
	private Activity mContext;
	/**
	 * Set to true by waitResponse when a camera is added or its IP changes. Nothing in this class
	 * clears it, so clearing it is left to whoever reads it.
	 */
	public boolean list_change = false;
	
	private String m_serialno;
	
	/**
	 * Slots stay null until a reply fills them. A reply that arrives when all 100 slots are taken
	 * is dropped.
	 */
	private LocalCamera m_hsc45_list[];
	
	IpcamLocator(Activity mContext, String serialno)
	{
		this.mContext = mContext;
		this.m_serialno = serialno;
		this.m_quit = false;
		m_hsc45_list = new LocalCamera[100];
		
		for(int i=0;i<m_hsc45_list.length;i++) {
			m_hsc45_list[i] = null;
		}
		
		m_pollthread = new Thread() {
			public void run() {
				
				while(!m_quit) {
					try {
						if(m_sendsock==null) {
							try {
								m_sendsock  = new DatagramSocket(10000);
								m_sendsock.setBroadcast(true);
							}catch(BindException be) {
								Log.d( "init", "bind fail");
								m_sendsock = null;
								continue;	
							}
						}
					} catch (SocketException se) {
						se.printStackTrace();
						try {
							sleep(1000);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
						continue;
					}
					// Leaves the retry loop once the socket exists, or skips it if a socket was
					// already set.
					break;
				}
				
				while(!m_quit) {
					try {
						if(m_recvsock==null) {
							try {
								m_recvsock = new DatagramSocket(9999);
							}catch(BindException be) {
								Log.d( "init", "bind fail");
								m_recvsock = null;
								continue;	
							}
						}
					} catch (SocketException se) {
						se.printStackTrace();
						try {
							sleep(1000);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
						continue;
					}
					break;
				}
				
				// Started only after both sockets are bound, because waitResponse reads
				// m_recvsock.
				new Thread() {
					public void run() {
						while(!m_quit) {
							try {
								waitResponse();
							} catch (SocketException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}.start();
				
				while(!m_quit) {
					if(m_trying>0) {
						poll();	
						m_trying -= 1;
					}
					
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				
				// Runs only after m_quit is set. Closing m_recvsock makes a blocked receive fail,
				// so the receiver thread can see m_quit and end.
				if(m_sendsock != null) m_sendsock.close();
				if(m_recvsock != null) m_recvsock.close();
			}
		};
		m_pollthread.start();

	}
	byte[] getBroadcastAddress() throws IOException {
	    WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifi.getDhcpInfo();

	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    for (int k = 0; k < 4; k++)
	      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
	    return quads;
	}	
	
	void onStop()
	{
		// Joining only waits for the poll thread. The receiver thread stops after its blocked
		// receive fails on the closed socket.
		m_quit = true;
		try {
			m_pollthread.join();
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	void sendBroadcast(int trying)
	{
		m_trying =trying;
	}
	int getCurrentTrying()
	{
		return m_trying;
	}
	void setSerialno(String ser)
	{
		this.m_serialno = ser;
	}
	protected void grabIPFromPortal()
	{
		URL url;
		try {
			url = new URL( String.format("http://portal.camera-vendor.example/getconfig?serialno=%s", m_serialno));
			
			DataInputStream in = new DataInputStream( url.openStream() );
			
			String line = in.readLine();
			in.close();
			if(line == null) return;
			// Expects the portal's first line to start with "a.b.c.d:". A missing line, a missing
			// colon or fewer than four dotted parts returns without doing anything.
			String dat[] = line.split(":");
			if(dat.length < 2) return;

			byte []ip = new byte[4];
			byte []mac = new byte[6];
			String ips[] = dat[0].split("\\.");
			if(ips.length < 4) return;
			ip[0] = (byte)Integer.parseInt(ips[0]);
			ip[1] = (byte)Integer.parseInt(ips[1]);
			ip[2] = (byte)Integer.parseInt(ips[2]);
			ip[3] = (byte)Integer.parseInt(ips[3]);
			// The first twelve characters of the serial number are read as six hex byte pairs.
			mac[0] = (byte)Integer.parseInt( m_serialno.substring(0, 2), 16);
			mac[1] = (byte)Integer.parseInt( m_serialno.substring(2, 4), 16);
			mac[2] = (byte)Integer.parseInt( m_serialno.substring(4, 6), 16);
			mac[3] = (byte)Integer.parseInt( m_serialno.substring(6, 8), 16);
			mac[4] = (byte)Integer.parseInt( m_serialno.substring(8, 10), 16);
			mac[5] = (byte)Integer.parseInt( m_serialno.substring(10, 12), 16);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	private void poll()
	{
		byte[] data = new byte[255];
		byte []ip;
		
		try {
			ip = getBroadcastAddress();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Only the first 14 bytes of the 255-byte buffer are sent: the ASCII query text followed
		// by a zero byte.
		data[0]='T';
		data[1]='F';
		data[2]='T';
		data[3]='E';
		data[4]='C';
		data[5]='H';
		data[6]='Q';
		data[7]='U';
		data[8]='E';
		data[9]='R';
		data[10]='Y';
		data[11]=',';
		data[12]='0';
		data[13]=0;
		
		try {
			InetAddress addr = InetAddress.getByAddress(ip);
			// Sent to port 10000 on the subnet broadcast address.
			DatagramPacket m_pollpacket = new DatagramPacket(data, 14, addr , 10000);				
			m_sendsock.send(m_pollpacket);
			Thread.sleep(100);
			
        } catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void waitResponse() throws IOException, SocketException
	{
		byte[] buf = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		byte []data;

		try {
			// Any receive failure, including the socket being closed by onStop, returns quietly so
			// the caller's loop can check m_quit again.
			m_recvsock.receive(packet);
		} catch (Exception e) {
			
			// nothing to do
			return;
		} 
		
		data = packet.getData();
		
		
		String str = new String(data, 0, packet.getLength());
		String lst[] = str.split(",");
		
		// The reply must split into at least 12 comma-separated fields. Field 2 is the MAC, field
		// 3 is "ip:port", field 9 the version, field 10 the UID and field 11 the sensor. An empty
		// sensor is rejected because LocalCamera reads its first character.
		if(lst.length<12) return;
		
		String version = lst[9];
		String uid = lst[10];
		String mac = lst[2];
		String address[] = lst[3].split(":");
		if(address.length < 2) return;
		String ip = address[0];
		
		String sensor = lst[11];
		if(sensor.length() == 0) return;
		
		int i;
		
		//find id is already exsit
		for(i=0;i<m_hsc45_list.length;i++) {
			if(m_hsc45_list[i]!=null) {
				String known_uid = m_hsc45_list[i].getUID();
				String known_ip = m_hsc45_list[i].getAddress();
				if(known_uid.compareTo(uid) == 0) {
					m_hsc45_list[i].update(uid, version, mac, ip, sensor);
					if(known_ip.compareTo(ip) != 0) {
						list_change = true;
					}
					break;
				}
			}
		}
		
		// add to on list
		if(i==m_hsc45_list.length) {
			for(i=0;i<m_hsc45_list.length;i++) {
				if(m_hsc45_list[i] == null || m_hsc45_list[i].getUID().compareTo("") == 0) {
					m_hsc45_list[i] = new LocalCamera(uid,version,mac,ip,sensor);
					list_change = true;
					break;
				}
			}
		}
	}
	int getLength()
	{
		return m_hsc45_list.length;
	}
	/**
	 * Returns null for a slot that has not been filled.
	 */
	LocalCamera getIpcam45(int i)
	{
		return m_hsc45_list[i];
	}
	/**
	 * Linear search by exact UID. Returns null when no camera has that UID.
	 */
	LocalCamera getIpcam(String uid)
	{
		for(int i=0;i<m_hsc45_list.length;i++) {
			if(m_hsc45_list[i] != null && m_hsc45_list[i].getUID().compareTo(uid) == 0) {
				return m_hsc45_list[i];
			}
		}
		return null;
	}
}
