/*
 * Tests that the pair producer and pull consumer connect over TLS with mutual certificates, and
 * that the client refuses a server it cannot verify. The setup runs once: it makes three
 * self-signed EC certificates, starts a TLS-only server that trusts only the client certificate,
 * and writes the client key and certificate to a PKCS12 file in a temporary directory. Each test
 * configures a client through tls(), choosing which certificate file it trusts as its CA, and
 * shuts the client down in a finally block.
 */
package com.daldario.client.remoting.netty;

import com.daldario.client.config.ClientConfig;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.pair.JMSPairPullConsumer;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.Message;
import com.daldario.client.producer.SendStatus;
import com.daldario.client.producer.pair.JMSPairProducer;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * sslFlag 1: the client speaks TLS to a stand-in that accepts TLS only and asks for the client's
 * certificate. The certificates are made here at run time.
 */
class TlsConnectionTest {
    /**
     * Protects both the key entry and the keystore file, and the client receives it through
     * setSslCertPwd.
     */
    private static final String PASSWORD = "changeit";
    @TempDir
    static Path dir;
    private static SelfSignedCertificate serverCert, clientCert, strangerCert;
    private static StandInServer server;
    private static String addr;
    private static Path clientKeyStore;

    @BeforeAll
    static void start() throws Exception {
        // The subject is the same host the client dials in addr.
        serverCert = new SelfSignedCertificate("127.0.0.1", "EC", 256);
        clientCert = new SelfSignedCertificate("client", "EC", 256);
        strangerCert = new SelfSignedCertificate("stranger", "EC", 256);
        // SslProvider.JDK makes the builder return a JdkSslContext, so the cast holds and
        // context() yields the SSLContext the server takes; only the client certificate is
        // trusted.
        JdkSslContext serverContext = (JdkSslContext) SslContextBuilder.forServer(serverCert.key(), serverCert.cert())
                .trustManager(clientCert.cert()).sslProvider(SslProvider.JDK).build();
        // Port 0 lets the system pick a free port, which getPort reports back; domain dom1 and
        // topic secure match what the tests use.
        server = new StandInServer(0, serverContext.context()).addQueue("dom1", "secure").start();
        addr = "tcp://127.0.0.1:" + server.getPort();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; null loads it empty.
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", clientCert.key(), PASSWORD.toCharArray(), new Certificate[]{clientCert.cert()});
        clientKeyStore = dir.resolve("client.p12");
        // The file is closed before any client reads it.
        try (OutputStream out = Files.newOutputStream(clientKeyStore)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
    }

    @AfterAll
    static void stop() {
        server.shutdown();
        serverCert.delete();
        clientCert.delete();
        strangerCert.delete();
    }

    /**
     * The trusted certificate's PEM file becomes the CA, so passing strangerCert leaves the real
     * server certificate unverifiable.
     */
    private static void tls(ClientConfig config, SelfSignedCertificate trusted) throws Exception {
        config.setNamesrvAddr(addr);
        config.setDomain("dom1");
        config.setSslFlag(1);
        config.setSslCertFileName(clientKeyStore.toString());
        config.setSslCertPwd(PASSWORD);
        config.setSslCAFileName(trusted.certificate().getPath());
    }

    @Test
    void sendAndPullOverTls() throws Exception {
        JMSPairProducer producer = new JMSPairProducer("pg1");
        tls(producer, serverCert);
        JMSPairPullConsumer consumer = new JMSPairPullConsumer("cg1");
        tls(consumer, serverCert);
        consumer.subscribe("secure");
        try {
            producer.start();
            consumer.start();
            // The pull expects this message as the first found entry.
            assertEquals(SendStatus.SEND_OK, producer.send(new Message("secure", "sealed".getBytes())).getSendStatus());
            PullResult result = consumer.pullMessage();
            assertEquals("sealed", new String(result.getMsgFoundList().get(0).getBody()));
        } finally {
            consumer.shutdown();
            producer.shutdown();
        }
    }

    @Test
    void serverWithAnUntrustedCertificateIsRefused() throws Exception {
        JMSPairProducer producer = new JMSPairProducer("pg2");
        tls(producer, strangerCert);
        try {
            // The handshake fails in start, since strangerCert did not sign the server
            // certificate.
            assertThrows(JMSClientException.class, producer::start);
        } finally {
            // Shutdown runs even though start threw.
            producer.shutdown();
        }
    }

    /**
     * Without a CA file the server is checked against the JVM's trust store, which does not hold
     * the stand-in's self-signed certificate.
     */
    @Test
    void serverIsCheckedWhenNoCaFileIsGiven() throws Exception {
        JMSPairProducer producer = new JMSPairProducer("pg3");
        tls(producer, serverCert);
        // Clears the CA file that tls() had just set.
        producer.setSslCAFileName(null);
        try {
            assertThrows(JMSClientException.class, producer::start);
        } finally {
            producer.shutdown();
        }
    }
}
