/*
 * Collects named data objects and error codes for a Bolet; getData exposes the live map, while
 * getErrors returns a read-only view.
 */
package ru.ifmo.enf.micelius.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.ifmo.enf.micelius.server.HttpResponse;

public class SimpleInnerResponse implements InnerResponse {
    private final HttpResponse response;

    private Map<String, Object> data = new HashMap<>();
    private Map<String, Integer> errors = new HashMap<>();

    public SimpleInnerResponse(HttpResponse response) {
        this.response = response;
    }

    @Override
    public void addObject(String key, Object value){
        data.put(key, value);
    }

    @Override
    public void removeObject(String key) {
        data.remove(key);
    }

    @Override
    public Map<String, Object> getData(){
        return data;
    }

    @Override
    public void addError(String name, int code){
        // A repeated name overwrites the earlier code: adding X with 404 and then 500 leaves 500.
        errors.put(name, code);
    }

    @Override
    public Map<String, Integer> getErrors(){
        // The view reflects later addError calls but rejects writes made through it.
        return Collections.unmodifiableMap(errors);
    }
}
