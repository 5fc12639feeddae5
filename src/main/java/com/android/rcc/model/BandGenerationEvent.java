/*
 * Wraps one string in an event object, and the no-argument constructor leaves data null.
 */
package com.android.rcc.model;

public class BandGenerationEvent {

    public String data;
    public BandGenerationEvent(String data){
        this.data=data;
    }
    public BandGenerationEvent(){
        this.data=data;
    }
}
