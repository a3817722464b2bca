package com.telvenex.utils;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilityScripts
{
    // True when the app's database file of that name exists
    public static Boolean doesDBExists(Context context, String name)
    {
        return context.getDatabasePath(name).exists();
    }

    // The MD5 digest of the text as 32 lower-case hex digits
    public static String MD5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }
}
