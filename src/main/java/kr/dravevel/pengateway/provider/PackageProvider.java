/*
 * Downloads a list of app names from the app server, then one image per name into the AppImage
 * folder. GetAppThread stores the context and listener in static fields and then runs
 * HttpGetAppInfo. HttpGetAppInfo parses the list, empties the folder and calls HttpGetAppImage for
 * each name, which saves through SaveByteArrayToFile under FileUtils.fileLock. The result is
 * reported to the listener on the worker thread. Because the context, listener and name list are
 * static, a later GetAppThread replaces an earlier one's context and listener.
 */
package kr.dravevel.pengateway.provider;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kr.dravevel.pengateway.utils.FileUtils;
import kr.dravevel.pengateway.utils.PGLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PackageProvider {
    private static final String TAG = "[PackageProvider] " ;
    static ArrayList<String> AppArray = new ArrayList<String>();
    static Context mcontext;
    static IAppListListener listener;
    final static String Applist = "http://203.0.113.10:8100/applist";
    final static String AppImage = "http://203.0.113.10:8100/appinfo/";

    /** The address on the app server that the system property pengateway.app_server names, if set. */
    static String at(String address) {
        String server = System.getProperty("pengateway.app_server");
        return server == null ? address : address.replace("http://203.0.113.10:8100", server);
    }

    public static boolean HttpGetAppInfo() {
        // Create a new HttpClient and Get request
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(at(Applist));
        HttpResponse responseGet = null;

        // Handle Response
        try {
            responseGet = client.execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A transport failure leaves responseGet null, so the call reports false without touching
        // AppArray or the folder.
        if (responseGet == null) {
            return false;
        }

        HttpEntity resEntityGet = responseGet.getEntity();
        AppArray.clear();
        if (resEntityGet != null) {
            try {
                String response = EntityUtils.toString(resEntityGet);
                PGLog.d(TAG + "response: " + response);
                // The body is read as a string array without a JSON parser. For example,
                // ["a.png","b.png"] splits on commas, and each piece loses its brackets and
                // quotes, giving a.png and b.png.
                String img[] = response.split(",");
                for (String name : img) {
                    String rep[] = {"[", "]", "\""};
                    for (String r : rep) {
                        name = name.replace(r, "");
                    }
                    AppArray.add(name);
                }
                // Old images are deleted under the same lock the image writers hold, so clearing
                // and writing never interleave.
                synchronized (FileUtils.fileLock) {
                    if (AppArray.size() > 0) {
                        File Folder = FileUtils.getFolder("AppImage", mcontext);
                        for(File f : Folder.listFiles()){
                            if(f.exists())
                                f.delete();
                            PGLog.d(TAG + "AppInfo File Folder delete ");
                        }
                    }
                }

                for (String AppName : AppArray) {
                    HttpGetAppImage(AppName);
                    PGLog.d(TAG + "AppName: " + AppName);
                }
                // true only means the list was read; a failure fetching a single image is not
                // reported.
                return true;
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void HttpGetAppImage(String AppName) {
        // Create a new HttpClient and Get request
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(at(AppImage) + AppName);
        HttpResponse responseGet = null;

        // Handle Response
        try {
            responseGet = client.execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (responseGet == null) {
            return;
        }

        HttpEntity resEntityGet = responseGet.getEntity();
        synchronized (FileUtils.fileLock) {
            if (resEntityGet != null) {
                try {
                    byte[] response = EntityUtils.toByteArray(resEntityGet);
                    SaveByteArrayToFile(AppName, response);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    private static void SaveByteArrayToFile(String name, byte[] bytearray) {
        File folder = FileUtils.getFolder("AppImage", mcontext);

        // ".png" is removed wherever it appears, so a.png is saved as a file named a.
        String originName = name.replace(".png", "");
        File file = new File (folder,originName);

        // A name whose canonical path falls outside the folder, for example one containing "..",
        // is skipped rather than written.
        if (!isInsideFolder(folder, file)) {
            PGLog.d(TAG + "skip app image: " + name);
            return;
        }

        if(file.exists())
            file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytearray);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator keeps a sibling folder that shares the prefix, such as
            // AppImage2 next to AppImage, from counting as inside. The folder itself also fails
            // this test.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static class GetAppThread extends Thread{
        public GetAppThread(Context context, IAppListListener listener){
            mcontext = context;
            PackageProvider.listener = listener;
        }
        public void run(){

            boolean success = HttpGetAppInfo();
            // Called on this worker thread, so a listener that updates views has to post to the UI
            // thread itself.
            PackageProvider.listener.onReadAppList(success);

        }
    }
    public interface IAppListListener{
         void onReadAppList(boolean success);
    }

}
