package ru.ifmo.enf.micelius.core;

public interface Bolet {
    /** Do some action
     *
     * @param request request object
     * @param response response object
     * */
    void process(InnerRequest request, InnerResponse response);
}
