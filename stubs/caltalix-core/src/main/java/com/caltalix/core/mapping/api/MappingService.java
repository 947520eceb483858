// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.mapping.api;

public interface MappingService {

    String mapToString(Object object) throws Exception;

    Object mapToObject(String text, Class<?> type) throws Exception;

}
