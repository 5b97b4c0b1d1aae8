// Stand-in for the maker's framework: the members this program calls.
package com.melnelor.bdf.util.base;

import java.util.Objects;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
