package com.bralevo.shiwan.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额格式化工具
 */
public class MoneyUtil {

    /**
     * 保留两位小数的纯数字字符串（如 0.12），可再用 Double.parseDouble 读回；
     * 缺失的金额（NaN 或无穷）按 0 处理
     */
    public static String format(double money) {
        if (Double.isNaN(money) || Double.isInfinite(money)) {
            money = 0;
        }
        return BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
