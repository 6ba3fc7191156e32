/*
 * Implements a link that sends requests and waits for answers over a frame transport, which
 * subclasses supply through _send, _receive, _accept and _close. A link plays one of three roles:
 * client, server acceptor, or a server receiver for one peer. Written bytes collect in send_buffer
 * and go out as one data frame on flush(). communicate() resends that frame every COMMON_TIMEOUT
 * until an answer with the same sn arrives. A Receiver thread reads frames, answers connect,
 * disconnect, ping and data requests, and stores other answers in answer_frames for communicate().
 * Data payloads go into a ring buffer that read() drains, while the acceptor keeps preconnected
 * and links under the preconnected lock.
 */
package ru.pp.w5277c.wprot.links;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.wPacket;

public abstract class RNetWLink extends NetWLink
{
	protected static enum Type {WC, WSa, WSr};//WC - client, WSa - server(acceptor), WSr - server(receiver)
	protected Type type;
	
	/**
	 * Counter behind get_sn(); as a short it wraps from 32767 to -32768, so sns repeat after 65536
	 * frames.
	 */
	private short						sn_cntr = 0;

	protected static final long		COMMON_TIMEOUT = 3000;						//in ms
	/**
	 * Total time allowed to communicate(), flush(), read(), push_received() and close(); the
	 * client keep-alive pings once two thirds of it passes without an answer.
	 */
	protected long						timeout;									//in ms	
	
	/**
	 * Stays null until a client's connect answer or a receiver's parent gives it a value; while it
	 * is null the Receiver takes answers with any link uid.
	 */
	private Long      					uid = null;									//Unique ID for multipoint links
	
	/**
	 * Holds at most one frame's payload; send_offset counts the waiting bytes and returns to 0
	 * only after an acked flush.
	 */
	private byte[]						send_buffer = null;
	private int							send_offset = 0;
	
	private byte[]						recv_buffer = null;
	private int							recv_rd_offset = 0;
	private int							recv_wr_offset = 0;	
	/**
	 * A ring offset pair can't tell empty from full, because in both cases recv_rd_offset equals
	 * recv_wr_offset, so this flag decides.
	 */
	private boolean						recv_is_empty = true;	
	private Short						recv_last_sn = null;
	/**
	 * Together with recv_last_sn, this lets a resent data frame be dropped or resumed from the
	 * first byte not yet stored.
	 */
	private int							recv_last_stored = 0;						//Bytes of the recv_last_sn frame stored
	
	final RNetWLink						parent;
	/**
	 * Maps each uid to its receiver link; accept() fills it, and set_link() swaps the link when a
	 * reconnect names a known uid.
	 */
	private final HashMap<Long,RNetWLink> links = new HashMap<Long,RNetWLink>();	//Server-specific
	private SecureRandom				secure_random = null;						//Server-specific
	
	/**
	 * Also the lock and wait/notify monitor shared by accept(), set_link(), run() and the
	 * Receivers for both collections.
	 */
	private final LinkedList<RNetWLink>	preconnected = new LinkedList<RNetWLink>();	//Server-specific
	/**
	 * Answers keyed by sn, put by the Receiver and taken by communicate() under answer_monitor.
	 */
	private final HashMap<Short,Frame>  answer_frames = new HashMap<Short,Frame>();	
	protected long						answer_timestamp = 0;
	private final Object				answer_monitor = new Object();

	/**
	 * Lets the Receiver pass the outer link to set_link().
	 */
	private final RNetWLink				inst = this;
	private volatile				boolean disabled = false;
	private Receiver					receiver = null;
	private final boolean				acceptable;
	
	private class Receiver extends Thread
	{
		private volatile boolean enabled = true;
		
		public Receiver()
		{
			setName(type+" receiver");
		}
		
