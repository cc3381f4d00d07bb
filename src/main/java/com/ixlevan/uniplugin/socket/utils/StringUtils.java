/*
 * Converts between strings and bytes with a charset chosen by name; both methods accept the same
 * names and follow the same steps in reverse.
 */
package com.ixlevan.uniplugin.socket.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class StringUtils {


    /**
     * A null string returns null; a null or empty charset name uses the platform default charset.
     */
    public static byte[] stringToByte(String str, String charsetName){
        if(str==null){
            return null;
        }
        byte[] data=null;
        if(charsetName==null||charsetName.length()<=0){
            data=str.getBytes();
        }else{
            // Underscore names such as "UTF_8" map to the StandardCharsets constants; "UTF-8" with
            // a hyphen falls through to the lookup by name. Example: "AB" with "UTF_16" gives 6
            // bytes, a 2-byte byte-order mark plus 2 bytes per char.
            switch (charsetName){
                case "US_ASCII": data=str.getBytes(StandardCharsets.US_ASCII); break;
                case "ISO_8859_1": data=str.getBytes(StandardCharsets.ISO_8859_1); break;
                case "UTF_8": data=str.getBytes(StandardCharsets.UTF_8); break;
                case "UTF_16BE": data=str.getBytes(StandardCharsets.UTF_16BE); break;
                case "UTF_16LE": data=str.getBytes(StandardCharsets.UTF_16LE); break;
                case "UTF_16": data=str.getBytes(StandardCharsets.UTF_16); break;
                default:
                    // An unknown name only prints the stack trace, so the method returns null even
                    // for a non-null string.
                    try {
                        data=str.getBytes(charsetName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return data;
    }


    /**
     * Null data returns null; a null or empty name decodes with the platform default charset.
     */
    public static String byteToString(byte[] data, String charsetName){
        if(data==null){
            return null;
        }
        String str=null;
        if(charsetName==null||charsetName.length()<=0){
            str=new String(data);
        }else{
            switch (charsetName){
                case "US_ASCII": str=new String(data,StandardCharsets.US_ASCII); break;
                case "ISO_8859_1": str=new String(data,StandardCharsets.ISO_8859_1); break;
                case "UTF_8": str=new String(data,StandardCharsets.UTF_8); break;
                case "UTF_16BE": str=new String(data,StandardCharsets.UTF_16BE); break;
                case "UTF_16LE": str=new String(data,StandardCharsets.UTF_16LE); break;
                case "UTF_16": str=new String(data,StandardCharsets.UTF_16); break;
                default:
                    // An unknown name prints the stack trace and leaves the result null.
                    try {
                        str=new String(data,charsetName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return str;
    }
}
