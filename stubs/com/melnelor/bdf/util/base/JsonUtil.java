// Stand-in for the maker's framework: the members this program calls.
package com.melnelor.bdf.util.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class JsonUtil {

    public static boolean isArray(String text) {
        try {
            return JSON.parse(text) instanceof JSONArray;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
