/*
 * Packet type used on the socket link; its direction codes 0 to 10 carry the same numbers as
 * JoystickView's direction constants, so the two sets line up value for value.
 */
package com.example.c6h6.rl78racer.connect;

public class RL78Data extends ConnectionData {
    public static int TYPE_MOVE = 1;

    public static final int STOP = 0;
    public static final int RIGHT = 1;
    public static final int FRONT_RIGHT = 2;
    public static final int FRONT = 3;
    public static final int FRONT_LEFT = 4;
    public static final int LEFT = 5;
    public static final int BOTTOM_LEFT = 6;
    public static final int BOTTOM = 7;
    public static final int BOTTOM_RIGHT = 8;
    public static final int TURN_LEFT = 9;
    public static final int TURN_RIGHT = 10;






    public RL78Data(){
        super();
    }

    public RL78Data(int type){
        super(type);
    }

}
