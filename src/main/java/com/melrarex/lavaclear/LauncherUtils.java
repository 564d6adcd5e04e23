/*
 * Decides whether a package should get an icon background by looking it up in the "nobg" asset
 * list, whose entries all map to false, and caches each answer in a static map.
 */
package com.melrarex.lavaclear;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class LauncherUtils {
    private static HashMap<String,Boolean> map;
    private static boolean loadComplete = false;
	public static boolean havaAppBg(Context context,String pkgName){
        if (map == null) {
            map = new HashMap<String, Boolean>();
            loadComplete = false;
        }
        boolean ret = true;
        // Example: with a file holding "# x" and "a.b", a call for "c.d" caches a.b=false and
        // c.d=true and returns true; a later call for "a.b" hits the cache and returns false.
        if(map.get(pkgName) == null && loadComplete == false) {

            try {
                InputStream in = context.getResources().getAssets().open("nobg");
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line ;
                while (reader.ready()){
                    line = reader.readLine();
                    if (line == null || line.startsWith("#") || line.trim().equals("")) {
                        continue;
                    }else if (line.trim().equals(pkgName)) {
                        map.put(pkgName, false);
                        reader.close();
                        return false;
                    }else {
                        map.put(line.trim(), false);
                    }
                }
                reader.close();

                loadComplete = true;
                map.put(pkgName, true);

            } catch (IOException e) {
            }

        }else if (map.get(pkgName) != null) {
            ret = map.get(pkgName);
        }


		return ret;
	}
}
