// Stand-in for the maker's framework: the members this program calls.
package com.melnelor.bdf.util.base;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanWrapperImpl;

public class BeanUtil {

    public static <T> List<T> copyPropertyToList(List<?> beans, Class<T> type, String property) {
        return beans.stream().map(bean -> type.cast(new BeanWrapperImpl(bean).getPropertyValue(property))).collect(Collectors.toList());
    }
}
