// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.webserver.api;

/**
 * Serves the entries of the bundle that its local path ("bundle" + id) names.
 */
public interface HTTPServiceResource extends HTTPService {

    String getLocalPath();

}
