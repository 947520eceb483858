// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.impl;

import com.caltalix.core.mapping.api.MappingService;
import com.fasterxml.jackson.databind.ObjectMapper;

class JacksonMappingService implements MappingService {

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String mapToString(Object object) throws Exception {
        return mapper.writeValueAsString(object);
    }

    @Override
    public Object mapToObject(String text, Class<?> type) throws Exception {
        return mapper.readValue(text, type);
    }

}
