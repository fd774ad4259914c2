/*
 * Static helpers that fetch a bitmap over a URL, pick which installed launcher package to hand off
 * to, and send a GET or POST whose reply comes back as one string. Package selection queries
 * launcher activities, filters them by a name fragment and ranks the candidates.
 * findArcMediaPackage also consults a CPU label read from /proc/cpuinfo. httpRequest builds its
 * client through createNoResponseClient and packs cookie and redirect headers into the returned
 * text. The public helpers log failures through logMessage and fall back to an empty string or
 * null.
 */
package sns.myControl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class Functions
{
	/**
	 * Returns the decoded image, or null when connecting, reading or decoding fails. The stream is
	 * read through an 8 KB buffer and closed in finally, even after an error.
	 */
	public static Bitmap loadBitmap(String URL)
  {
    final int IO_BUFFER_SIZE = 8*1024;
    InputStream in = null;
    Bitmap bitmap = null;
    try
    {
      URLConnection connection = new java.net.URL(URL).openConnection();
      connection.connect();
      in = connection.getInputStream();
      final BufferedInputStream bis = new BufferedInputStream(in, IO_BUFFER_SIZE);
      bitmap = BitmapFactory.decodeStream(bis);
      bis.close();
    } 
    catch (Exception e)
    {
      logMessage("e", "getImageBitmap error: " + e.toString(), "");
    }
    finally
    {
      try
      {
        if (in != null) in.close();
      }
      catch (Exception e) {} 
    }     	
    return bitmap;
  }
  
  /**
   * Builds a label such as neon_2 from /proc/cpuinfo. The first of armv5, armv6, neon and armv7
   * found, ignoring case, picks the family, so text naming both neon and armv7 gives neon. Any
   * mention of processor gives core count 2, otherwise 1. On failure the family is returned
   * without a core suffix, usually unknown.
   */
  private static String getCpuInfo()
  {
    InputStream instream = null;
    Process process = null;
    String cpu = "unknown", cores = "";
    try
    {
      try
      {
        String[] args = {"/system/bin/cat", "/proc/cpuinfo"}; 
        ProcessBuilder builder = new ProcessBuilder(args);
        process = builder.start();
        instream = process.getInputStream();
        String cpuinfo = "";
        byte[] buffer = new byte[1024];
        int length;
        // Reads the whole output in 1 KB chunks, and each chunk is decoded separately with the
        // default charset.
        while ((length = instream.read(buffer)) != -1){
      	  cpuinfo = cpuinfo + new String(buffer, 0, length);
        }                  
        if(cpuinfo.toLowerCase().indexOf("armv5") >= 0) cpu = "arm5";
        else if(cpuinfo.toLowerCase().indexOf("armv6") >= 0) cpu = "arm6";
        else if(cpuinfo.toLowerCase().indexOf("neon") >= 0) cpu = "neon";
        else if(cpuinfo.toLowerCase().indexOf("armv7") >= 0) cpu = "arm7";
        if(cpuinfo.indexOf("processor") >= 0)
        {
        	logMessage("i", "assuming dual processor", "");
          cores = "2";
        }
        else cores = "1";
        cpu = cpu + "_" + cores;
      }
      catch (Exception e)
      {
  	  logMessage("e", "cpuinfo exception: " + e.toString(), "");
      }
      finally
      {
        try
        {
          if (instream != null) instream.close();
          if (process != null) process.destroy();
        }
        catch (Exception e) {}
      }
    }
    catch (Exception e) 
    {
	  logMessage("e", "getDeviceCPU error: " + e.toString(), "");
    }
      
    return cpu;
  }  
     
  /**
   * Returns the installed launcher package, among those containing the filter fragment below, that
   * best fits this device. It returns an empty string when none is installed or the lookup fails.
   */
  public static String findArcMediaPackage(Context context)
  {
  	String package_to_install = "";
  	try
  	{
	      Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);             
	      List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
	      List<String> install_options = new ArrayList<String>();
	      for (int i = 0; i < pkgAppsList.size(); i++ )
	      {
	        String package_name = pkgAppsList.get(i).activityInfo.packageName;
	        // Only launchable packages are seen, since the query asks for MAIN activities in the
	        // LAUNCHER category.
	        if(package_name.indexOf("sns.arcMedia") >= 0) install_options.add(package_name);
	      }
	      if(install_options.size() > 0) 
	      {
	        // select appropriate arcMedia package (lite, PRO, or PROInterface arch for package name)	        
		      for(int i = 0; i < install_options.size(); i++) 
		      {		    
		        if(install_options.get(i).equals("sns.arcMediaProf.redux"))
		        {
		        	package_to_install = install_options.get(i);
		        	break;
		        }
		      }		    
		      for(int i = 0; i < install_options.size(); i++) 
		      {		    
		        if(package_to_install.length() == 0 && install_options.get(i).equals("sns.arcMediaLite.redux"))
		        {
		        	package_to_install = install_options.get(i);
		        	break;
		        }
		      }		      
		      // The core suffix is dropped, e.g. neon_2 becomes neon. arm5 and unknown fall back
		      // to arm6 so the exact interface names below can still match.
		      String cpuinfo = getCpuInfo();
		      if(cpuinfo.indexOf("_") >= 0) cpuinfo = cpuinfo.substring(0, cpuinfo.indexOf("_"));
		      if(cpuinfo.equals("arm5") || cpuinfo.equals("unknown")) 
		        cpuinfo = "arm6";		      	 
		      // This pass runs even when a redux package was already chosen, and it replaces that
		      // choice on an exact match. A device with a redux package and the interface package
		      // ending in .neon therefore gets the latter.
		      for(int i = 0; i < install_options.size(); i++) 
		      {		    
		        if(install_options.get(i).equals("sns.arcMediaPro.proInterface." + cpuinfo))
		        {
		        	package_to_install = install_options.get(i);
		        	break;
		        }
		      }
		      // Without any of those, the fallback order is any proInterface package, then the
		      // amInterface package for this CPU, then the first candidate in query order.
		      if(package_to_install.length() == 0)
		      {
		      	for(int i = 0; i < install_options.size(); i++) 
			      {		    
			        if(install_options.get(i).indexOf("sns.arcMediaPro.proInterface") >= 0)
			        {
			        	package_to_install = install_options.get(i);
			        	break;
			        }
			      }
			      if(package_to_install.length() == 0)
	      		{
	      			for(int i = 0; i < install_options.size(); i++) 
				      {		    
				        if(install_options.get(i).equals("sns.arcMediaLite.amInterface." + cpuinfo))
				        {
				        	package_to_install = install_options.get(i);
				        	break;
				        }
				      }
				      if(package_to_install.length() == 0)
				        package_to_install = install_options.get(0);
	      		}
		      }
	      }
	    logMessage("i", "install: [" + package_to_install + "]", "");
    }
    catch(Exception e)
    {
    	logMessage("e", "arcMediaInstall error: " + e.toString(), "");
    	return package_to_install;
    }
    return package_to_install;
  }
    
  /**
   * Sends a GET or POST with a 3 s connect timeout, an 8 s read timeout and redirects turned off.
   * It returns the body with each line followed by |, prefixed by cookie and location markers when
   * those headers came back. On failure it returns an empty string.
   */
  public static String httpRequest(String URL, String verb, String useragent, String postdata)
  {
  	String response = "";
  	
    HttpResponse resp = null;       
    DefaultHttpClient noResponseClient = null;
  	    
    try
    {
    	logMessage("i", "requesting url [" + URL + "] false", "-HTML");
  		
  		HttpParams params = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(params, 3000);
  	  HttpConnectionParams.setSoTimeout(params, 8000);      
  
      noResponseClient = Functions.createNoResponseClient();
      // With redirects off, a 3xx reply is returned as it is, and its target shows only in the
      // location marker.
      noResponseClient.getParams().setParameter("http.protocol.handle-redirects",false);  
  
      if(verb == "GET"){
  	    HttpGet href = new HttpGet(URL);
  	    href.setParams(params);
  	    long droppos = -1, contentLength = -1;      		
  	    if(droppos > -1)
        {
  	      logMessage("i", "setting content range", "-HTML");
  	      href.setHeader("content-range", "bytes " + 0 + "-" + droppos + "/" + contentLength); 
        }
  	    
        if(useragent != "") href.setHeader("user-agent", useragent);
   	    
  	    
  	    try{
  	    	resp = noResponseClient.execute(href);
    	  }
    	  catch(SocketTimeoutException ste){ logMessage("e", "http request timeout " + verb + ": " + ste.toString(), "-HTML"); }
    	  catch(ClientProtocolException cpe) { logMessage("e", "error during " + verb + ": " + cpe.toString(), "-HTML"); }
    	  catch(IOException ioe) { logMessage("e", "error during " + verb + ": " + ioe.toString(), "-HTML"); }
      }
  			
      else if(verb == "POST"){
  	    HttpPost hpost = new HttpPost(URL);
        hpost.setParams(params);
        
        if(useragent != "") hpost.setHeader("user-agent", useragent); 
        
        
        if(postdata != "")
        { 
        	try
        	{
        		List<NameValuePair> postNameValuePairs;
        		
        		// Text containing = is split into form fields on &, each at its first =, so
        		// a=1&b=x=y gives a:1 and b:x=y. Pieces without = are dropped. Text without = is
        		// sent as a single query field.
        		if(postdata.indexOf("=") >= 0)
        		{
  	      	  // A lone pair gets a trailing & so split still yields it as the only item, since
  	      	  // split discards the empty tail.
  	      	  if(postdata.indexOf("&") == -1) postdata = postdata + "&";
  	      	  String[] postItems = postdata.split("&");
  	      	  postNameValuePairs = new ArrayList<NameValuePair>(postItems.length);
  	      	  for(int p = 0; p < postItems.length; p++)
  	      	  {
  	      	  	if(postItems[p].indexOf("=") >= 0)
  	      	  	{
  	      	  		postNameValuePairs.add(new BasicNameValuePair(postItems[p].substring(0, postItems[p].indexOf("=")), postItems[p].substring(postItems[p].indexOf("=") + 1)));  
                  logMessage("i", "postdata: " + postItems[p], "-HTML");
                }
  	      	  }
  	        } 
  	        else 
  	        {
  	      	  postNameValuePairs = new ArrayList<NameValuePair>(1);
  	      	  postNameValuePairs.add(new BasicNameValuePair("query", postdata));
  	      	  logMessage("i", "postdata: query=" + postdata, "-HTML");
  	        }	  	      
  	        hpost.setEntity(new UrlEncodedFormEntity(postNameValuePairs));          
        	}
      	catch(IOException ioe)
      	{
      	  logMessage("e", "error during " + verb + ": " + ioe.toString(), "-HTML");
      	  // the request is not sent without its form data
      	  return response;
      	}
        }

  	    
        try{
  	      resp = noResponseClient.execute(hpost);
        }
    	  catch(SocketTimeoutException ste){ logMessage("e", "http request timeout " + verb + ": " + ste.toString(), "-HTML"); }
    	  catch(ClientProtocolException cpe) { logMessage("e", "error during " + verb + ": " + cpe.toString(), "-HTML"); }
    	  catch(IOException ioe) { logMessage("e", "error during " + verb + ": " + ioe.toString(), "-HTML"); }
      }
    } 
     
    catch(Exception e){logMessage("e", "httpRequest error: " + e.toString(), "-HTML");}
    
    // Skipped when execute threw, because the catches above leave resp null and the empty response
    // is returned.
    if(resp != null)
    {
      InputStream is = null;
      try
      {
      	String cookies = "";
        Header[] cookie_headers = resp.getHeaders("set-cookie");
        int count = cookie_headers.length;
        for(int j = 0; j<count; j++){
          Header cookie_header = cookie_headers[j];
          // Cookie values are joined with no separator, so a=1 and b=2 give a=1b=2.
          cookies = cookies + cookie_header.getValue();
          logMessage("i", "cookie: " + cookie_header.getValue(), "-HTML");
        }
        
        String location = "";
        Header[] location_headers = resp.getHeaders("location"); 
        count = location_headers.length;
        // When several location headers arrive, the last one is kept.
        for(int j = 0; j<count; j++){
          Header location_header = location_headers[j];
          logMessage("i", "location: " + location_header.getValue(), "-HTML");
          location = location_header.getValue();
        }
  
               
        is = resp.getEntity().getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
        StringBuilder sb = new StringBuilder();
        String html = "";
  
        while ((html = reader.readLine()) != null) sb.append(html + "|");
  
        is.close();
        resp.getEntity().consumeContent();
         
        response =  sb.toString();
        
        if(cookies.length() > 0) response = "[cookies=" + cookies + "]" + response;         
        // Location is prefixed last, so a reply with both reads
        // [location=/next][cookies=a=1]body|.
        if(location.length() > 0) response = "[location=" + location + "]" + response;         
        
        response = response.replace("£", "£");
     
        // Long replies are logged in 4000-character pieces, e.g. 9000 characters make entries of
        // 4000, 4000 and 1000.
        if(response.length() > 4000)
        {
          String line = response;
          while(line.length() > 0)
          {
            if(line.length() > 4000)
            {
              logMessage("i", "returning html [" + line.substring(0, 4000) + "]", "-HTML");
              line = line.substring(4000);
            }
            else
            { 
              logMessage("i", "returning html [" + line + "]", "-HTML");
              line = "";
            }
              
          }
        }
        else logMessage("i", "returning html [" + response + "]", "-HTML");        	 
      }
      catch(ClientProtocolException cpe){ logMessage("e", "error during " + verb + ": " + cpe.toString(), "-HTML"); }
      catch(IOException ioe){ logMessage("e", "error during " + verb + ": " + ioe.toString(), "-HTML"); }
      catch(Exception e){ logMessage("e", "httpRequest error: " + e.toString(), "-HTML"); }
      finally
      {
        try
        {
          if(is != null) is.close();
        }
        catch(Exception e) {}
      }
    }
    // Each call builds its own client, and its connection manager is shut down here whether or not
    // the request succeeded.
    if(noResponseClient != null) noResponseClient.getConnectionManager().shutdown();

    return response;
  }
  
 /**
  * Writes to the Android log only when myControl.debugEnabled is set and test is empty, so calls
  * passing the -HTML suffix produce no output.
  */
 private static void logMessage(String level, String msg, String test) {
    try
    {
      if(myControl.debugEnabled && test.length() == 0) 
      {
        if(level.equals("e")) Log.e("myControl" + test, "[Functions]: " + msg);
        else if(level.equals("i")) Log.i("myControl" + test, "[Functions]: " + msg);
      }
    }
    catch(Exception e)
    {
      Log.e("myControl" + test, "[Functions]: " + e.toString());
    }
  }

  /**
   * Returns the installed launcher package containing the filter fragment below. It prefers either
   * of the two exact Pro names, and otherwise takes the first match in query order. It returns an
   * empty string when none is installed or the query fails.
   */
  public static String findMyPlayerPackage(Context context)
  {
  	String package_to_install = "";
  	try
  	{
	      Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);             
	      List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
	      List<String> install_options = new ArrayList<String>();
	      for (int i = 0; i < pkgAppsList.size(); i++ )
	      {
	        String package_name = pkgAppsList.get(i).activityInfo.packageName;
	        if(package_name.indexOf("sns.myPlayer") >= 0) install_options.add(package_name);
	      }
	      if(install_options.size() > 0) 
	      {
	        // select appropriate myPlayer package (Pro or standard for package name)	        
		      for(int i = 0; i < install_options.size(); i++) 
		      {		    
		        if(install_options.get(i).equals("sns.myPlayerPro") || install_options.get(i).equals("sns.myPlayer_Pro"))
		        {
		          package_to_install = install_options.get(i);
		          break;
		        }
		      }
		      if(package_to_install.length() == 0) package_to_install = install_options.get(0);
		  }
    }
    catch(Exception e)
    {
    	logMessage("e", "myPlayerInstall error: " + e.toString(), "");
    	return package_to_install;
    }
    return package_to_install;
  }  
  
  /**
   * Creates a fresh client and removes the response interceptors it starts with. If that fails,
   * the error is logged and the client is returned unchanged.
   */
  private static DefaultHttpClient createNoResponseClient()
  {
  	DefaultHttpClient noResponseClient = new DefaultHttpClient();
    try {
    	noResponseClient.clearResponseInterceptors();
    }
    catch(Exception e)
    {
    	logMessage("e", "getNoResponseClient error: " + e.toString(), "");
    }
    return noResponseClient;
  }
}
