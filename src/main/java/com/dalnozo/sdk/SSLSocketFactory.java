/*
 * Hands out TLS sockets that are pinned to a single protocol and a filtered cipher list, then
 * checks the peer certificate with HostnameVerifier once the handshake is done. The static block
 * runs first: it needs Dalnozo to be configured, and it fills the protocol-to-cipher map from the
 * fail policy's cipher list. The constructor picks the first protocol, newest first, that can
 * build an SSLContext. Each createSocket call sets up a raw SSLSocket with configureNewSocket and
 * wraps it in a VFSSLSocket. When the wrapper connects, it runs the handshake, drops to an older
 * protocol on handshake failure, and verifies the certificate.
 */
package com.dalnozo.sdk;

import com.dalnozo.sdk.exceptions.InsecureEnvironmentException;
import com.dalnozo.sdk.policies.PolicyManager;
import com.dalnozo.sdk.validation.HostnameVerifier;
import com.dalnozo.sdk.validation.RootDetector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/**
 * SSLSocketFactory hands out VFSSLSocket instances, which delegate as many calls as possible to the original sslsocket
 * and validate the peer certificate with HostnameVerifier after each handshake.
 * NOTE: The SSLContext trust manager accepts any certificate, only the HostnameVerifier validates the cert
 */
public class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {
	private static final String TAG = SSLSocketFactory.class.getSimpleName();
	/**
	 * Maps each protocol name in supportedProtocols to the cipher suites that both the fail policy
	 * requests and the platform supports; every protocol gets its own copy of the same list.
	 */
	private static final HashMap<String, String[]> cipherSuites;
	/**
	 * Ordered from newest to oldest; the constructor and the handshake fallback both walk it in
	 * this order, so reordering it changes which protocol is tried first and which comes next.
	 */
	private static String[] supportedProtocols;
	private SSLContext context;

	static {
		// Throwing here fails class initialisation, so the first use of this class surfaces as an
		// ExceptionInInitializerError unless Dalnozo.init(...) has already run.
		if (Dalnozo.getConfig() == null) {
			throw new IllegalArgumentException("Dalnozo client was not initialized properly, use Dalnozo.init(...) before any call is made via the SDK");
		}
		cipherSuites = new HashMap<>();
		javax.net.ssl.SSLSocketFactory defaultSocketFactory = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
		String[] availableCiphers = defaultSocketFactory.getSupportedCipherSuites();
		String[] requestedCiphers = PolicyManager.getInstance().getFailPolicy().getCipherList();
		// Both lists are copied into ArrayLists because retainAll must be able to remove entries,
		// and that needs a mutable list.
		List<String> requestedCiphersList = new ArrayList<>(Arrays.asList(requestedCiphers));
		List<String> availableCiphersList = new ArrayList<>(Arrays.asList(availableCiphers));
		// Keeps the requested order and drops anything the platform cannot do; for example,
		// requested [A, B, C] with available [C, A] leaves [A, C].
		requestedCiphersList.retainAll(availableCiphersList);
		cipherSuites.put("TLSv1.2", requestedCiphersList.toArray(new String[requestedCiphersList.size()]));
		cipherSuites.put("TLSv1.1", requestedCiphersList.toArray(new String[requestedCiphersList.size()]));
		cipherSuites.put("TLSv1", requestedCiphersList.toArray(new String[requestedCiphersList.size()]));
		cipherSuites.put("SSLv3", requestedCiphersList.toArray(new String[requestedCiphersList.size()]));
		supportedProtocols = new String[]{
			"TLSv1.2",
			"TLSv1.1",
			"TLSv1",
			"SSLv3"
		};
	}

	public SSLSocketFactory() throws InsecureEnvironmentException {
		// The root check runs before any SSLContext is built, so no context exists on a rooted
		// device unless the config allows it.
		if (RootDetector.isDeviceRooted() && !Dalnozo.getConfig().allowRooted()) throw new InsecureEnvironmentException("Rooted device detected, cannot run in insecure environment");
		// Takes the first protocol whose context can be created; for example, if TLSv1.2 fails and
		// TLSv1.1 succeeds, context uses TLSv1.1. If none succeeds, context is left unset.
		for (String protocol : supportedProtocols) {
			try {
				context = createSSLSocketContext(protocol);
				break;
			} catch (Exception e) {
				continue;
			}
		}
	}

