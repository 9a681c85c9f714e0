package com.jalrolix.vis;

public class VerifiedPDF {
    /**
     * Static, so every constructor call and every setMessage call overwrite the one message shared
     * by all instances.
     */
    private static String message;

    public VerifiedPDF(State state, String msg){
        this.state = state;
        message = msg;
    }
    
    public static enum State{
        UNCHECK,SUCCESS, FAILURE
    }
    private State state = State.UNCHECK;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public static String getMessage() {
        return message;
    }

    public static void setMessage(String message) {
        VerifiedPDF.message = message;
    }
    
    
}