		/**
		 * Polls _receive() until disabled and sleeps 10 ms when it returns no frame. A request
		 * gets an answer built in the switch and sent back. Any other frame is an answer stored
		 * under its sn.
		 */
		public void run()
		{
			while(enabled)
			{
				Frame reqv_fr = _receive();
				if(null!=reqv_fr)
				{
					if(null!=lh)
					{
						lh.panic(type+"<"+reqv_fr.toString()+"["+(System.currentTimeMillis()-reqv_fr.get_timestamp())+"ms]");
					}
					
					if(reqv_fr.is_request())															//Службные фреймы не должны отправлять данные дальше
					{
						Frame resp_fr = null;
						switch(reqv_fr.get_code())
						{
							case Frame.FUNC_CONNECT:													//Connect request
									if(Type.WSr==type)
									{
										if(null==reqv_fr.get_link_uid())							//New link request
										{
											// The parent acceptor draws the uid. With acceptable
											// set, the acceptor's run() has already queued this
											// link, so the notify wakes accept(), which now sees a
											// uid.
											if(null==uid)							//Parent link
											{
												uid = parent.gen_uid();
												if(acceptable)
												{
													synchronized(parent.preconnected)
													{
														parent.preconnected.notifyAll();				//Tell that we may be accepted
													}
													resp_fr = new Frame(Frame.RESP_ACK,reqv_fr.get_sn(),uid);		//Parent link
												}
												else
												{
													if(null!=lh)
													{
														lh.panic(type+" accepted "+reqv_fr.get_isa().toString());
													}
													
													// Without acceptable, a child link is made for the
													// peer's address and queued for accept().
													RNetWLink netwlink = _accept(reqv_fr.get_isa());
													if(null!=netwlink)
													{
														synchronized(parent.preconnected)
														{
															parent.preconnected.add(netwlink);
															parent.preconnected.notifyAll();			//Tell that we may be accepted
														}
														resp_fr = new Frame(Frame.RESP_ACK,reqv_fr.get_sn(),uid);	//Child link created
													}
													else
													{
														resp_fr = new Frame(Frame.RESP_NACK,reqv_fr.get_sn(),uid);	//Child link not created
													}
												}
											}
											else								//Parent link exist
											{
												if(null!=lh)
												{
													lh.error("error, "+reqv_fr.get_link_uid()+" already connected");
												}
												resp_fr = new Frame(Frame.RESP_NACK,reqv_fr.get_sn(),reqv_fr.get_link_uid());
											}
										}
										else									//Link-specific request
										{
											// A request with a uid is a reconnect: the known uid
											// is rebound to this receiver, and unknown uids get
											// NACK.
											if(parent.set_link(reqv_fr.get_link_uid(), inst))
											{
												resp_fr = new Frame(Frame.RESP_ACK,reqv_fr.get_sn(),reqv_fr.get_link_uid());
											}
											else
											{
												resp_fr = new Frame(Frame.RESP_NACK,reqv_fr.get_sn(),reqv_fr.get_link_uid());
											}
										}
									}
									else
									{
										resp_fr = new Frame(Frame.RESP_NACK,reqv_fr.get_sn(),reqv_fr.get_link_uid());
									}
									break;
									
							case Frame.FUNC_DISCONNECT:													//Disconnect request
									// Honoured when this link has no uid yet or the uids match;
									// the ACK is sent before close(), since close() ends the
									// transport through _close().
									if((null==uid) || (null!=uid && null!=reqv_fr.get_link_uid() && uid.longValue()==reqv_fr.get_link_uid().longValue()))
									{
										if(Type.WSr==type)
										{
											if(null!=lh)
											{
												lh.panic(type+" clossing by disconnect");
											}
											_send(new Frame(Frame.RESP_ACK,reqv_fr.get_sn(),uid));
											close();
										}
									}
									break;
			
							case Frame.FUNC_PING:														//Link alive check
									if(Type.WSr==type)
									{
										// A ping with another uid gets no answer, so the peer's
										// communicate() keeps resending until its timeout.
										if((null!=uid && null!=reqv_fr.get_link_uid() && uid.longValue()==reqv_fr.get_link_uid().longValue()))
										{
											resp_fr = new Frame(Frame.RESP_ACK,reqv_fr.get_sn(),uid);
										}
									}
									break;
									
							case Frame.FUNC_DATA:														//Payload
									if((null!=uid && null!=reqv_fr.get_link_uid() && uid.longValue()==reqv_fr.get_link_uid().longValue()))
									{								
										try
										{
											// Blocks while the ring is full and throws after
											// timeout; the NACK then makes the peer resend, and
											// the copy resumes from recv_last_stored.
											push_received(reqv_fr.get_sn(), reqv_fr.get_data());
											resp_fr = new Frame(Frame.RESP_ACK,reqv_fr.get_sn(),reqv_fr.get_link_uid());
										}
										catch(Exception ex)
										{
											if(null!=lh)
											{
												lh.error(ex);
											}
											resp_fr = new Frame(Frame.RESP_NACK,reqv_fr.get_sn(),reqv_fr.get_link_uid());
										}
									}
									break;
						}
						
						if(null!=resp_fr)
						{
							if(null!=lh)
							{
								lh.panic(type+">"+resp_fr.toString());
							}
							_send(resp_fr);
						}
					}
					else												//Non-service responces frame
					{
						// Accepting any uid while ours is null lets connect() read the uid from
						// its own ACK.
						if(null==uid || (null!=reqv_fr.get_link_uid() && uid.longValue()==reqv_fr.get_link_uid().longValue()))
						{
							answer_timestamp = System.currentTimeMillis();
							synchronized(answer_monitor)
							{
								answer_frames.put(reqv_fr.get_sn(),reqv_fr);
								answer_monitor.notifyAll();
							}
						}
					}
				}	
				else
				{
					try
					{
						Thread.sleep(10);
					}
					catch(Exception ex)
					{
					}
				}
			}
		}

