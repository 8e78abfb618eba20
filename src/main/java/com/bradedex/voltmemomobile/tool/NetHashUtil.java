/*
 * Sends URL-encoded form POSTs over HttpURLConnection with up to four attempts, and hashes files
 * into lowercase hex strings. postFormWithOptions and postFormToUrl share one flow: build the body
 * and an optional ?cmd= query, open the connection, and write the body. When the caller's one-slot
 * cookies array is empty, they then store the reply's Set-Cookie value in it and read the reply as
 * one string. An IOException brings a 2.5 s pause and another attempt, while other failures, an
 * interrupt or FileDownloader.isCancelled() end the call with null. The hash helpers stream a file
 * through MessageDigest and pass the digest to toHex.
 */
package com.bradedex.voltmemomobile.tool;

import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.HttpUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

public class NetHashUtil {
    /**
     * Default path, with finite timeouts that grow with the attempt number.
     */
    public static String postForm(Map<String,String> params,String[] cookies){
        return postFormWithOptions(params, cookies, false);
    }

    /**
     * Returns the response body with line breaks removed, or null after cancellation, a non-I/O
     * failure or four failed attempts. cookies must hold at least one slot, and a null cookies[0]
     * means no session yet, which is then filled from the reply. Passing the same array to later
     * calls therefore reuses that session.
     */
    public static String postFormWithOptions(Map<String,String> params,String[] cookies,boolean useNoTimeout){
        byte[] data;
        HttpURLConnection conn;
        OutputStream out;
        InputStream in;
        int in_flag;
        // cnt counts attempts 0 to 3, and flag skips the pause before the first one.
        int cnt = 0;
        boolean flag=false;
        while(cnt<4){
            // wait before every retry
            if(flag){
                try {
                   Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            flag = true;
            in_flag = 0;
            conn = null;
            out = null;
            in = null;
            try{
                final StringBuilder sb = new StringBuilder();
                final StringBuilder query=new StringBuilder();
                // The body gets every pair, with the value URL-encoded and the key as is, and only
                // a "cmd" pair is also copied into the URL query. For {cmd=list, id=7} the body is
                // cmd=list&id=7 (order follows the map) and the URL ends in ?cmd=list. Null or
                // empty params give an empty body and no query.
                if(params != null && !params.isEmpty())
                {
                    for(Map.Entry<String,String> entry : params.entrySet())
                    {
                        sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
                        if("cmd".equals(entry.getKey())){
                            query.append('?').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(),"UTF-8"));
                        }
                    }
                    // Drops the trailing '&' left by the last pair.
                    sb.deleteCharAt(sb.length() - 1);
                }
                // Encoded with the platform default charset.
                data=sb.toString().getBytes();
                String host_url;
                // Attempts 0 and 2 use getServerUrl(true), 1 and 3 use getServerUrl(false), so the
                // hosts alternate.
                if(cnt == 0 || cnt==2) {
                    host_url = AppPreferences.getServerUrl(true);
                }
                else {
                    host_url = AppPreferences.getServerUrl(false);
                }
                conn = HttpUtils.openConnection(host_url +query.toString());
                if(useNoTimeout == true) {
                    // Zero means wait without limit for both connect and read.
                    conn.setConnectTimeout(0);
                    conn.setReadTimeout(0);
                }else {
                    // The cast happens before multiplying, so attempts 0 to 3 get 10000, 10000,
                    // 20000 and 20000 ms, because (int)1.5 is 1 and (int)2.5 is 2.
                    int timeout = (int) (1 + 0.5 * cnt) * 10 * 1000;
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                }
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                conn.setRequestProperty("User-agent",AppPreferences.getUserAgent());
                // cookies[0] is read here, so a null or zero-length array throws a runtime
                // exception that none of the catch blocks handle.
                if(cookies[0]!=null){
                    conn.setRequestProperty("Cookie", cookies[0]);
                }

                // Cancellation is checked before sending, before reading headers and on each reply
                // line. Returning from inside try still runs the finally block, which closes the
                // streams and disconnects.
                if(FileDownloader.isCancelled()){
                    return null;
                }
                out = conn.getOutputStream();
                out.write(data);
                // remember the session cookie sent by the server
                if(cookies[0]==null){
                    if(FileDownloader.isCancelled()){
                        return null;
                    }
                    // Asking for the header fields makes the connection finish sending and wait
                    // for the response headers.
                    Map<String, List<String>> nm = conn.getHeaderFields();
                    for (String key : nm.keySet()) {
                        if (key != null) {
                            // Header names are case-insensitive ("Set-cookie" is the same header).
                            if (key.equalsIgnoreCase("Set-Cookie")) {
                                List<String> values = nm.get(key);
                                StringBuilder v = new StringBuilder();
                                // Several Set-Cookie values are joined with no separator, and any
                                // later matching key overwrites cookies[0].
                                for (String em:values){
                                    v.append(em);
                                }
                                cookies[0] = v.toString();
                            }
                        }
                    }
                }
                // Marks that the reply stream is being opened, which the finally block checks
                // before closing it.
                in_flag=1;
                in = conn.getInputStream();
                InputStreamReader isr=new InputStreamReader(in);
                BufferedReader bufr=new BufferedReader(isr);
                String line=null;
                String result="";
                // readLine strips line terminators, so a two-line reply "a\nb" comes back as "ab".
                while((line=bufr.readLine())!=null){
                    if(FileDownloader.isCancelled()){
                        return null;
                    }
                    result+=line;
                }
                bufr.close();
                // After a successful read, records 1 when the host used matches the fixed address
                // passed through toHostUrl, and 2 otherwise.
                int host_type = 2;
                if(host_url.equals(AppPreferences.toHostUrl("http://203.0.113.10/zzsync/"))) {
                    host_type = 1;
                }
                AppPreferences.setLastSyncHostType(host_type);

                return result;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (ProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                AppUtils.logDebug(e.getLocalizedMessage());
                e.printStackTrace();
            }
            finally {
                try{
                    if(out != null)
                    {
                        out.close();
                    }
                    if(in_flag==1&&in != null)
                    {
                        in.close();
                    }
                }
                catch (IOException e){
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Reached only after an IOException, since every other path through the try returns.
            AppUtils.logDebug(String.format("Retry %d",cnt));
            cnt++;
        }
        // All four attempts failed with I/O errors.
        return  null;
    }

    /**
     * Same flow as postFormWithOptions, but posts to the given url every time, with no host
     * alternation, no host-type record and no retry log.
     */
    public static String postFormToUrl(Map<String,String> params,String[] cookies,String url){
        byte[] data;
        HttpURLConnection conn;
        OutputStream out;
        InputStream in;
        int cnt = 0;
        boolean flag=false;
        while(cnt<4){
            // wait before every retry
            if(flag){
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            flag = true;
            conn = null;
            out = null;
            in = null;
            try {
                final StringBuilder sb=new StringBuilder();
                final StringBuilder query=new StringBuilder();
                if(params != null && !params.isEmpty())
                {
                    for(Map.Entry<String,String> entry : params.entrySet())
                    {
                        sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(),"UTF-8")).append('&');
                        if("cmd".equals(entry.getKey())){
                            query.append('?').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(),"UTF-8"));
                        }
                    }
                    sb.deleteCharAt(sb.length()-1);
                }
                data=sb.toString().getBytes();
                conn=HttpUtils.openConnection(url+query.toString());
                int timeout = (int) (1 + 0.5 * cnt) + 10000;
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                conn.setRequestProperty("User-agent",AppPreferences.getUserAgent());
                if(cookies[0]!=null){
                    conn.setRequestProperty("Cookie", cookies[0]);
                }

                if(FileDownloader.isCancelled()){
                    return null;
                }
                out = conn.getOutputStream();
                out.write(data);
                // remember the session cookie sent by the server
                if(cookies[0]==null){
                    if(FileDownloader.isCancelled()){
                        return null;
                    }
                    Map<String, List<String>> nm = conn.getHeaderFields();
                    for (String key : nm.keySet()) {
                        if (key != null) {
                            if (key.equalsIgnoreCase("Set-Cookie")) {
                                List<String> values = nm.get(key);
                                StringBuilder v = new StringBuilder();
                                for (String em:values){
                                    v.append(em);
                                }
                                cookies[0] = v.toString();
                            }
                        }
                    }
                }
                in = conn.getInputStream();
                InputStreamReader isr=new InputStreamReader(in);
                BufferedReader bufr=new BufferedReader(isr);
                String line=null;
                String result="";
                while((line=bufr.readLine())!=null){
                    if(FileDownloader.isCancelled()){
                        return null;
                    }
                    result+=line;
                }
                bufr.close();
                return result;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (ProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                AppUtils.logDebug(e.getLocalizedMessage());
                e.printStackTrace();
            } finally{
                try{
                    if(out != null)
                    {
                        out.close();
                    }
                    if(in != null)
                    {
                        in.close();
                    }
                }
                catch (IOException e){
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            cnt++;
        }
        return null;
    }


    public static String getFileMd5(String filenames) {
        return computeFileMd5( filenames);
    }
    public static String getSaltedFileMd5(String filenames,String salt) {
        return computeSaltedFileMd5(filenames,salt);
    }
    public static String getFileSha1(String filenames) {
        return computeFileSha1( filenames);
    }
    /**
     * The check itself is done by FileDownloader, and these two methods only pass their arguments
     * along.
     */
    public static boolean verifyFileMd5(String filenames,String checksum) {
        return FileDownloader.checkMd5(filenames,checksum);
    }
    public static boolean verifyFileSha1(String filenames,String checksum) {
        return FileDownloader.checkSha1(filenames,checksum);
    }

    /**
     * Each byte b maps to (b & 0xFF) + 0x100, which lies in 256..511 and so always has three hex
     * digits, and dropping the first keeps two with any leading zero. Byte 0x0A gives 266 = "10a"
     * -> "0a", and byte -1 gives 511 = "1ff" -> "ff".
     */
    private static String toHex(byte[] digest) {
        String hash="";
        String hex;
        for (int i=0;i<digest.length;i++){
            hex=Integer.toString((0xFF & digest[i])+0x100,16).substring(1);
            hash+=hex;
        }
        return hash.toLowerCase();
    }

    /**
     * Returns the SHA-1 of the file's bytes as 40 lowercase hex characters, or null when the file
     * can't be opened or read or the algorithm is unavailable.
     */
    private static String computeFileSha1(String filenames){
        InputStream in=null;
        try{
            in=new FileInputStream(filenames);
            byte buffer[]=new byte[1024];
            MessageDigest algorithm=MessageDigest.getInstance("SHA-1");
            int len=0;
            // Reads 1 KB at a time until read returns -1, and the len > 0 test skips both that
            // final -1 and any zero-length read.
            while (len!=-1){
                len=in.read(buffer);
                if(len>0){
                    algorithm.update(buffer,0,len);
                }
            }
            byte digest[]=algorithm.digest();
            return NetHashUtil.toHex(digest);
        }
        catch (Exception e){
            return null;
        }
        finally {
            try{
                if (in!=null){
                    in.close();
                }
            }
            catch (Exception e){
            }
        }
    }

    /**
     * Same steps as computeFileSha1 with MD5, giving 32 hex characters, or null on any exception.
     */
    private static String computeFileMd5(String filenames){
        InputStream in=null;
        try{
            in=new FileInputStream(filenames);
            byte buffer[]=new byte[1024];
            MessageDigest algorithm=MessageDigest.getInstance("MD5");
            int len=0;
            while (len!=-1){
                len=in.read(buffer);
                if(len>0){
                    algorithm.update(buffer,0,len);
                }
            }
            byte digest[]=algorithm.digest();
            return NetHashUtil.toHex(digest);
        }
        catch (Exception e){
            return null;
        }
        finally {
            try{
                if (in!=null){
                    in.close();
                }
            }
            catch (Exception e){
            }
        }
    }

    // hex of the file's MD5 digest followed by the salt bytes
    private static String computeSaltedFileMd5(String filenames,String salt){
        InputStream in=null;
        try{
            in=new FileInputStream(filenames);
            byte buffer[]=new byte[1024];
            MessageDigest algorithm=MessageDigest.getInstance("MD5");
            int len=0;
            while (len!=-1){
                len=in.read(buffer);
                if(len>0){
                    algorithm.update(buffer,0,len);
                }
            }
            byte digest[]=algorithm.digest();
            // Salt bytes use the default charset and are hex-encoded after the 16 digest bytes, so
            // salt "ab" gives a 36-character result. A null salt throws inside the try and yields
            // null.
            byte saltBytes[]=salt.getBytes();
            byte digest_cat[]=new byte[digest.length+saltBytes.length];
            System.arraycopy(digest,0,digest_cat,0,digest.length);
            System.arraycopy(saltBytes,0,digest_cat,digest.length,saltBytes.length);
            return NetHashUtil.toHex(digest_cat);
        }
        catch (Exception e){
            return null;
        }
        finally {
            try{
                if (in!=null){
                    in.close();
                }
            }
            catch (Exception e){
            }
        }
    }
}
