/*
 * Carries a link's byte stream over one TCP connection, either as a client that dials a host and
 * port, as a server that listens on a port, or as a connection that a server accepted. A server
 * link is open from construction and passes each incoming connection to accept, which wraps it in
 * a new link sharing the server's log handler. A client link becomes open only after connect.
 * Reads, writes and flush go straight to the socket's streams, so they need a socket from connect
 * or accept first. Close shuts whichever of the two sockets the link holds.
 */
package ru.pp.w5277c.wprot.links;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import ru.pp.w5277c.wprot.LogHandler;

public class TCPWLink extends NetWLink {
		private String host;
		private int port;
		/**
		 * Connect timeout in milliseconds for the client; connect takes the read timeout as its
		 * own argument.
		 */
		private int timeout;
		private Socket socket;
		private ServerSocket ssocket;

		/*
		 * СЛИЕНТ
		 */
		public TCPWLink(String l_host, int l_port, int l_timeout) {
			this(l_host, l_port, l_timeout, null);
		}

		public TCPWLink(String l_host, int l_port, int l_timeout, LogHandler l_lh) {
			super(l_lh);
			host = l_host;
			port = l_port;
			timeout = l_timeout;
		}

		/*
		 * СЕРВЕР
		 */
		public TCPWLink(int l_port, int l_timeout) throws IOException {
			this(l_port, l_timeout, null);
		}

		public TCPWLink(int l_port, int l_timeout, LogHandler l_lh) throws IOException {
			super(l_lh);
			port = l_port;
			// Binds the port at once, so a port already in use fails here with IOException, and
			// the link counts as open before any client arrives.
			ssocket = new ServerSocket(l_port);
			is_open = true;
		}

		/*
		 * Принятие соединения
		 */
		TCPWLink(TCPWLink l_server, Socket l_socket) {
			super(l_server.get_lh());
			socket = l_socket;
			remote = socket.getRemoteSocketAddress().toString().replace("/", "");
			is_open = true;
		}

		@Override
		public boolean connect(int l_timeout) throws IOException {
			// Server and accepted links have no host, so they return false instead of dialing.
			if(null==host) return false;
			socket = new Socket();
			socket.setSoTimeout(l_timeout);
			// Turns off Nagle's algorithm so small writes go out at once instead of waiting to be
			// coalesced.
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(host,port), timeout);
			is_open = true;
			return true;
		}

		@Override
		public void write(byte l_byte) throws IOException {
			socket.getOutputStream().write(l_byte);
		}

		@Override
		public void write(byte[] l_bytes, int l_offset, int l_length) throws IOException {
			socket.getOutputStream().write(l_bytes, l_offset, l_length);
		}

		@Override
		public void flush() throws IOException {
			socket.getOutputStream().flush();
		}

		@Override
		public int read() throws IOException {
			return socket.getInputStream().read();
		}

		@Override
		public int read(byte[] l_buffer, int l_offset, int l_length) throws IOException {
			return socket.getInputStream().read(l_buffer, l_offset, l_length);
		}

		@Override
		public String get_remote() {
			if(null==socket || socket.isClosed() || !socket.isConnected()) return null;
			return new InetSocketAddress(socket.getInetAddress(), socket.getPort()).toString();
		}

		@Override
		public String get_local() {
			if(null==socket || socket.isClosed() || !socket.isConnected()) return null;
			return new InetSocketAddress(socket.getLocalAddress(), socket.getLocalPort()).toString();
		}

		@Override
		public void close() {
			try {
				// A server link holds only its listening socket.
				if(null!=socket) socket.close();
				if(null!=ssocket) ssocket.close();
			} catch (IOException e) { }
			is_open = false;
		}

		@Override
		public NetWLink accept() throws IOException, SocketException {
			// Blocks until a client connects; a client link has no listening socket and gets null.
			if(null!=ssocket) return new TCPWLink(this, ssocket.accept());
			return null;
		}
}
