// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.webserver.api;

/**
 * The type under which a web service is registered, with a "path" property and, to ask for
 * Basic credentials, "auth"="true".
 */
public interface HTTPService {
}