		public void disable()
		{
			enabled = false;
		}
	}
	
	public RNetWLink(Type l_type, RNetWLink l_parent, long l_timeout, boolean l_acceptable, LogHandler l_lh)
	{
		super(l_lh);				
		acceptable = l_acceptable;

		setName("WLink "+l_type);
		type = l_type;
		parent = l_parent;
		timeout = l_timeout;
		
		// Only the acceptor draws uids; the other roles carry data and get a 1024-byte receive
		// ring and a send buffer of Frame.DATA_SIZE.
		if(Type.WSa==type)
		{
			secure_random = new SecureRandom();
		}
		else
		{
			recv_buffer = new byte[1024];
			send_buffer = new byte[Frame.DATA_SIZE];
		}
		
		if(null!=lh)
		{
			lh.panic(l_type+" created, timeout:"+l_timeout);
		}
		
		// Client starts run() as its keep-alive thread now; a receiver starts through wsr_start()
		// and an acceptor in its first accept().
		if(Type.WC==type)
		{
			start();								//Keep-alive thread
		}
	}
	
	/**
	 * Called by a subclass once its transport is ready; later calls do nothing because receiver is
	 * already set.
	 */
	protected void wsr_start()
	{
		if(Type.WSr==type)
		{
			if(null==receiver)
			{
				is_open = true;


				receiver = new Receiver();
				receiver.start();
			}
		}
	}
	
	/**
	 * Only for a client that isn't open, else false. Retries the connect request until l_timeout
	 * ms: ACK stores the uid and opens the link, NACK returns false, and running out of time
	 * disables the receiver and throws.
	 */
	public boolean connect(int l_timeout) throws SocketTimeoutException
	{	
		if(Type.WC!=type)
		{
			return false;
		}
		
		if(!is_open())
		{
			// uid is cleared so the receiver accepts the answer carrying the new uid, and recv_last_sn
			// because the new link numbers its frames from 0 again.
			uid = null;
			recv_last_sn = null;
			
			// The receiver of the closed link ends first, so it can't close the new socket.
			if(null!=receiver)
			{
				try
				{
					receiver.join();
				}
				catch(Exception ex)
				{
				}
			}
			receiver = new Receiver();
			receiver.start();
			
			// Sent with the uid just cleared to null, so a server receiver takes it as a new link
			// request.
			Frame reqv_fr = new Frame(64,get_sn(),uid);
			long _timestamp = System.currentTimeMillis();
			while((System.currentTimeMillis()-_timestamp)<l_timeout)
			{
				try
				{					
					Frame resp_fr = communicate(reqv_fr);
					if(null!=resp_fr)
					{
						if(resp_fr.is_ack())
						{
							uid = resp_fr.get_link_uid();
							is_open = true;

							if(null!=lh)
							{
								lh.panic(type+" connected");
							}
							return true;
						}
						else
						{
							if(null!=lh)
							{
								lh.panic(type+" got NAK");
							}
							// The receiver ends with the refused link, as after a timeout below.
							receiver.disable();
							return false;
						}
					}					
				}
				catch(Exception ex)
				{
					if(null!=lh)
					{
						lh.error(ex);
					}
				}
				
				try
				{
					Thread.sleep(10);
				}
				catch(Exception ex)
				{
				}
			}

			if(null!=receiver)
			{
				receiver.disable();
			}
			
			throw new SocketTimeoutException();
		}
		return false;
	}
	
