/*
 * Hashes a file with MD5 in 8 KB reads and writes the 16-byte digest as 32 hex digits.
 */
package com.pelvodex.util;

import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5Util
{

    // Lower-case hex, null when the file can't be read
    public static String getFileMd5(String path)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(path);
            byte buffer[] = new byte[8192];
            int read;
            while((read = in.read(buffer)) != -1)
                digest.update(buffer, 0, read);
            in.close();
            StringBuilder md5 = new StringBuilder();
            for(byte b : digest.digest())
                md5.append(String.format("%02x", b & 0xff));
            return md5.toString();
        }
        catch(Exception exception)
        {
            return null;
        }
    }
}
