/*
 * Finds JSON configuration text by trying several storage locations in turn, and reads per-device
 * screen settings and a GPU frequency out of an already-parsed JSONObject. It also writes text or
 * JSON back to disk. Every result lands in public static fields that callers read afterwards, and
 * nothing resets them between calls. Values left by an earlier call can therefore change which
 * branches a later call takes. parseDeviceConfig must run before configMap, matched, coefficient,
 * screenOffset and configJson hold anything useful.
 */
package com.ralbelio.gdevice;

import obb.ObbAssetsExtractor;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
    /**
     * Holds the string returned by ConfigParse.getDeviceLevel at the end of parseDeviceConfig.
     */
    public static String configJson = "";
    /**
     * After parseDeviceConfig, holds either the matched screen_table info as strings, or only a
     * derived "size" entry when no device matched.
     */
    public static Map<String, String> configMap = new HashMap<String, String>();
    /**
     * True only when the last parseDeviceConfig run found the current device in screen_table; an
     * empty table leaves the earlier value.
     */
    public static Boolean matched = false;
    public static String gpuFreq = "";
    public static JSONObject matchedInfo = new JSONObject();
    // get external configuration file path
    public static String filePath = "";
    /**
     * Minimum long-to-short screen ratio; at or above it, the configured offset or scaled size is
     * used.
     */
    public static float coefficient = 0.000001f;
    public static int screenOffset = 0;
    public static float screenRatio = 0.000001f;
    /**
     * Index of the last default_screen_config entry handled, so the later passes start after it;
     * it is not reset between calls.
     */
    public static int matchIndex = 0;

    /**
     * Works in stages. First it looks for the brand-plus-model string in screen_table. Then it
     * makes up to three passes over default_screen_config: by package name, then by project id,
     * then over every remaining entry. These passes set coefficient and screenOffset and, when no
     * device matched, a "size" value. Last, it computes the device level.
     */
    public static void parseDeviceConfig(JSONObject jsonConfig) {
        Map<String, String> deviceMap = null;
        // Built as brand, a space, then model; it must equal a "name" exactly, with case counted.
        String currentDevice = EquipmentPO.getBrand() + " " + EquipmentPO.getInstance().getModel();
        Log.i("GBase-Device-2", "parseConfigScreenTable: " + currentDevice);
        try {
            JSONArray jsonArr = jsonConfig.getJSONArray("screen_table");
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                Object deviceList = jsonObj.get("name");
                // A "name" can be a single string or an array; entries of any other type are
                // passed over without changing matched.
                if (deviceList instanceof String) {
                    if (deviceList.equals(currentDevice)) {
                        matchedInfo = jsonObj.getJSONObject("info");
                        Iterator<String> iterator = matchedInfo.keys();
                        deviceMap = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // getString turns each info value into text, so all of them become
                            // string entries in configMap.
                            String value = matchedInfo.getString(key);
                            deviceMap.put(key, value);
                        }
                        matched = true;
                        break;
                    }
                    // Cleared on every entry that does not match, and the loop breaks on a match,
                    // so after a full scan matched is true only if some entry matched.
                    matched = false;
                    continue;
                }
                if (deviceList instanceof JSONArray) {
                    List<String> list = jsonArrayToList((JSONArray) deviceList);
                    if (list.contains(currentDevice)) {
                        matchedInfo = jsonObj.getJSONObject("info");
                        Iterator<String> iterator = matchedInfo.keys();
                        deviceMap = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = matchedInfo.getString(key);
                            deviceMap.put(key, value);
                        }
                        matched = true;
                        break;
                    }
                    matched = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing screen_table or a broken entry throws away any partly built map, so
            // configMap ends up empty.
            deviceMap = null;
        }
        // configMap is never left null; with no match it starts empty and only the "size" entries
        // below are added.
        configMap = deviceMap;
        if (configMap == null) {
            configMap = new HashMap<String, String>();
        }
        try {
            String configVersion = jsonConfig.has("config_version") ? jsonConfig.get("config_version").toString() : "not found element: " + "config_version";
            Log.i("GBase-Device-2", "device_level.json config version:" + configVersion);
            JSONArray jsonArrayDefaultScreen = jsonConfig.getJSONArray("default_screen_config");
            for (int i = 0; i < jsonArrayDefaultScreen.length(); i++) {
                JSONObject jsonObj = jsonArrayDefaultScreen.getJSONObject(i);
                if (jsonObj.has("package_name")) {
                    // package_name must be a JSON array; any other type throws ClassCastException,
                    // which the JSONException handler does not catch.
                    List<String> listName = jsonArrayToList((JSONArray) jsonObj.get("package_name"));
                    Log.i("GBase-Device-2", "listName  :" + listName);
                    Log.i("GBase-Device-2", "m_strPackageName :" + EquipmentPO.getInstance().getM_strPackageName());
                    String packageName = EquipmentPO.getInstance().getM_strPackageName();
                    if (listName.contains(packageName)) {
                        JSONObject jsonOb = jsonObj.getJSONObject("default_config");
                        Object defaultCoefficient = jsonOb.get("coefficient");
                        Object nDefaultScreenOffSet = jsonOb.get("default_screen_offset");
                        // Non-numeric text here throws NumberFormatException, which is not caught
                        // by this method.
                        coefficient = Float.parseFloat(defaultCoefficient.toString());
                        screenOffset = Integer.parseInt(nDefaultScreenOffSet.toString());
                        Log.i("GBase-Device-2", "package_name defaultCoefficient :" + coefficient);
                        Log.i("GBase-Device-2", "package_name nDefaultScreenOffSet : " + screenOffset);
                        // When a device did match, its screen_table info stays as it is and only
                        // coefficient and screenOffset change.
                        if (!matched) {
                            int nMaxScreen = 0;
                            int nMinScreen = 0;
                            // Picks the long side over the short side whatever the orientation, so
                            // the ratio is at least 1; a 1080x2400 screen gives 2400/1080 ≈ 2.222.
                            if (EquipmentPO.getInstance().getM_nHeightPixels() > EquipmentPO.getInstance().getM_nWidthPixels()) {
                                nMaxScreen = EquipmentPO.getInstance().getM_nHeightPixels();
                                nMinScreen = EquipmentPO.getInstance().getM_nWidthPixels();
                            } else {
                                nMaxScreen = EquipmentPO.getInstance().getM_nWidthPixels();
                                nMinScreen = EquipmentPO.getInstance().getM_nHeightPixels();
                            }
                            // A zero short side gives Infinity, which goes to the default-offset
                            // branch; both sides zero give NaN, which fails the test below and
                            // yields size "0".
                            screenRatio = (float) nMaxScreen / nMinScreen;
                            if (screenRatio >= coefficient) {
                                // Above 13/6, for example 2.222 for 2400x1080, size takes the
                                // configured offset instead of the linear scale.
                                if (screenRatio > 2.1666666666666667) {
                                    configMap.put("size", nDefaultScreenOffSet.toString());
                                } else {
                                    // Maps the aspect ratio linearly onto 0..60, with a ratio of 1
                                    // giving 0 and 13/6 giving 60. For 1920x1080 the ratio is
                                    // about 1.7778, so (0.7778 / 1.1667) * 60 = 40, and "size"
                                    // becomes "40".
                                    int size = (int) ((screenRatio - 1) / 1.1666666666666665 * 60);
                                    configMap.put("size", String.valueOf(size));
                                }
                            } else {
                                // Below the threshold the offset is forced to 0, and that also
                                // lets the project_id pass below run.
                                screenOffset = 0;
                                configMap.put("size", "0");
                            }
                            // The break happens only when no device matched; with a match the loop
                            // goes on, and later package entries can overwrite coefficient and
                            // screenOffset.
                            break;
                        }
                    }
                    // Set for each package_name entry the loop reaches without breaking, whether
                    // or not the package is listed in it.
                    matchIndex = i;
                    Log.i("GBase-Device-2", "m_nHeightPixels : " + EquipmentPO.getInstance().getM_nHeightPixels() + "m_nWidthPixels:" + EquipmentPO.getInstance().getM_nWidthPixels());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w("GBase-Device-2", "parseConfigJson() 296 parse exception");
        }
        // screenOffset is not reset at the start, so a non-zero value left by an earlier call also
        // skips this pass.
        if (screenOffset == 0) {
            try {
                JSONArray jsonArrayDefaultScreen = jsonConfig.getJSONArray("default_screen_config");
                // Starts after matchIndex so that entries already scanned are not used again.
                for (int i = matchIndex + 1; i < jsonArrayDefaultScreen.length(); i++) {
                    JSONObject jsonObj = jsonArrayDefaultScreen.getJSONObject(i);
                    if (jsonObj.has("project_id")) {
                        List<String> listId = jsonArrayToList((JSONArray) jsonObj.get("project_id"));
                        Log.i("GBase-Device-2", "strProjectID is :" + EquipmentPO.getInstance().getM_strProjectID());
                        String projectId = EquipmentPO.getInstance().getM_strProjectID();
                        if (listId.contains(projectId)) {
                            JSONObject jsonOb = jsonObj.getJSONObject("default_config");
                            Object defaultCoefficient = jsonOb.get("coefficient");
                            Object nDefaultScreenOffSet = jsonOb.get("default_screen_offset");
                            coefficient = Float.parseFloat(defaultCoefficient.toString());
                            screenOffset = Integer.parseInt(nDefaultScreenOffSet.toString());
                            Log.i("GBase-Device-2", "project_id defaultCoefficient :" + coefficient);
                            Log.i("GBase-Device-2", "project_id nDefaultScreenOffSet : " + screenOffset);
                            if (!matched) {
                                int nMaxScreen = 0;
                                int nMinScreen = 0;
                                if (EquipmentPO.getInstance().getM_nHeightPixels() > EquipmentPO.getInstance().getM_nWidthPixels()) {
                                    nMaxScreen = EquipmentPO.getInstance().getM_nHeightPixels();
                                    nMinScreen = EquipmentPO.getInstance().getM_nWidthPixels();
                                } else {
                                    nMaxScreen = EquipmentPO.getInstance().getM_nWidthPixels();
                                    nMinScreen = EquipmentPO.getInstance().getM_nHeightPixels();
                                }
                                screenRatio = (float) nMaxScreen / nMinScreen;
                                // Unlike the package pass, there is no linear scale here; with
                                // coefficient 1.5 and a 1920x1080 screen (ratio about 1.778), size
                                // becomes the configured offset.
                                if (screenRatio >= coefficient) {
                                    configMap.put("size", nDefaultScreenOffSet.toString());
                                } else {
                                    screenOffset = 0;
                                    configMap.put("size", "0");
                                }
                            }
                        }
                        // Set for every project_id entry, and the loop never breaks, so a later
                        // matching entry overwrites an earlier one.
                        matchIndex = i;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w("GBase-Device-2", "parseConfigJson() 336 parse exception");
            }
        }
        // Last resort: takes entries with no check of package or project id.
        if (screenOffset == 0) {
            try {
                JSONArray jsonArrayDefaultScreen = jsonConfig.getJSONArray("default_screen_config");
                // There is no break, so each remaining entry overwrites coefficient, screenOffset
                // and size, and the last entry's values remain; an entry without default_config
                // throws and ends the pass there.
                for (int i = matchIndex + 1; i < jsonArrayDefaultScreen.length(); i++) {
                    JSONObject jsonObj = jsonArrayDefaultScreen.getJSONObject(i);
                    JSONObject jsonOb = jsonObj.getJSONObject("default_config");
                    Object defaultCoefficient = jsonOb.get("coefficient");
                    Object nDefaultScreenOffSet = jsonOb.get("default_screen_offset");
                    coefficient = Float.parseFloat(defaultCoefficient.toString());
                    screenOffset = Integer.parseInt(nDefaultScreenOffSet.toString());
                    Log.i("GBase-Device-2", "default_config defaultCoefficient :" + coefficient);
                    Log.i("GBase-Device-2", "default_config nDefaultScreenOffSet : " + screenOffset);
                    if (!matched) {
                        int nMaxScreen = 0;
                        int nMinScreen = 0;
                        if (EquipmentPO.getInstance().getM_nHeightPixels() > EquipmentPO.getInstance().getM_nWidthPixels()) {
                            nMaxScreen = EquipmentPO.getInstance().getM_nHeightPixels();
                            nMinScreen = EquipmentPO.getInstance().getM_nWidthPixels();
                        } else {
                            nMaxScreen = EquipmentPO.getInstance().getM_nWidthPixels();
                            nMinScreen = EquipmentPO.getInstance().getM_nHeightPixels();
                        }
                        screenRatio = (float) nMaxScreen / nMinScreen;
                        if (screenRatio >= coefficient) {
                            configMap.put("size", nDefaultScreenOffSet.toString());
                        } else {
                            screenOffset = 0;
                            configMap.put("size", "0");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w("GBase-Device-2", "parseConfigJson() 368 parse exception");
            }
        }
        try {
            String firstDeviceLevelJudgement = EquipmentPO.getInstance().getM_strFirstDeviceLevleJudgement();
            // A JSONException here leaves configJson at its earlier value.
            configJson = ConfigParse.getDeviceLevel(jsonConfig, firstDeviceLevelJudgement);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up cpuFreq as a key in the android_gpu_freq_from_cpu objects, and the first match
     * wins. If nothing is found it looks up gpuFreqStr in android_gpu_freq instead. Keys are
     * compared exactly as strings, and a missing first table only sends control on to the
     * fallback.
     */
    public static void parseGpuFreq(JSONObject jsonConfig, String cpuFreq, String gpuFreqStr) {
        // Determine whether there is mapping between CPU frequency and GPU frequency
        try {
            JSONArray jsonAndroidCPUGPU = jsonConfig.getJSONArray("android_gpu_freq_from_cpu");
            for (int i = 0; i < jsonAndroidCPUGPU.length(); i++) {
                JSONObject jsonObj = jsonAndroidCPUGPU.getJSONObject(i);
                Iterator<String> iterator = jsonObj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equals(cpuFreq)) {
                        gpuFreq = jsonObj.getString(key);
                        Log.i("GBase-Device-2", "android_gpu_freq: " + gpuFreq);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Otherwise fall back to the android_gpu_freq table
        if (gpuFreq.equals("")) {
            try {
                JSONArray jsonAndroidGPUModel = jsonConfig.getJSONArray("android_gpu_freq");
                for (int i = 0; i < jsonAndroidGPUModel.length(); i++) {
                    JSONObject jsonObj = jsonAndroidGPUModel.getJSONObject(i);
                    Iterator<String> iterator = jsonObj.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key.equals(gpuFreqStr)) {
                            gpuFreq = jsonObj.getString(key);
                            Log.i("GBase-Device-2", "android_gpu_freq: " + gpuFreq);
                            return;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries four sources in order: filePath, the app's external files directory, the APK assets,
     * and then the obb file. It returns the first content found, or null when every source fails.
     */
    public static String loadConfigContent(Context context, String fileName) {
        String jsonStr = null;
        Log.i("GBase-Device-2", "get folder from ExternalFiles：" + fileName + "\n");
        // filePath is empty by default, so this source is used only after a caller sets it.
        if (!filePath.isEmpty()) {
            Log.d("GBase-Device-2", "file_path:" + filePath + File.separator + fileName);
            jsonStr = readFileContent(filePath, fileName);
        }
        if (jsonStr == null) {
            // A file in the app-specific external directory takes precedence over the packaged
            // assets.
            jsonStr = readFileContent(context.getExternalFilesDir("").getAbsolutePath(), fileName);
        }
        if (jsonStr == null) {
            Log.i("GBase-Device-2", "get folder from Assets：" + fileName + "\n");
            jsonStr = readAssetsFile(fileName, context);
        }
        if (jsonStr == null) {
            Log.i("GBase-Device-2", "get file from obb：" + fileName + "\n");
            jsonStr = readObbFileContent(context, fileName);
        }
        if (jsonStr == null) {
            Log.i("GBase-Device-2", "get configuration fail！" + fileName + "\n");
            return null;
        }
        return jsonStr;
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator; JSON stays valid
     * unless a string value runs over a line break. A missing asset throws IOException, and the
     * method returns null.
     */
    public static String readAssetsFile(String strFileName, Context context) {
        StringBuilder data = new StringBuilder();
        try {
            AssetManager assManager = context.getAssets();
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader br = new BufferedReader(new InputStreamReader(assManager.open(strFileName)));
            String line;
            while ((line = br.readLine()) != null) {
                data.append(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.w("GBase-Device-2", "getAssetsFile() exception:" + strFileName);
            return null;
        }
        return data.toString();
    }

    /**
     * Returns null when the file does not exist or reading fails; the directory and name are
     * joined with "/".
     */
    public static String readFileContent(String dirUrl, String fileName) {
        try {
            String fileUrl = dirUrl + "/" + fileName;
            File file = new File(fileUrl);
            if (!file.exists()) return null;
            FileReader read = new FileReader(file);
            // Decodes the file as UTF-8.
            InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "utf-8");
            StringBuilder builder = new StringBuilder();

            int result = 0;
            /**
             * Use the read() method to read characters (the Unicode code of the character) one by one, and use (char) to convert the int type to the character.
             */
            while ((result = isr.read()) != -1) {
                builder.append((char) result);
            }
            read.close();
            isr.close();
            String fileStr = builder.toString();
            Log.i("GBase-Device-2", "jsonStr: " + fileStr + "\n");
            return fileStr;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one entry from the main obb expansion file, decoded as UTF-8. Any failure while
     * finding, opening or reading it gives null, so loadConfigContent reports that the
     * configuration was not found.
     */
    public static String readObbFileContent(Context context, String configName) {
        try {
            String assetsPath = "assets/" + configName;
            int versionCode;
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
                // If the version lookup fails, version 0 is used, so the path below names main.0.
                versionCode = 0;
            }
            // For package com.example.app at version 12 this gives <external
            // storage>/Android/obb/com.example.app/main.12.com.example.app.obb.
            String obbPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName() + File.separator
                    + "main." + versionCode + "." + context.getPackageName() + ".obb";

            ObbAssetsExtractor assetsExtractor = new ObbAssetsExtractor(obbPath);

            // Entries are looked up under an "assets/" prefix inside the obb.
            InputStream inputStream = assetsExtractor.getAssetStream(assetsPath);

            DataInputStream dataIs = new DataInputStream(inputStream);
            char[] receiveBuffer = new char[64];

            Reader reader = new InputStreamReader(dataIs, StandardCharsets.UTF_8);
            StringBuilder stringBuilder = new StringBuilder();
            int len;
            // Reads up to 64 characters per call and appends only the len characters actually
            // filled.
            while ((len = reader.read(receiveBuffer)) != -1) {
                stringBuilder.append(receiveBuffer, 0, len);
            }

            String result = stringBuilder.toString();
            // Close stream
            dataIs.close();
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GBase-Device-2", "readObbFileContent() read device_url_info_config.json exception");
            return null;
        }
    }

    /**
     * Keeps the array order; an element for which getString throws is skipped, so the list can be
     * shorter than the array.
     */
    public static List<String> jsonArrayToList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Creates missing parent folders and the file itself, then writes data as UTF-8, appending or
     * replacing as append says. Every exception is swallowed, so a failed write gives no signal to
     * the caller.
     */
    public static void writeFile(String filePath, String data, boolean append) {
        try {
            FileOutputStream fos = null;
            OutputStreamWriter osw = null;

            File file = new File(filePath);

            // Create folder
            boolean bDir = true;
            try {
                String strDirName = file.getParent();
                File dirFile = new File(strDirName);
                if (!dirFile.exists()) {
                    // If mkdirs fails, bDir turns false and nothing is written.
                    bDir = dirFile.mkdirs();

                }
                if (bDir) {
                    // Create file
                    if (!file.exists()) {
                        // createNewFile returns false when the file could not be made, which also
                        // skips the write.
                        bDir = file.createNewFile();
                    }
                }
            } catch (Exception e) {
                // ignored
            }
            // Writing goes ahead only when the folder and file checks above all succeeded.
            if (bDir) {
                // File output stream
                fos = new FileOutputStream(file, append);
                // Data stream
                DataOutputStream dos = new DataOutputStream(fos);
                // Character output stream
                osw = new OutputStreamWriter(dos, StandardCharsets.UTF_8);
                try {
                    osw.write(data);
                    osw.flush();
                } finally {
                    // Close stream
                    dos.close();
                    fos.close();
                }

            }

        } catch (Exception e) {
            // ignored
        }
    }

    public static void saveJsonToExternal(JSONObject json, String fileName, Context context) {
        // Nothing is written unless external storage reports MEDIA_MOUNTED.
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   // Judge if SD card exists
        if (sdCardExist) {
            try {
                String strFileName = context.getExternalFilesDir("").getAbsolutePath() + "/" + fileName;
                // append is false, so any earlier content of the file is replaced with the compact
                // JSON text.
                FileUtil.writeFile(strFileName, json.toString(), false);
                Log.i("GBase-Device-2", "get file: " + fileName + "; write to local file: strFileName: " + fileName);
            } catch (Exception e) {
                Log.i("GBase-Device-2", "write fail： " + fileName + ": " + e.getMessage());
            }
        }
    }
}
