/*
 * Works out a device's performance level string from a JSON configuration, using the project ID,
 * model, CPU, GPU and CPU speed read from the EquipmentPO singleton. getDeviceLevel first tries a
 * per-project model table, then per-project and generic GPU and CPU tables in an order set by its
 * type argument, and every table lookup ends in matchLevel. If nothing matches, a CPU-frequency
 * threshold rule decides, with "medium" as the default. Otherwise the found level may be lowered
 * when the EMUI system property version is below a configured border for the project and the
 * hardware is listed. No state is kept between calls.
 */
package com.ralbelio.gdevice;

import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParse {

	/**
	 * A present key holding the wrong JSON type throws JSONException. A type of exactly "gpu"
	 * gives GPU-first lookups, and any other value, null included, gives CPU-first.
	 */
	public static String getDeviceLevel(JSONObject jsonObject, String type) throws JSONException {
		String project = EquipmentPO.getInstance().getM_strProjectID();
		String model = EquipmentPO.getInstance().getModel();
		String cpu = EquipmentPO.getInstance().getCpuHardware();
		String gpu = EquipmentPO.getInstance().getGpuHardWare();

		Log.i("GBase-Device-6", "start query: model_comparative_table_proj_custom");
		String level = null;
		// The first entry whose project_id list holds the project and which has a "level" object
		// decides. The break stops the scan even when matchLevel returns "", so later entries are
		// not tried.
		if (jsonObject.has("model_comparative_table_proj_custom")) {
			JSONArray modelComparative = jsonObject.getJSONArray("model_comparative_table_proj_custom");
			for (int i = 0; i < modelComparative.length(); i++) {
				JSONObject modelComparativeEntry = modelComparative.getJSONObject(i);
				if (modelComparativeEntry.has("project_id")) {
					// 当前项目是否在该条目的项目列表中
					boolean projectListed = false;
					JSONArray projectIds = modelComparativeEntry.getJSONArray("project_id");
					for (int j = 0; j < projectIds.length(); j++) {
						if (projectIds.getString(j).equalsIgnoreCase(project)) {
							projectListed = true;
							break;
						}
					}
					if (projectListed) {
						if (modelComparativeEntry.has("level")) {
							JSONObject modelLevels = modelComparativeEntry.getJSONObject("level");
							level = ConfigParse.matchLevel(modelLevels, model);
							break;
						}
					}
				}
			}
		}

		// matchLevel returns "" on no match and the table getters return null when their table is
		// absent, and TextUtils.isEmpty treats both as "not found".
		if (TextUtils.isEmpty(level)) {
			// For "gpu" the order is project GPU, generic GPU, project CPU, generic CPU. Otherwise
			// the CPU pair comes first.
			if (TextUtils.equals("gpu", type)) {
				Log.i("GBase-Device-6", "start query: gpu_comparative_table_proj_custom");
				level = getProjectGpuLevel(jsonObject, project, gpu);
				if (TextUtils.isEmpty(level)) {
					Log.i("GBase-Device-6", "start query: gpu_comparative_table");
					level = getGpuLevel(jsonObject, gpu);
					if (TextUtils.isEmpty(level)) {
						Log.i("GBase-Device-6", "start query: cpu_comparative_table_proj_custom");
						level = getProjectCpuLevel(jsonObject, project, cpu);
						if (TextUtils.isEmpty(level)) {
							Log.i("GBase-Device-6", "start query: cpu_comparative_table");
							level = getCpuLevel(jsonObject, cpu);
						}
					}
				}
			} else {
				Log.i("GBase-Device-6", "start query: cpu_comparative_table_proj_custom");
				level = getProjectCpuLevel(jsonObject, project, cpu);
				if (TextUtils.isEmpty(level)) {
					Log.i("GBase-Device-6", "start query: cpu_comparative_table");
					level = getCpuLevel(jsonObject, cpu);
					if (TextUtils.isEmpty(level)) {
						Log.i("GBase-Device-6", "start query: gpu_comparative_table_proj_custom");
						level = getProjectGpuLevel(jsonObject, project, gpu);
						if (TextUtils.isEmpty(level)) {
							Log.i("GBase-Device-6", "start query: gpu_comparative_table");
							level = getGpuLevel(jsonObject, gpu);
						}
					}
				}
			}
		}
		Log.i("GBase-Device-6", "result of query: " + level);

		if (TextUtils.isEmpty(level)) {
			// 检验配置文件时，输出错误日志
			Log.w("GBase-Device-6", "Rating information not found in configuration file! Start to intelligently obtain grading information.");

			JSONObject defaultLevelConfig;
			String defaultLevel = "medium";
			if (jsonObject.has("default_level_config")) {
				defaultLevelConfig = jsonObject.getJSONObject("default_level_config");
				if (defaultLevelConfig.has("cpu_score")) {
					JSONObject cpuScoreConfig = defaultLevelConfig.getJSONObject("cpu_score");
					String cpuFreq = EquipmentPO.getInstance().getCpuSpeed();
					int cpuFreqMHz = 0;
					// The last six characters are dropped before parsing, e.g. "2400000000" gives
					// 2400. A string of six characters or fewer skips the rule and yields
					// "medium". Non-digit text left after the cut throws NumberFormatException.
					if (cpuFreq.length()>6){
						String cpuFreqMHzStr = cpuFreq.substring(0,cpuFreq.length() - 6 );
						cpuFreqMHz = Integer.parseInt(cpuFreqMHzStr);
						// Thresholds "1", "2" and "3" are checked in turn with strict
						// greater-than. A value at or below "3" is "low" as well.
						if (cpuScoreConfig.has("1") && cpuFreqMHz > Integer.parseInt(cpuScoreConfig.getString("1"))) {
							return "high";
						}
						if (cpuScoreConfig.has("2") && cpuFreqMHz > Integer.parseInt(cpuScoreConfig.getString("2"))) {
							return defaultLevel;
						}
						if (cpuScoreConfig.has("3") && cpuFreqMHz > Integer.parseInt(cpuScoreConfig.getString("3"))) {
							return "low";
						}
						if (cpuScoreConfig.has("3")) {
							return "low";
						}
					}
				}
				if (defaultLevelConfig.has("gpu_score")) {
					// gpu_score 暂不参与评级
				}

			}
			return defaultLevel;
		}

		// Lowercased so it compares with the lowercased entries of the demotion list.
		String hardware = TextUtils.equals("gpu", type) ? gpu : cpu;
		hardware = hardware.toLowerCase();
		boolean demote = false;
		// Demotion needs an entry for this project, a non-empty EMUI property and an "EMUI"
		// object. A missing "borderOS" or type array then throws JSONException.
		if (jsonObject.has("device_level_demotion_table")) {
			JSONObject device_level_demotion_table = jsonObject.getJSONObject("device_level_demotion_table");
			if (device_level_demotion_table.has(project)) {
				JSONObject demotion = device_level_demotion_table.getJSONObject(project);
				String emUIVersion;
				try {
					// Reads the system property through reflection. Any failure leaves the version
					// null, and that skips demotion.
					Class<?> systemProperties = Class.forName("android.os.SystemProperties");
					emUIVersion = (String) systemProperties.getDeclaredMethod("get", String.class).invoke(systemProperties, "ro.build.version.emui");
				} catch (Exception e) {
					e.printStackTrace();
					emUIVersion = null;
				}
				Log.i("GBase-Device-6", "emUIVersion: " + emUIVersion);

				String borderOS = "";
				String subEmUIVersion = "";

				// Set to -1 when the device version is below borderOS, 0 when equal and 1 when
				// above.
				int result = -1;
				if (!TextUtils.isEmpty(emUIVersion) && demotion.has("EMUI")) {
					demotion = demotion.getJSONObject("EMUI");
					borderOS = demotion.getString("borderOS");
					Log.i("GBase-Device-6", "borderOS: " + borderOS);
					// 去除字母和特殊字符，然后进行对比
					borderOS = borderOS.replaceAll("[^0-9,.]", "");
					// 当前版本是否为预期的更低版本之一

					subEmUIVersion = emUIVersion.substring(emUIVersion.indexOf("_") + 1);
					Log.i("GBase-Device-6", "subEmUIVersion: " + subEmUIVersion);
					// The text after the first "_" is kept, or the whole string if there is none.
					// Stripping then leaves digits, commas and dots, e.g. "X_10.1.0" gives
					// "10.1.0".
					subEmUIVersion = subEmUIVersion.replaceAll("[^0-9,.]", "");

					// 配置文件中的版本号和设备读取到的版本号相同
					if (subEmUIVersion.equals(borderOS)){
						result = 0;
					}else {
						String[] version1Array = subEmUIVersion.split("\\.");
						String[] version2Array = borderOS.split("\\.");

						// An empty first part, as in ".5", becomes "0" so that it parses.
						if (TextUtils.isEmpty(version1Array[0])){
							version1Array[0]="0";
						}
						if (TextUtils.isEmpty(version2Array[0])){
							version2Array[0]="0";
						}

						Log.d("HomePageActivity","version1Array=="+version1Array.length);
						Log.d("HomePageActivity","version2Array=="+version2Array.length);
						int minLen = Math.min(version1Array.length, version2Array.length);
						int diff = 0;

						Log.d("HomePageActivity","verTag2=2222="+version1Array[0]);

						int i=0;
						// When the loop ends, i holds the index of the first differing part, or
						// minLen.
						for ( i=0;i< minLen;i++) {
							diff = Integer.parseInt(version1Array[i]) - Integer.parseInt(version2Array[i]);
							if (diff != 0) {
								break;    //跳出
							}
						}
						if (0 == diff) {
							result = 0;
							for (int j = i; j < version1Array.length; j++) {
								if (0 < Integer.parseInt(version1Array[j])) {
									result = 1;
									break;
								}
							}
							if (result == 0) {
								for (int j = i; j < version2Array.length; j++) {
									if (0 < Integer.parseInt(version2Array[j])) {
										result = -1;
										break;
									}
								}
							}
						}else if(diff>0){

							result = 1;

						}
					}

					// 当前设备版本是预期的降级版本，应使用当前降级信息
					if (result == -1){
						// The array is looked up under the type string itself, and it is matched
						// case-insensitively against the CPU or GPU name chosen by type.
						JSONArray demotionArray = demotion.getJSONArray(type);
						if (demotionArray.length() > 0) {
							for (int i = 0; i < demotionArray.length(); i++) {
								if (TextUtils.equals(demotionArray.getString(i).toLowerCase(), hardware)) {
									demote = true;
									break;
								}
							}
						}
					}
				}
			}
		}

		// 降级并且等级不为空
		if (demote && !TextUtils.isEmpty(level)) {
			// The level drops one step: "ultra" goes to "high", "high" goes to "medium", and any
			// other value, "medium" included, goes to "low".
			switch (level) {
				case "high":
					level = "medium";
					break;
				case "ultra":
					level = "high";
					break;
				default:
					level = "low";
			}
			Log.i("GBase-Device-6", "result of demotion : " + level);
		}
		return level;
	}

	/**
	 * Only the first object of the array is read. A missing key or an empty array gives null,
	 * while a table with no matching entry gives "".
	 */
	public static String getCpuLevel(JSONObject jsonObject, String cpu) throws JSONException {
		String level = null;
		if (jsonObject.has("cpu_comparative_table")) {
			JSONArray cpuComparative = jsonObject.getJSONArray("cpu_comparative_table");
			if (cpuComparative.length() > 0) {
				JSONObject cpuLevels = cpuComparative.getJSONObject(0);
				level = matchLevel(cpuLevels, cpu);
			}
		}
		return level;
	}

	/**
	 * The project is found by an exact key in an object here, unlike the case-insensitive
	 * project_id list used by getDeviceLevel.
	 */
	public static String getProjectCpuLevel(JSONObject jsonObject, String project, String cpu) throws JSONException {
		String level = null;
		if (jsonObject.has("cpu_comparative_table_proj_custom")) {
			JSONObject cpuComparative = jsonObject.getJSONObject("cpu_comparative_table_proj_custom");
			if (cpuComparative.has(project)) {
				JSONObject cpuPrjComparative = cpuComparative.getJSONObject(project);
				level = matchLevel(cpuPrjComparative, cpu);
			}
		}
		return level;
	}

	/**
	 * Like getCpuLevel, but for the generic GPU table.
	 */
	public static String getGpuLevel(JSONObject jsonObject, String gpu) throws JSONException {
		String level = null;
		if (jsonObject.has("gpu_comparative_table")) {
			JSONArray gpuComparative = jsonObject.getJSONArray("gpu_comparative_table");
			if (gpuComparative.length() > 0) {
				JSONObject gpuLevels = gpuComparative.getJSONObject(0);
				level = matchLevel(gpuLevels, gpu);
			}
		}
		return level;
	}

	/**
	 * Like getProjectCpuLevel, but for the GPU table.
	 */
	public static String getProjectGpuLevel(JSONObject jsonObject, String project, String gpu) throws JSONException {
		String level = null;
		if (jsonObject.has("gpu_comparative_table_proj_custom")) {
			JSONObject gpuComparative = jsonObject.getJSONObject("gpu_comparative_table_proj_custom");
			if (gpuComparative.has(project)) {
				JSONObject gpuPrjComparative = gpuComparative.getJSONObject(project);
				level = matchLevel(gpuPrjComparative, gpu);
			}
		}
		return level;
	}

	/**
	 * Keys are compared case-insensitively, and the first key in iteration order wins. optString
	 * returns non-string values as text, e.g. 3 becomes "3". A null hardware name matches no key.
	 */
	public static String matchLevel(JSONObject json, String hardware) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equalsIgnoreCase(hardware)) {
				return json.optString(key);
			}
		}
		return "";
	}
}
