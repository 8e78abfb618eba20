/*
 * Plain mutable holder for one quest's values; numbers start at -1, strings empty, extra null and
 * enabled true.
 */
package com.bradedex.xz_cidao.tool;

import org.json.JSONObject;

public class QuestData {

    public int category = -1;
    public String name = "";
    public String description = "";
    public String imageUrl = "";
    public JSONObject extra = null;
    public int count = -1;
    public int progress = -1;
    public int state = -1;
    public boolean enabled = true;
}
