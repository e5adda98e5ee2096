package ru.ifmo.enf.micelius.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BoletsContainer {
    private Map<String, Bolet> boletMap = new HashMap<>();

    /** Add Bolet to container
     *
     * @param path path to request
     * @param bolet handler
     * */
    public void add(String path, Bolet bolet){
        boletMap.put(path, bolet);
    }

    /** Get all bolets
     *
     * @return Map of bolets
     * */
    public Map<String, Bolet> getAllBolets(){
        return boletMap;
    }

    /** Get all bolets included in collection
     *
     * @return Collection of bolets
     * */
    public Collection<Bolet> getAllBoletsCollection(){
        return boletMap.values();
    }

    /** Get Bolet by path
     *
     * @param path path to request
     *
     * @return bolet
     * */
    public Bolet getBolet(String path){
        return boletMap.get(path);
    }
}
