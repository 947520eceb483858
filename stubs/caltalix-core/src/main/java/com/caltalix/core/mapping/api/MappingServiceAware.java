// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.mapping.api;

public interface MappingServiceAware {

    void setMappingService(MappingService mappingService);

}
