package ru.ifmo.enf.micelius.core;

import java.util.Map;

public interface InnerResponse {
    /** Add object to data
     *
     * @param name name of the key
     * @param object data to Json translation
     * */
    void addObject(String name, Object object);

    /** Remove object by key
     *
     * @param key name of the key
     * */
    void removeObject(String key);

    /** return internal data Map
     *
     * @return data map
     * */
    Map<String, Object> getData();

    /** Add exception name and it's code
     *
     * @param name name of the exception
     * @param code http code
     * */
    void addError(String name, int code);

    /** Return internal errors Map
     *
     * @return errors map
     * */
    Map<String, Integer> getErrors();
}
