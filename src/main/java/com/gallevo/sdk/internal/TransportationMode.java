/*
 * Lists ways of travelling, each with an integer code: 0 to 6 for specific modes, then 98 and 99.
 */
package com.gallevo.sdk.internal;

public enum TransportationMode implements ValueProvider {
    Car(0),
    Train(1),
    Bus(2),
    Bicycle(3),
    Motorcycle(4),
    OnFoot(5),
    Transit(6),
    NotCar(98),
    Other(99);
    
    public final int value;

    private TransportationMode(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
