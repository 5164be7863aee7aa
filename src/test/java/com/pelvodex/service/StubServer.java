/*
 * The constructor picks a port, creates the certificate, installs trust and the proxies, and then
 * starts the script. stop and start can be called again to take the server down and bring it back
 * on the same port. rate and the served folder go to the script unchanged, and put writes the
 * files the script serves.
 */
package com.pelvodex.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

// Runs stubs/fileserver.py on a free port with a new certificate for files.example, points the JVM's
// HTTP and HTTPS proxies at it and has https connections trust that certificate
final class StubServer
{

    final File dir;
    private final int port;
    private final int rate;
    private final File cert;
    private final File key;
    private Process process;

    StubServer(File dir, int rate)
        throws Exception
    {
        this.dir = dir;
        this.rate = rate;
        // Binding to port 0 gets a free port from the system; the socket is then closed so the
        // script can bind that port.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // The certificate and key are written next to the served folder, not inside it.
        cert = new File(dir.getParentFile(), "stub.crt");
        key = new File(dir.getParentFile(), "stub.key");
        (new ProcessBuilder(new String[] {
            "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=files.example",
            "-addext", "subjectAltName=DNS:files.example", "-keyout", key.getPath(), "-out", cert.getPath()
        })).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        // waitFor above ensures the certificate file exists before trust reads it.
        trust(cert);
        // Every http and https URL in the JVM now goes through the local port, whatever its host,
        // so files.example needs no DNS entry.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        start();
    }

    static void trust(File cert)
        throws Exception
    {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // The store is loaded empty, so it holds only the stub certificate, and the default HTTPS
        // socket factory trusts only that certificate.
        store.load(null, null);
        InputStream in = new FileInputStream(cert);
        store.setCertificateEntry("stub", CertificateFactory.getInstance("X.509").generateCertificate(in));
        in.close();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    void start()
        throws Exception
    {
        process = (new ProcessBuilder(new String[] {
            "python3", "stubs/fileserver.py", String.valueOf(port), dir.getPath(), String.valueOf(rate), cert.getPath(), key.getPath()
        })).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Retries the connection about every 50 ms and rethrows the 102nd failure, after roughly
        // five seconds.
        for(int tries = 0; ; tries++)
            try
            {
                (new Socket("127.0.0.1", port)).close();
                return;
            }
            catch(IOException exception)
            {
                if(tries > 100)
                    throw exception;
                Thread.sleep(50L);
            }
    }

    void stop()
        throws InterruptedException
    {
        process.destroy();
        // Waiting for the exit frees the port before a later start binds it again.
        process.waitFor();
    }

    // A file of random bytes that the stub serves
    byte[] put(String name, int size)
        throws IOException
    {
        byte data[] = new byte[size];
        (new Random(size)).nextBytes(data);
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }
}
