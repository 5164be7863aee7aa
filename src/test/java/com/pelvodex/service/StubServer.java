package com.pelvodex.service;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

// Runs stubs/fileserver.py on a free port and points the JVM's HTTP proxy at it
final class StubServer
{

    final File dir;
    private final int port;
    private final int rate;
    private Process process;

    StubServer(File dir, int rate)
        throws Exception
    {
        this.dir = dir;
        this.rate = rate;
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        start();
    }

    void start()
        throws Exception
    {
        process = (new ProcessBuilder(new String[] {
            "python3", "stubs/fileserver.py", String.valueOf(port), dir.getPath(), String.valueOf(rate)
        })).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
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
