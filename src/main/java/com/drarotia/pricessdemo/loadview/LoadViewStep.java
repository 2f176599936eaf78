/*
 * Maps progress within one named loading step onto that step's slice of a 0–100 bar: HOT_UPDATE
 * 0–30, EGRET_INIT 30–40, EGRET_LOADRES 40–75 and EGRET_SAVE 75–100.
 */
package com.drarotia.pricessdemo.loadview;

import java.util.HashMap;

public class LoadViewStep {
    static HashMap<String, Integer[]> startPosMap;
    /**
     * The table is static but filled only here, so an instance must be created before
     * getStepPrgress, as LoadViewManager.initLoadViewManager does.
     */
    public LoadViewStep(){
        startPosMap = new HashMap<String, Integer[]>(){{
            put(HOT_UPDATE, new Integer[]{ 0, 30 });
            put(EGRET_INIT, new Integer[]{ 30, 40 });
            put(EGRET_LOADRES, new Integer[]{ 40, 75 });
            put(EGRET_SAVE, new Integer[]{ 75, 100 });
        }};
    }

    public static String HOT_UPDATE = "HOT_UPDATE";
    public static String EGRET_INIT = "EGRET_INIT";
    public static String EGRET_LOADRES = "EGRET_LOADRES";
    public static String EGRET_SAVE = "EGRET_SAVE";


    /**
     * Example: EGRET_LOADRES with progress 5 of max 10 gives 40 + 0.5 × 35 = 57.5, cut to 57 and
     * returned as {100, 57}; an unknown step uses the range 0–100.
     */
    public static Integer[] getStepPrgress( String stepName, Integer max, Integer progress) {
        Integer[] range = startPosMap.get(stepName);
        if (range == null) {
            range = new Integer[]{0, 100};
        }
        double span = range[1] - range[0];
        Integer prg = (int) ( range[0] + progress.doubleValue() / max.doubleValue() * span );
        return new Integer[]{ 100, prg };
    }
}