	/**
	 * Only for an acceptor, else null. Returns the first queued link that already has a uid and
	 * moves it into links, checking again at least every 100 ms. Throws once the link is closed,
	 * and runs one call at a time because it locks this link.
	 */
	public synchronized RNetWLink accept() throws SocketException
	{
		RNetWLink link;
		
		if(Type.WSa!=type)
		{
			return null;
		}
		
		// is_open null means this acceptor was never opened, so only the first call starts run().
		if(null==is_open)
		{
			is_open = true;
			start();
		}
		
		while(is_open())
		{
			if(!preconnected.isEmpty())
			{
				synchronized(preconnected)
				{
					for(Iterator<RNetWLink> iterator = preconnected.iterator(); iterator.hasNext();)
					{
						link = iterator.next();
						if(null!=link.get_uid())
						{
							// Removing inside the loop is safe here only because the method
							// returns before the iterator is used again.
							preconnected.remove(link);
							links.put(link.get_uid(),link);
							return link;
						}
					}
				}
			}
			
			synchronized(preconnected)
			{
				try
				{
					preconnected.wait(100);
				}
				catch(Exception ex)
				{
				}
			}
		}
		
		throw new SocketException("Socket closed");
	}
	
	@Override
	public void write(byte l_byte) throws SocketException, SocketTimeoutException, EOFException, IOException
	{
		// Bytes wait in the buffer until it is full or flush() is called.
		send_buffer[send_offset++] = l_byte;
		if(send_offset==send_buffer.length)
		{
			flush();		
		}
	}
	
	/**
	 * Copies in chunks no larger than the free space and flushes every full buffer; with room for
	 * 100 bytes and 30 already held, writing 150 copies 70, flushes, then copies 80 that stay
	 * waiting.
	 */
	@Override
	public void write(byte[] l_data, int l_offset, int l_length) throws SocketException, SocketTimeoutException, EOFException, IOException
	{
		int offset = l_offset;
		int end = l_offset+l_length;
		int delta;
		
		while(offset<end)
		{
			delta = end-offset;
		
			if(delta>(send_buffer.length-send_offset))
			{
				delta = (send_buffer.length-send_offset);
			}

			System.arraycopy(l_data, offset, send_buffer, send_offset, delta);
			
			send_offset += delta;
			offset += delta;
			
			if(send_buffer.length==send_offset)
			{
				flush();		
			}
		}
		
		if(send_buffer.length==send_offset)
		{
			flush();		
		}
	}		
		
	@Override
	public void flush() throws SocketTimeoutException, SocketException, EOFException, IOException
	{
		if(0!=send_offset)
		{
			// The same frame, with one sn, is used for every retry, so the peer can tell a resend
			// from new data.
			Frame reqv_frame = new Frame(67, get_sn(), uid, send_buffer, 0, send_offset);
			long _timestamp = System.currentTimeMillis();
			// A NACK or no answer repeats communicate() while the link is open and time remains;
			// on failure the bytes stay in the buffer.
			while(is_open() && (System.currentTimeMillis()-_timestamp)<timeout)
			{
				Frame resp_frame = communicate(reqv_frame);
				if(null!=resp_frame && Frame.RESP_ACK==resp_frame.get_code())
				{
					if((null==uid) || (null!=resp_frame.get_link_uid() && uid.longValue()==resp_frame.get_link_uid().longValue()))
					{
						send_offset = 0;
						return;
					}
					else
					{
						throw new SocketException("Invalid link id");
					}
				}
			}
		
			if(null!=lh)
			{
				lh.panic(type+" clossing by flush");
			}
			
			if(is_open())
			{
				throw new SocketTimeoutException();
			}
			else
			{
				throw new SocketException("closed by flush");
			}
		}			
	}
	
	/**
	 * Polls the ring every 10 ms up to timeout and returns one unsigned byte, 0 to 255. A null
	 * is_open counts as open. On timeout it throws SocketTimeoutException if still open, else
	 * SocketException.
	 */
	@Override
	public int read() throws SocketException, SocketTimeoutException
	{
		long _timestamp = System.currentTimeMillis();
		while(((null==is_open || is_open) && (System.currentTimeMillis()-_timestamp)<timeout))
		{
			synchronized(recv_buffer)
			{
				if(!recv_is_empty)
				{
					int result = recv_buffer[recv_rd_offset++]&0xff;
					if(recv_rd_offset==recv_buffer.length)
					{
						recv_rd_offset=0;
					}
					// Reader caught up with writer, so the ring is empty and both offsets restart
					// at 0.
					if(recv_rd_offset==recv_wr_offset)
					{
						recv_rd_offset=0;
						recv_wr_offset=0;
						recv_is_empty = true;
					}
			
					// Wakes push_received() if it is waiting for room.
					recv_buffer.notifyAll();
					return result;
				}
				else
				{
					try
					{				
						recv_buffer.wait(10);
					}
					catch(Exception ex)
					{
					}
				}
			}
		}

		if(is_open())
		{
			throw new SocketTimeoutException();		
		}
		else
		{
			throw new SocketException("closed by read");
		}
	}	
			
