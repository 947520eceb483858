// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.webserver.api;

import java.util.Map;

public interface JSONServiceGET extends HTTPService {

    Object get(Map<String, String> params, String uri) throws Exception;

}
