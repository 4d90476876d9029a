package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers collection-server.example, server.example and updates.example
 * (the names point at 127.0.0.1 through stubs/server/hosts): an HTTPS file server (JDK HttpsServer,
 * port 443, the self-signed key from target/stand-in.jks) that serves one docroot for every host
 * name, and an SFTP server (Apache MINA SSHD, port 22, user root with the password from
 * ServerSyncTask) whose /var/www/html is that same docroot.
 */
public final class StandInServers {
    private static final String KEYSTORE = "target/stand-in.jks";
    private static final String SAMPLE_DOCROOT = "stubs/server/docroot";
    private static final String USER = "root";
    private static final String PASSWORD = "YOUR_SFTP_PASSWORD";
    private static final String WEB_ROOT = "/var/www/html";

    private static HttpsServer httpsServer;
    private static ExecutorService httpsExecutor;
    private static SshServer sshServer;
    private static File currentDocroot;
    private static Path tempDir;

    private StandInServers() {
    }

    /**
     * Starts both servers once per JVM over a fresh temp copy of the sample docroot and returns
     * that docroot; later calls return the same docroot.
     */
    public static synchronized File startOnce() throws IOException {
        if (currentDocroot == null) {
            tempDir = Files.createTempDirectory("stand-in-");
            Path docroot = tempDir.resolve("docroot");
            try {
                copyTree(new File(SAMPLE_DOCROOT).toPath(), docroot);
                start(docroot.toFile());
            } catch (IOException | RuntimeException ex) {
                stop();
                throw ex;
            }
        }
        return currentDocroot;
    }

    /** Starts the HTTPS server on port 443 and the SFTP server on port 22 over the docroot. */
    public static synchronized void start(File docroot) throws IOException {
        if (currentDocroot != null) {
            throw new IllegalStateException("stand-in servers already run over " + currentDocroot);
        }
        Path root = docroot.getCanonicalFile().toPath();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", exchange -> serve(root, exchange));
        httpsExecutor = Executors.newCachedThreadPool();
        https.setExecutor(httpsExecutor);
        https.start();
        httpsServer = https;

        SshServer ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(22);
        try {
            // An ECDSA nistp256 host key, which JSch 0.1.55 accepts (ecdsa-sha2-nistp256).
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            // A new host key is generated at every start, unlike a real SSH server, whose host key
            // stays the same across restarts, so a client that keeps known hosts sees a different
            // key each run.
            ssh.setKeyPairProvider(KeyPairProvider.wrap(generator.generateKeyPair()));
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        ssh.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // The SFTP file system is the docroot, and '/var/www/html/x' is '<docroot>/x'.
        ssh.setFileSystemFactory(new VirtualFileSystemFactory(root));
        ssh.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory() {
            @Override
            public Command createSubsystem(ChannelSession channel) {
                return new SftpSubsystem(channel, this) {
                    @Override
                    protected Path resolveFile(String remotePath) throws IOException {
                        // Only paths under /var/www/html are rewritten; any other absolute path,
                        // such as /etc/x, also resolves inside the docroot, because the virtual
                        // file system holds nothing outside it, unlike a real server's whole file
                        // system.
                        if (remotePath.equals(WEB_ROOT) || remotePath.startsWith(WEB_ROOT + "/")) {
                            remotePath = remotePath.equals(WEB_ROOT) ? "/" : remotePath.substring(WEB_ROOT.length());
                        }
                        return super.resolveFile(remotePath);
                    }
                };
            }
        }));
        try {
            ssh.start();
        } catch (IOException ex) {
            stop();
            throw ex;
        }
        sshServer = ssh;
        currentDocroot = root.toFile();
    }

    /** The sessions the SFTP server holds open now. */
    public static synchronized int sftpSessions() {
        return sshServer == null ? 0 : sshServer.getActiveSessions().size();
    }

    /** Stops both servers and deletes the temp copy made by startOnce. */
    public static synchronized void stop() {
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsExecutor.shutdownNow();
            httpsServer = null;
        }
        if (sshServer != null) {
            try {
                sshServer.stop(true);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            sshServer = null;
        }
        if (tempDir != null) {
            deleteTree(tempDir);
            tempDir = null;
        }
        currentDocroot = null;
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    // GET returns the file under the docroot with 200, a missing file 404; other methods 405.
    private static void serve(Path root, HttpExchange exchange) throws IOException {
        try {
            // Only GET is answered, so HEAD, which general-purpose HTTP servers must support, gets
            // 405 here; there are also no range, conditional or directory-index responses, and a
            // directory gets 404.
            if (!exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void deleteTree(Path dir) {
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException ex) throws IOException {
                    Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