	@Override
	public int read(byte[] l_buffer, int l_offset, int l_length) throws SocketTimeoutException, EOFException, SocketException
	{
		// Each byte gets its own read() timeout, so filling l_buffer can take up to l_length times
		// timeout.
		for(int i = 0; i < l_length; i++)
		{
			int octet = read();
			if(-1!=octet)
			{
				l_buffer[i + l_offset] = (byte)octet;
			}
			else
			{
				throw new EOFException();
			}
		}
		return l_length;
	}
	
	/**
	 * A frame whose sn equals the last stored one is dropped but still acked by the caller, since
	 * communicate() resends the same frame with the same sn every COMMON_TIMEOUT until answered.
	 * If that frame was refused midway, its resend goes on from the first byte not stored.
	 */
	void push_received(short l_sn, byte[] l_data) throws SocketTimeoutException
	{
		if(null!=recv_last_sn && recv_last_sn==l_sn && recv_last_stored==l_data.length)
		{
			if(null!=lh)
			{
				lh.panic(type+"incorrect recv sn:"+l_sn+", expected:"+(recv_last_sn+1));
			}
		}
		else
		{
			// Example: a 10-byte frame refused after 6 bytes has recv_last_stored 6, so its resend
			// stores only bytes 6 to 9.
			int offset = (null!=recv_last_sn && recv_last_sn==l_sn) ? recv_last_stored : 0;
		
			while(offset<l_data.length)
			{
				synchronized(recv_buffer)
				{
					long timestamp = System.currentTimeMillis();
					
					// Ring is full; wait for read() to free a byte, up to timeout.
					while(!recv_is_empty && recv_rd_offset==recv_wr_offset)
					{
						if((System.currentTimeMillis()-timestamp)>timeout)
						{
							throw new SocketTimeoutException();		
						}
						try
						{
							recv_buffer.wait(10);
						}
						catch(Exception ex)
						{
						}
					}
					
					recv_buffer[recv_wr_offset++] = l_data[offset++];
					if(recv_wr_offset==recv_buffer.length)
					{
						recv_wr_offset=0;
					}
					
					// Progress is recorded after every byte, so a timeout mid-frame keeps the
					// exact resume point.
					recv_last_sn = l_sn;
					recv_last_stored = offset;
					recv_is_empty = false;
				
					recv_buffer.notifyAll();
				}
			}
		}
	}

	/**
	 * Writes the packet into the send buffer, flushes it as data frames, then builds the answer
	 * packet by reading from this link.
	 */
	public wPacket communicate(wPacket	l_reqv_wp) throws Exception
	{
		l_reqv_wp.write(this);
		flush();
		return new wPacket(this);
	}
	