	private static SSLContext createSSLSocketContext(String protocol) throws NoSuchAlgorithmException,
		KeyManagementException {
		SSLContext context = SSLContext.getInstance(protocol);
		// Passing null key managers and a null SecureRandom lets the provider use its defaults;
		// only the trust manager is replaced.
		context.init(null, new X509TrustManager[]{new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

			}

			public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		return context;
	}

	/**
	 * Limits the socket to exactly the context's protocol and that protocol's filtered suites. The
	 * protocol is always one of the map's keys because contexts are only made from
	 * supportedProtocols.
	 */
	private static void configureNewSocket(SSLSocket socket, SSLContext context) {
		String protocol = context.getProtocol();
		socket.setEnabledCipherSuites(cipherSuites.get(protocol));
		socket.setEnabledProtocols(new String[]{protocol});
	}

	/**
	 * Returns an unconnected wrapper; the handshake and certificate check happen later, when
	 * connect is called on it.
	 */
	public Socket createSocket() throws IOException {
		SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket();
		configureNewSocket(socket, context);
		return new VFSSLSocket(socket, context);
	}

	/**
	 * Calling connect on the wrapper also runs the handshake and verification, so the socket comes
	 * back ready for use or the call throws.
	 */
	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = createSocket();
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}

	/**
	 * The local bind must come before connect, because a socket cannot be bound once it is
	 * connected.
	 */
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		Socket socket = createSocket();
		socket.bind(new InetSocketAddress(localHost, localPort));
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}

	public Socket createSocket(InetAddress address, int port) throws IOException {
		Socket socket = createSocket();
		socket.connect(new InetSocketAddress(address, port));
		return socket;
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		Socket socket = createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(address, port));
		return socket;
	}

	/**
	 * Both cipher queries report nothing at the factory level; the suites actually in use are set
	 * per socket by configureNewSocket and reported by VFSSLSocket.
	 */
	public String[] getDefaultCipherSuites() {
		return new String[0];
	}

	public String[] getSupportedCipherSuites() {
		return new String[0];
	}

	/**
	 * Layers TLS over a socket that is already connected. The wrapper's connect is not called
	 * here, so the handshake and verification run only when startHandshake is called on the
	 * returned socket.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sock = (SSLSocket)context.getSocketFactory().createSocket(socket, host, port, autoClose);
		configureNewSocket(sock, context);
		return new VFSSLSocket(sock, context);
	}

	/**
	 * VFSSLSocket wraps an SSLSocket, delegating to it and verifying the peer certificate after the handshake
	 */
	private static class VFSSLSocket extends SSLSocket {

		/**
		 * Replaced during protocol fallback, so every delegating method reaches whichever socket
		 * is current.
		 */
		private SSLSocket originalSocket;
		/**
		 * Also replaced during fallback; it decides which protocol entry the cipher queries return
		 * and where the next fallback step starts.
		 */
		private SSLContext context;
		private HostnameVerifier verifier;

		public VFSSLSocket(SSLSocket socket, SSLContext context) {
			this.context = context;
			originalSocket = socket;
			verifier = new HostnameVerifier();
		}

		/**
		 * Called only after a successful handshake; anything the verifier throws leaves
		 * startHandshake and, through connect, gets the socket closed.
		 */
		public void verifyCertificate() throws IOException {
			// the host that the session was opened for, never a reverse lookup of the peer's address
			String host = originalSocket.getSession().getPeerHost();
			// Checks the current underlying socket, which after a fallback is the replacement
			// socket.
			verifier.verify(host, originalSocket);
		}

		/**
		 * Reports the filtered list for the current protocol, not the underlying socket's own
		 * list, so the answer changes after a fallback.
		 */
		public String[] getSupportedCipherSuites() {
			String protocol = context.getProtocol();
			return cipherSuites.get(protocol);
		}

		public String[] getEnabledCipherSuites() {
			String protocol = context.getProtocol();
			return cipherSuites.get(protocol);
		}

		/**
		 * Ignores the caller's suites, so the suites chosen in configureNewSocket or during
		 * fallback stay in effect.
		 */
		public void setEnabledCipherSuites(String[] strings) {

		}

		public String[] getSupportedProtocols() {
			return originalSocket.getSupportedProtocols();
		}

		public String[] getEnabledProtocols() {
			return originalSocket.getEnabledProtocols();
		}

		/**
		 * Ignores the caller's protocols, which keeps the socket pinned to the context's single
		 * protocol.
		 */
		public void setEnabledProtocols(String[] strings) {

		}

		public SSLSession getSession() {
			return originalSocket.getSession();
		}

		public void addHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
			originalSocket.addHandshakeCompletedListener(handshakeCompletedListener);
		}

		public void removeHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
			originalSocket.removeHandshakeCompletedListener(handshakeCompletedListener);
		}

		/*
		 * On a failed handshake, reconnect with the next protocol in supportedProtocols and retry, announcing the
		 * fallback (TLS_FALLBACK_SCSV) so that a server which speaks a newer protocol refuses it; past the last
		 * protocol the socket is closed. Once the handshake succeeds, the peer certificate is verified.
		 */
		public void startHandshake() throws IOException {
			while (true) {
				// Read from the current socket before each attempt, so the reconnect reaches the
				// same endpoint even after earlier fallbacks.
				SocketAddress remoteAddr = originalSocket.getRemoteSocketAddress();
				try {
					originalSocket.startHandshake();
				} catch (SSLHandshakeException e) {
					try {
						// Finds where the current protocol sits in the order; for example, TLSv1.2
						// is at index 0, so the next try is TLSv1.1.
						int index = Arrays.asList(supportedProtocols).indexOf(context.getProtocol());
						// At SSLv3 (index 3) this reads index 4, which throws
						// ArrayIndexOutOfBoundsException; the handler below catches it as an
						// IndexOutOfBoundsException.
						String nextProtocol = supportedProtocols[index + 1];
						context = createSSLSocketContext(nextProtocol);
						SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket();
						List<String> fallbackCipherSuites = new ArrayList<>(Arrays.asList(cipherSuites.get(nextProtocol)));
						fallbackCipherSuites.add("TLS_FALLBACK_SCSV");
						socket.setEnabledCipherSuites(fallbackCipherSuites.toArray(new String[0]));
						// Pins the replacement socket to the new protocol, as configureNewSocket
						// does for new sockets.
						socket.setEnabledProtocols(new String[]{context.getProtocol()});
						// The old socket is closed before the swap so that its failed connection
						// is not left open.
						originalSocket.close();
						originalSocket = socket;
						// The replacement is a plain SSLSocket, not a wrapper, so this connect
						// does not start a handshake; the next loop pass does.
						socket.connect(remoteAddr);
						continue;
					} catch (NoSuchAlgorithmException | KeyManagementException | IndexOutOfBoundsException e1) {
						originalSocket.close();
						throw new SSLHandshakeException("SSL handshake failed");
					}
				}
				// Reached only when the handshake succeeded on the current socket.
				break;
			}
			// Runs after the loop, so the certificate is checked once, on the socket that finished
			// the handshake.
			verifyCertificate();
		}

		public boolean getUseClientMode() {
			return originalSocket.getUseClientMode();
		}

		public void setUseClientMode(boolean b) {
			originalSocket.setUseClientMode(b);
		}

		public boolean getNeedClientAuth() {
			return originalSocket.getNeedClientAuth();
		}

		public void setNeedClientAuth(boolean b) {
			originalSocket.setNeedClientAuth(b);
		}

		public boolean getWantClientAuth() {
			return originalSocket.getWantClientAuth();
		}

		public void setWantClientAuth(boolean b) {
			originalSocket.setWantClientAuth(b);
		}

		public boolean getEnableSessionCreation() {
			return originalSocket.getEnableSessionCreation();
		}

		public void setEnableSessionCreation(boolean b) {
			originalSocket.setEnableSessionCreation(b);
		}

		public SocketChannel getChannel() {
			return originalSocket.getChannel();
		}

		public InetAddress getInetAddress() {
			return originalSocket.getInetAddress();
		}

		public boolean getKeepAlive() throws SocketException {
			return originalSocket.getKeepAlive();
		}

		public void setKeepAlive(boolean on) throws SocketException {
			originalSocket.setKeepAlive(on);
		}

		public InetAddress getLocalAddress() {
			return originalSocket.getLocalAddress();
		}

		public int getLocalPort() {
			return originalSocket.getLocalPort();
		}

		public SocketAddress getLocalSocketAddress() {
			return originalSocket.getLocalSocketAddress();
		}

		public boolean getOOBInline() throws SocketException {
			return originalSocket.getOOBInline();
		}

		public void setOOBInline(boolean on) throws SocketException {
			originalSocket.setOOBInline(on);
		}

		public int getPort() {
			return originalSocket.getPort();
		}

		public int getReceiveBufferSize() throws SocketException {
			return originalSocket.getReceiveBufferSize();
		}

		public void setReceiveBufferSize(int size) throws SocketException {
			originalSocket.setReceiveBufferSize(size);
		}

		public SocketAddress getRemoteSocketAddress() {
			return originalSocket.getRemoteSocketAddress();
		}

		public boolean getReuseAddress() throws SocketException {
			return originalSocket.getReuseAddress();
		}

		public void setReuseAddress(boolean on) throws SocketException {
			originalSocket.setReuseAddress(on);
		}

		public int getSendBufferSize() throws SocketException {
			return originalSocket.getSendBufferSize();
		}

		public void setSendBufferSize(int size) throws SocketException {
			originalSocket.setSendBufferSize(size);
		}

		public int getSoLinger() throws SocketException {
			return originalSocket.getSoLinger();
		}

		public int getSoTimeout() throws SocketException {
			return originalSocket.getSoTimeout();
		}

		public void setSoTimeout(int timeout) throws SocketException {
			originalSocket.setSoTimeout(timeout);
		}

		public boolean getTcpNoDelay() throws SocketException {
			return originalSocket.getTcpNoDelay();
		}

		public void setTcpNoDelay(boolean on) throws SocketException {
			originalSocket.setTcpNoDelay(on);
		}

		public int getTrafficClass() throws SocketException {
			return originalSocket.getTrafficClass();
		}

		public void setTrafficClass(int tc) throws SocketException {
			originalSocket.setTrafficClass(tc);
		}

		public boolean isBound() {
			return originalSocket.isBound();
		}

		public boolean isClosed() {
			return originalSocket.isClosed();
		}

		public boolean isConnected() {
			return originalSocket.isConnected();
		}

		public boolean isInputShutdown() {
			return originalSocket.isInputShutdown();
		}

		public boolean isOutputShutdown() {
			return originalSocket.isOutputShutdown();
		}

		public void sendUrgentData(int data) throws IOException {
			originalSocket.sendUrgentData(data);
		}

		public void setSoLinger(boolean on, int l) throws SocketException {
			originalSocket.setSoLinger(on, l);
		}

		public void shutdownInput() throws IOException {
			originalSocket.shutdownInput();
		}

		public void shutdownOutput() throws IOException {
			originalSocket.shutdownOutput();
		}

		public String toString() {
			return originalSocket.toString();
		}

		public void bind(SocketAddress bindpoint) throws IOException {
			originalSocket.bind(bindpoint);
		}

		/**
		 * Closes the current underlying socket, which may be a fallback replacement and not the
		 * one the wrapper started with.
		 */
		public void close() throws IOException {
			originalSocket.close();
		}

		public void connect(SocketAddress endpoint) throws IOException {
			// a timeout of zero waits as long as the plain connect does
			connect(endpoint, 0);
		}

		/**
		 * Connects the underlying socket and then runs the handshake with fallback and
		 * verification, so a wrapper that returns from connect has a verified peer.
		 */
		public void connect(SocketAddress socketAddress, int timeout) throws IOException {
			originalSocket.connect(socketAddress, timeout);
			try {
				this.startHandshake();
			} catch (IOException e) {
				// Any IOException, including a failed verification, closes the socket before it is
				// rethrown, so the caller is never left with a half-set-up connection.
				close();
				throw e;
			}
		}

		/**
		 * Both streams come from the current underlying socket, so they should be taken after
		 * connect, once any fallback has already swapped the socket.
		 */
		public InputStream getInputStream() throws IOException {
			return originalSocket.getInputStream();
		}

		public OutputStream getOutputStream() throws IOException {
			return originalSocket.getOutputStream();
		}
	}
}
