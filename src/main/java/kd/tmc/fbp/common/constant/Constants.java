package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * Shared numbers; MAX_AMOUNT is the largest value an amount or rate field holds.
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE = BigDecimal.ONE;

    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    public static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999");
}