	@Override
	public void close()
	{
		// Protocol steps run only on an open link, but _close() at the end runs every time.
		if(null!=is_open && is_open)
		{
			if(null!=lh)
			{
				lh.panic(type+" close connection");
			}

			try
			{
				switch(type)
				{
					case WC:
						// The client waits for any answer to its disconnect request, up to
						// timeout.
						Frame reqv_fr = new Frame(65,get_sn(),uid);
						long _timestamp = System.currentTimeMillis();
						while((System.currentTimeMillis()-_timestamp)<timeout)
						{
							Frame resp_fr = communicate(reqv_fr);
							if(null!=resp_fr)
							{
								break;
							}							
							try
							{				
								Thread.sleep(10);
							}
							catch(Exception ex)
							{
							}
						}
						break;
						
					case WSa:
						// Each link's own sn and uid: accept() holds this link's lock while it waits.
						for(RNetWLink link: preconnected)
						{
							link._send(new Frame(65,link.get_sn(),link.get_uid()));
							link.close();
						}
				
						for(RNetWLink link: links.values())
						{
							link._send(new Frame(65,link.get_sn(),link.get_uid()));
							link.close();
						}
				
						break;
				}
			}
			catch(Exception ex)
			{
				if(null!=lh)
				{
					lh.error(ex);
				}
			}

			// Marked closed even when sending failed.
			is_open = false;
			
			if(null!=receiver)
			{
				receiver.disable();
			}
			
			if(null!=lh)
			{
				lh.panic(type+" closed");
			}
		}
		
		_close();		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//Abstract section:
	
	public synchronized short get_sn()
	{
		// Synchronized so writers, keep-alive and close never take the same sn.
		return sn_cntr++;
	}
	
	/**
	 * A null from _receive makes the Receiver sleep 10 ms; _accept supplies the server receiver
	 * links.
	 */
	abstract RNetWLink	_accept(InetSocketAddress l_isa);
	abstract Frame		_receive();
	abstract boolean	_send(Frame fr);
	abstract void		_close();
	

	///////////////////////////////////////////////////////////////////////
	//Common methods
	public Long get_uid()
	{
		return uid;
	}
	
	/**
	 * Sends the frame, then polls answer_frames for its sn for COMMON_TIMEOUT before resending;
	 * with a timeout of 10000 ms it sends at 0, 3, 6 and 9 s, then throws.
	 */
	private Frame communicate(Frame l_reqv_fr) throws IOException
	{
		if(null!=lh)
		{
			lh.panic(type+">"+l_reqv_fr.toString());
		}

		long timestamp = System.currentTimeMillis();
		while((System.currentTimeMillis()-timestamp)<timeout)
		{	
			_send(l_reqv_fr);

			long common_timestamp = System.currentTimeMillis();    
			while((System.currentTimeMillis()-common_timestamp)<COMMON_TIMEOUT)
			{
				Frame resp_fr;
				synchronized(answer_monitor)
				{
					resp_fr = answer_frames.remove(l_reqv_fr.get_sn());
				}
				if(null!=resp_fr)
				{
					return resp_fr;
				}

				synchronized(answer_monitor)
				{
					try
					{				
						answer_monitor.wait(10);
					}
					catch(Exception ex)
					{
					}   
				}
			}
		}
		
		throw new SocketTimeoutException();
	}
	
	boolean set_link(long	l_id, RNetWLink l_link)
	{
		// Locked as accept() puts its links, not on this link, which accept() holds while it waits.
		synchronized(preconnected)
		{
			if(links.containsKey(l_id))
			{
				links.put(l_id,l_link);
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Body of the link's own thread. An acceptable acceptor takes transport connections and queues
	 * them until their connect request gives them a uid. A client with a uid pings after two
	 * thirds of timeout with no answer; for timeout 1000 that is (1000/3)*2 = 666 ms.
	 */
	public void run()
	{		
		if(Type.WSa==type)										//Server Acceptor
		{
			if(acceptable)
			{
				while(!disabled)
				{
					if(is_open())
					{
						RNetWLink link = _accept(null);
						if(null!=link)
						{
							if(null!=lh)
							{
								lh.panic(type+" accepted "+link.get_remote());
							}
					
							synchronized(preconnected)
							{
								preconnected.add(link);
							}
						}
					}

					try
					{
						Thread.sleep(10);
					}
					catch(Exception ex)
					{				
					}				
				}
			}
		}
		else if(Type.WC==type)									//Linked client
		{
			while(!disabled)
			{
				if(is_open())
				{
					if(null!=uid)
					{
						if((System.currentTimeMillis()-answer_timestamp)>=((timeout/3)*2))
						{
							try
							{
								communicate(new Frame(66,get_sn(),uid));
							}
							catch(Exception ex)
							{
								if(null!=lh)
								{
									lh.error(ex);
								}
							}
						}
					}
				}

				try
				{
					Thread.sleep(100);
				}
				catch(Exception ex)
				{				
				}				
			}
		}
	}

	public abstract String get_remote();
	public abstract String get_local();
	public long get_timeout()
	{
		return timeout;
	}
	
	long gen_uid()
	{
		// First candidate is masked to be non-negative; a new one is drawn while links already has
		// it.
		long result = secure_random.nextLong()&Long.MAX_VALUE;
	
		while(links.containsKey(result))
		{
			result = secure_random.nextLong();
		}
		
		return result;
	}

	public void shutdown()
	{
		// Set before close() so the run() loop ends too.
		disabled = true;
		close();
	}
}
