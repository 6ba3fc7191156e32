package ru.pp.w5277c.wprot.links;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import ru.pp.w5277c.wprot.LogHandler;

/**
 * Datagram link with one frame per datagram; a client socket is created on first use and again
 * after a failed send.
 */
public class UDPRWLink extends RNetWLink {
		private final static int TIMEOUT = 1000;
		private final static int BODY_SIZE = Frame.DATA_SIZE;
		private DatagramSocket socket;
		private InetSocketAddress isa;
		// Server: the link that listens for the next client, closed with the server.
		private volatile UDPRWLink listening;
		/**
		 * BODY_SIZE (RNetWLink's send buffer) plus the 16-byte header, the minimum accepted datagram
		 * length; longer datagrams are cut to this size by receive.
		 */
		private final byte[] buffer = new byte[BODY_SIZE + Frame.HEADER_SIZE];
		private final DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

		/*
		 * СЛИЕНТ
		 */
		public UDPRWLink(String l_host, int l_port, int l_timeout) {
			this(l_host, l_port, l_timeout, null);
		}

		public UDPRWLink(String l_host, int l_port, int l_timeout, LogHandler l_lh) {
			super(RNetWLink.Type.WC, null, l_timeout, false, l_lh);
			isa = new InetSocketAddress(l_host, l_port);
		}

		/*
		 * СЕРВЕР
		 */
		public UDPRWLink(int l_port, int l_timeout) throws IOException {
			this(l_port, l_timeout, null);
		}

		public UDPRWLink(int l_port, int l_timeout, LogHandler l_lh) throws IOException {
			super(RNetWLink.Type.WSa, null, l_timeout, false, l_lh);
			isa = new InetSocketAddress("", l_port);
			// The first listening link; each one that a client takes starts the next.
			new UDPRWLink(this, bind(l_port));
		}

		/*
		 * Принятие соединения
		 */
		UDPRWLink(UDPRWLink l_server, DatagramSocket l_socket) {
			super(RNetWLink.Type.WSr, l_server, l_server.get_timeout(), false, l_server.get_lh());
			socket = l_socket;
			// Null while the socket still listens for any client.
			isa = (InetSocketAddress)socket.getRemoteSocketAddress();
			l_server.listening = this;
			wsr_start();
		}

		/*
		 * Listening socket: the port is shared by the one that listens and those connected to a
		 * client, and the kernel hands each datagram to the socket connected to its sender.
		 */
		private static DatagramSocket bind(int l_port) throws IOException {
			DatagramSocket result = new DatagramSocket(null);
			result.setReuseAddress(true);
			result.bind(new InetSocketAddress(l_port));
			return result;
		}

		@Override
		RNetWLink _accept(InetSocketAddress l_isa) {
			try {
				// A fresh link listens on the port, and this one serves only the client from now on.
				// Logs and returns null if the port cannot be bound.
				new UDPRWLink((UDPRWLink)parent, bind(socket.getLocalPort()));
				socket.connect(l_isa);
				isa = l_isa;
				return this;
			} catch (Exception ex) {
				if(null!=lh) lh.error(ex);
			}
			return null;
		}

		@Override
		public String get_remote() {
			if(null==socket || socket.isClosed() || !socket.isConnected()) return null;
			return isa.toString();
		}

		@Override
		public String get_local() {
			if(null==socket || socket.isClosed() || !socket.isConnected()) return null;
			return new InetSocketAddress(socket.getLocalAddress(), socket.getLocalPort()).toString();
		}

		@Override
		Frame _receive() {
			// A client opens its socket on first use; failure yields null rather than an
			// exception.
			if(RNetWLink.Type.WC==type && !_connect()) {
				return null;
			}
			if(null==socket) return null;
			try {
				socket.receive(dp);
				// Datagrams under 16 bytes are dropped without logging.
				if(dp.getLength()<Frame.HEADER_SIZE) return null;
				Frame result = new Frame(dp.getData(), (InetSocketAddress)dp.getSocketAddress());
				// A listening link takes only requests for a new link, not frames of a link with a uid.
				if(null==isa && null!=result.get_link_uid()) return null;
				return result;
			}
			catch (Exception ex) {
				if(null!=lh) lh.error(ex);
			}
			return null;
		}

		@Override
		boolean _send(Frame l_frame) {
			if(RNetWLink.Type.WC==type && !_connect()) return false;
			try {
				socket.send(new DatagramPacket(l_frame.get_data(), l_frame.get_data().length, isa));
				return true;
			}
			catch (Exception ex) {
				// The failed socket is discarded; a client builds a new one on its next send or
				// receive.
				try {
					socket.close();
				} catch (Exception ex2) {  }
				socket = null;
			}
			return false;
		}

	/**
	 * Synchronized so only one caller at a time replaces the socket.
	 */
	private synchronized boolean _connect() {
		if(null==socket || socket.isClosed() || !socket.isConnected()) {
			_close();
			try {
				socket = new DatagramSocket();
				socket.connect(isa);
				// A quiet line times out after 1000 ms; _receive then logs it and returns null.
				socket.setSoTimeout(TIMEOUT);
				// Room for ten datagrams of the buffer size.
				socket.setReceiveBufferSize(buffer.length * 10);
				return true;
			}
			catch(Exception ex) {
				if(null!=lh) lh.error(ex);
			}
			return false;
		}
		return true;
	}

	@Override
	void _close() {
		if(null!=listening) listening.close();
		if(null!=socket) {
			try {
				socket.close();
			} catch (Exception ex) {  }
			socket = null;
		}
	}
}
