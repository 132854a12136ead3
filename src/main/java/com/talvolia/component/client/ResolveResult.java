/*
 * Carries the outcome of one attempt to parse a receive buffer: the status, the decoded object,
 * and the offset just past the consumed bytes, which Client uses to trim its buffer.
 */
package com.talvolia.component.client;

public class ResolveResult {

    private Object object;
    private int position;
    private ResolveStatus status;


    public ResolveResult(int position, ResolveStatus status, Object object) {
        this.position = position;
        this.status = status;
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public int getPosition() {
        return position;
    }

    public ResolveStatus getStatus() {
        return status;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStatus(ResolveStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints only the object's class name, or null when there is no object.
        return " position:" + position + " status:" + status.toString() + " object:" + (object == null ? null : object.getClass().getSimpleName());
    }

    public enum ResolveStatus {
        SUCCESS, ERROR, EMPTY, WAIT
    }

}
