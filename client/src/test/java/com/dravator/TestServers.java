/*
 * Starts, at most once per JVM, an in-process Dravator server and, when first asked for, an
 * in-memory S3Proxy, each on a loopback port the system picks. Tests reach the server through JDBC
 * URLs built from its port and reach S3Proxy through an AWS SDK client that signs with the fixed
 * key pair. The synchronized starters keep concurrent callers from starting either server twice.
 */
package com.dravator;

import com.dravator.server.DravatorServer;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import dravator.shaded.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import dravator.shaded.software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import dravator.shaded.software.amazon.awssdk.regions.Region;
import dravator.shaded.software.amazon.awssdk.services.s3.S3Client;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * The stand-ins the tests run against, started in-process once on free loopback ports: the
 * Dravator server and, on first use, S3Proxy with an in-memory store.
 */
public final class TestServers {

    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "admin-secret";
    public static final String TOKEN = "dGVzdC10b2tlbg==";
    public static final String S3_KEY_ID = "test-key";
    public static final String S3_KEY_SECRET = "test-secret";

    private static DravatorServer server;
    private static S3Proxy s3;

    private TestServers() {
    }

    public static synchronized int port() throws Exception {
        if (server == null) {
            Properties settings = new Properties();
            // Port 0 lets the server bind any free port, and getPort below reports the one it got.
            settings.setProperty("port", "0");
            settings.setProperty("admin.user", ADMIN);
            settings.setProperty("admin.password", ADMIN_PASSWORD);
            settings.setProperty("security.token", TOKEN);
            server = new DravatorServer(settings);
        }
        return server.getPort();
    }

    public static String url(String database) throws Exception {
        return "jdbc:dravator://localhost:" + port() + "/" + database;
    }

    public static Connection connect(String database) throws Exception {
        return connect(database, ADMIN, ADMIN_PASSWORD);
    }

    public static Connection connect(String database, String user, String password) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        return DriverManager.getConnection(url(database), properties);
    }

    /** Runs each statement on a new statement of the connection. */
    public static void run(Connection connection, String... sql) throws SQLException {
        for (String statement : sql) {
            connection.createStatement().execute(statement);
        }
    }

    /** The endpoint of the S3 stand-in. */
    public static synchronized String s3Endpoint() throws Exception {
        if (s3 == null) {
            // The transient jclouds provider keeps blobs in memory only; its own credentials are
            // not the ones S3 clients sign with.
            BlobStoreContext context = ContextBuilder.newBuilder("transient")
                    .credentials("identity", "credential").build(BlobStoreContext.class);
            s3 = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, S3_KEY_ID, S3_KEY_SECRET).build();
            s3.start();
            // Polls every 10 ms until the proxy reports STARTED, so its port is read only once it
            // has started.
            while (!s3.getState().equals("STARTED")) {
                Thread.sleep(10);
            }
        }
        return "http://127.0.0.1:" + s3.getPort();
    }

    /** A client of the S3 stand-in, for creating buckets and reading back what was written. */
    public static S3Client s3Client() throws Exception {
        return S3Client.builder().region(Region.US_EAST_1).endpointOverride(URI.create(s3Endpoint()))
                .forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(S3_KEY_ID, S3_KEY_SECRET)))
                .build();
    }
}
