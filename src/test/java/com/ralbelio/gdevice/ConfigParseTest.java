/*
 * Tests ConfigParse.getDeviceLevel against JSON configs built from the model and CPU hardware that
 * GDeviceInterface.syncInit stored in EquipmentPO, so the tables match whatever device Robolectric
 * presents. setUp sets project id "proj" and GPU "Mali-G76" before syncInit. The tests then change
 * the config, the project id, the CPU speed field or the EMUI system property, and check the level
 * chosen for the "cpu" or "gpu" priority.
 */
package com.ralbelio.gdevice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tencent.dontstarve.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The grading rules, over the device's own model and CPU as init collected them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigParseTest {
    private String model;
    private String cpu;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The model and CPU are read only after syncInit, because that is where they are
        // collected.
        GDeviceInterface.preInit(400);
        GDeviceInterface.setNewFilePath("");
        GDeviceInterface.setProjectID("proj");
        GDeviceInterface.setDeviceGpuInfo("Mali-G76");
        GDeviceInterface.syncInit(activity);
        model = EquipmentPO.getInstance().getModel();
        cpu = EquipmentPO.getInstance().getCpuHardware();
    }

    private static JSONArray table(String key, String level) throws Exception {
        return new JSONArray().put(new JSONObject().put(key, level));
    }

    @Test
    public void gradePriorityPicksWhichTableIsAskedFirst() throws Exception {
        // The CPU key is upper-cased and the GPU key lower-cased, so both table lookups must
        // ignore case. "cpu" priority answers the CPU table's "low", and "gpu" answers "high".
        JSONObject config = new JSONObject()
                .put("cpu_comparative_table", table(cpu.toUpperCase(), "low"))
                .put("gpu_comparative_table", table("mali-g76", "high"));
        assertEquals("low", ConfigParse.getDeviceLevel(config, "cpu"));
        assertEquals("high", ConfigParse.getDeviceLevel(config, "gpu"));
        // Nothing in the CPU tables: the GPU's level still counts.
        config.remove("cpu_comparative_table");
        assertEquals("high", ConfigParse.getDeviceLevel(config, "cpu"));
    }

    @Test
    public void projectTablesComeBeforeTheCommonOnes() throws Exception {
        // The project table keyed by "proj" must win over the common table, giving "medium". The
        // "other" project's "ultra" does not apply.
        JSONObject config = new JSONObject()
                .put("cpu_comparative_table", table(cpu, "low"))
                .put("cpu_comparative_table_proj_custom", new JSONObject()
                        .put("proj", new JSONObject().put(cpu, "medium"))
                        .put("other", new JSONObject().put(cpu, "ultra")));
        assertEquals("medium", ConfigParse.getDeviceLevel(config, "cpu"));

        // The model table of a project (named in any case) wins over every hardware table.
        config.put("model_comparative_table_proj_custom", new JSONArray()
                .put(new JSONObject().put("project_id", new JSONArray().put("other")).put("level", new JSONObject().put(model, "low")))
                .put(new JSONObject().put("project_id", new JSONArray().put("PROJ")).put("level", new JSONObject().put(model, "ultra"))));
        assertEquals("ultra", ConfigParse.getDeviceLevel(config, "cpu"));

        // With no project id set, no project's model table applies.
        GDeviceInterface.setProjectID(null);
        assertEquals("low", ConfigParse.getDeviceLevel(config, "cpu"));
    }

    @Test
    public void cpuScoreGradesACpuAtTheLowestThresholdLow() throws Exception {
        // No table names this device, so its clock (1500 MHz, in Hz) is scored.
        ReflectionHelpers.setField(EquipmentPO.getInstance(), "cpuSpeed", "1500000000");
        JSONObject config = new JSONObject().put("default_level_config", new JSONObject()
                .put("cpu_score", new JSONObject().put("1", "2800").put("2", "2000").put("3", "1500")));
        assertEquals("low", ConfigParse.getDeviceLevel(config, "cpu"));
    }

    @Test
    public void demotionStepsDownBelowTheBorderVersionOnly() throws Exception {
        // The demotion entry is under project "proj" with border "EmotionUI_10.0". It lists this
        // CPU upper-cased and an empty GPU list.
        JSONObject config = new JSONObject()
                .put("cpu_comparative_table", table(cpu, "ultra"))
                .put("gpu_comparative_table", table("Mali-G76", "high"))
                .put("device_level_demotion_table", new JSONObject().put("proj", new JSONObject().put("EMUI", new JSONObject()
                        .put("borderOS", "EmotionUI_10.0")
                        .put("cpu", new JSONArray().put(cpu.toUpperCase()))
                        .put("gpu", new JSONArray()))));
        // 9.1.0 is below the border, so the CPU's "ultra" steps down one level to "high". The
        // GPU's "high" is unchanged.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1.0");
        assertEquals("high", ConfigParse.getDeviceLevel(config, "cpu"));
        // The GPU is not listed for demotion.
        assertEquals("high", ConfigParse.getDeviceLevel(config, "gpu"));

        // 10.0.1 is past the border, and an empty property counts as no EMUI version, so in both
        // cases the CPU stays "ultra".
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0.1");
        assertEquals("ultra", ConfigParse.getDeviceLevel(config, "cpu"));
        ShadowSystemProperties.override("ro.build.version.emui", "");
        assertEquals("ultra", ConfigParse.getDeviceLevel(config, "cpu"));
    }
}
