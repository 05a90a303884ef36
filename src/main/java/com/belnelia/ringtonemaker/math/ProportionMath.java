package com.belnelia.ringtonemaker.math;

public class ProportionMath {

    // Scales value by multiplier/divisor and rounds half up to an int.
    public static int scaleRounded(double value, int multiplier, int divisor) {
        // The cast truncates toward zero, so 7*3/2 = 10.5 becomes 11.
        return (int)(value*multiplier/divisor+0.5);
    }

}
