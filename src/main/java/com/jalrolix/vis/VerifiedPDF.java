/*
 * Pairs a verification outcome (UNCHECK, SUCCESS or FAILURE) with a message text.
 */
package com.jalrolix.vis;

public class VerifiedPDF {
    private String message;

    public VerifiedPDF(State state, String msg){
        this.state = state;
        this.message = msg;
    }
    
    public static enum State{
        UNCHECK,SUCCESS, FAILURE
    }
    /**
     * The initializer runs before the constructor body, so the state passed to the constructor
     * replaces UNCHECK, even when it is null.
     */
    private State state = State.UNCHECK;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    
}
