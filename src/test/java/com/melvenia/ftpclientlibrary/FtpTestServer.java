package com.melvenia.ftpclientlibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * In-process Apache FtpServer on 127.0.0.1 for tests: one user ({@link #USER}/{@link #PASSWORD}) whose home is
 * {@link #root}, and three listeners on free ports: plain FTP ({@link #plainPort}), FTPES/AUTH TLS
 * ({@link #explicitPort}, plain FTP works there too) and FTPS implicit TLS ({@link #implicitPort}). TLS uses the
 * self-signed certificate (CN=localhost, IP 127.0.0.1) in src/test/resources/ftp-test-keystore.jks (store and key
 * password "secret"). Beyond Apache FtpServer's commands it answers SITE CHMOD (and names it in SITE HELP). Stop it
 * with {@link #close()}.
 */
public final class FtpTestServer implements AutoCloseable {
	public static final String USER = "user";
	public static final String PASSWORD = "secret";

	public final File root;
	public final int plainPort;
	public final int explicitPort;
	public final int implicitPort;
	private final FtpServer server;

	/**
	 * Called after start: each listener asks for port 0, and its real port is read back only once
	 * it is bound.
	 */
	private FtpTestServer(File root, FtpServer server, FtpServerFactory factory) {
		this.root = root;
		this.server = server;
		this.plainPort = factory.getListener("plain").getPort();
		this.explicitPort = factory.getListener("explicit").getPort();
		this.implicitPort = factory.getListener("implicit").getPort();
	}

	/** Starts a server serving {@code root} (created if missing). */
	public static FtpTestServer start(File root) throws Exception {
		root.mkdirs();
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystoreFile());
		ssl.setKeystoreType("JKS");
		ssl.setKeystorePassword(PASSWORD);
		ssl.setKeyPassword(PASSWORD);

		FtpServerFactory factory = new FtpServerFactory();
		Map<String, Listener> listeners = new HashMap<>();
		// These keys are the names the constructor reads the ports back by.
		listeners.put("plain", listener(null, false));
		listeners.put("explicit", listener(ssl, false));
		listeners.put("implicit", listener(ssl, true));
		factory.setListeners(listeners);

		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(root.getAbsolutePath());
		// WritePermission lets the user upload, change and create files; without it the engine
		// tests' writes are refused.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);

		// SITE HELP names CHMOD, and SITE CHMOD <octal> <path> sets the file's POSIX permissions
		CommandFactoryFactory commands = new CommandFactoryFactory();
		commands.addCommand("SITE_HELP", new Command() {
			@Override
			public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
				session.resetState();
				session.write(new DefaultFtpReply(200, "SITE commands: CHMOD HELP"));
			}
		});
		commands.addCommand("SITE_CHMOD", new Command() {
			@Override
			public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
				session.resetState();
				// The argument is "CHMOD <mode> <path>". A limit of 3 keeps spaces in the path,
				// and fewer parts throw.
				String[] args = request.getArgument().split(" ", 3);
				File file = (File) session.getFileSystemView().getFile(args[2]).getPhysicalFile();
				Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
				// Parsed as octal, so "755" is 0755.
				int mode = Integer.parseInt(args[1], 8);
				for (PosixFilePermission p : PosixFilePermission.values()) {
					// PosixFilePermission runs from owner read to others execute, so ordinal 0
					// tests 0400 and ordinal 8 tests 0001. 0755 gives owner rwx, and group and
					// others read and execute.
					if ((mode & (0400 >> p.ordinal())) != 0) perms.add(p);
				}
				Files.setPosixFilePermissions(file.toPath(), perms);
				session.write(new DefaultFtpReply(200, "SITE CHMOD command successful."));
			}
		});
		factory.setCommandFactory(commands.createCommandFactory());

		FtpServer server = factory.createServer();
		server.start();
		return new FtpTestServer(root, server, factory);
	}

	private static Listener listener(SslConfigurationFactory ssl, boolean implicit) {
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0); // a free port, read back after start
		if (ssl != null) {
			lf.setSslConfiguration(ssl.createSslConfiguration());
			lf.setImplicitSsl(implicit);
		}
		return lf.createListener();
	}

	private static File keystoreFile() throws Exception {
		// SslConfigurationFactory takes a File, so the classpath resource is copied to a temp file
		// that is deleted when the JVM exits.
		File file = File.createTempFile("ftp-test-keystore", ".jks");
		file.deleteOnExit();
		try (InputStream in = FtpTestServer.class.getResourceAsStream("/ftp-test-keystore.jks");
				OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[4096];
			// read returns -1 at the end, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		}
		return file;
	}

	/** Serves the folder given (default: the current one) until stopped, for trying the program by hand. */
	public static void main(String[] args) throws Exception {
		FtpTestServer server = start(new File(args.length > 0 ? args[0] : ".").getAbsoluteFile());
		System.out.println("127.0.0.1 user " + USER + " password " + PASSWORD + ": ftp/ftpse port " + server.explicitPort
				+ " (plain only: " + server.plainPort + "), ftps port " + server.implicitPort);
	}

	@Override
	public void close() {
		// Stops all three listeners; the tests rely on this through try-with-resources.
		server.stop();
	}
}
