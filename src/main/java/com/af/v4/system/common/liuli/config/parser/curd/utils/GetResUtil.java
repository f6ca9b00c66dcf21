/*
 * Computes how many pages a result total fills at a given page size, rounding any partial page up.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetResUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetResUtil.class);

    /**
     * Divides in floating point and rounds up, e.g. total 25 with page size 10 gives ceil(2.5) =
     * 3.
     */
    public static int getTotalPages(final Integer total, final Integer pageSize) {
        return (int) Math.ceil((double) total / pageSize);
    }

    /**
     * Uses integer division plus one extra page when there is a remainder, e.g. 25 / 10 = 2,
     * remainder 5, so 3.
     */
    public static int getTotalPages(final BigInteger total, final Integer pageSize) {
        BigInteger result = total.divide(BigInteger.valueOf(pageSize));
        result = result.add(
                (total.mod(BigInteger.valueOf(pageSize)).compareTo(BigInteger.ZERO) > 0)
                        ? BigInteger.ONE :
                        BigInteger.ZERO);
        return result.intValue();
    }

}
