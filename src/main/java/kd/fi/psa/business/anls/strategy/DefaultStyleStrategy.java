/*
 * Turns numeric values into an up, down or flat indicator. applyStyle sums the values scaled by
 * 100, processDecimal treats a result that truncates to 0.00 as zero, and changeByType then writes
 * an image and/or a font-colour setting chosen by sign into the config's parameter map. Each
 * setting is a small map stored under the configured control name, holding the chosen style plus
 * the decimal under tmp_decimal.
 */
package kd.fi.psa.business.anls.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.helper.anls.UpAndDownProcessConfig;

public class DefaultStyleStrategy implements IStyleStrategy {
    @Override
    public void applyStyle(UpAndDownProcessConfig config, List<Object> values) {
        // An empty or null list is styled as zero; otherwise each value is parsed from its string
        // form, so a non-numeric entry makes the BigDecimal constructor throw
        // NumberFormatException.
        if (CollectionUtils.isNotEmpty(values)) {
            BigDecimal decimal = BigDecimal.ZERO;
            // Both branches give the same result for a single value; with two values, 0.012 and
            // -0.004 become 1.2 and -0.4 and sum to 0.8, a positive change.
            if (values.size() == 1) {
                BigDecimal orgDecimal = new BigDecimal(values.get(0) + "");
                decimal = orgDecimal.multiply(new BigDecimal("100"));
            } else {
                for (Object obj : values) {
                    BigDecimal orgDecimal = new BigDecimal(obj.toString());
                    decimal = decimal.add(orgDecimal.multiply(new BigDecimal("100")));
                }
            }
            changeByType(config, processDecimal(decimal));
        } else {
            changeByType(config, BigDecimal.ZERO);
        }
    }

    /**
     * Returns ZERO for null, or for a number whose absolute value truncates to 0.00; any other
     * input comes back unchanged. For example, 0.009 becomes 0 and gets the zero style, while
     * -0.01 stays -0.01 and keeps the negative style.
     */
    public static BigDecimal processDecimal(BigDecimal number) {
        // 如果输入为null，返回0
        if (number == null) {
            return BigDecimal.ZERO;
        }

        // 去除尾部0并获取绝对值
        BigDecimal stripped = number.stripTrailingZeros();
        BigDecimal absoluteValue = stripped.abs();

        // 保留两位小数并向零取整（截断方式）
        BigDecimal twoDecimals = absoluteValue.setScale(2, RoundingMode.DOWN);

        // 如果结果为0则返回0，否则返回原数字
        return twoDecimals.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : number;
    }

    private void changeByType(UpAndDownProcessConfig config, BigDecimal decimal) {
        // Type "0" sets both the image and the text, "1" only the image and "2" only the text; any
        // other type writes nothing.
        if ("0".equals(config.getChangeType())) {
            imgChange(config, decimal);
            txtChange(config, decimal);
        } else if ("1".equals(config.getChangeType())) {
            imgChange(config, decimal);
        } else if ("2".equals(config.getChangeType())) {
            txtChange(config, decimal);
        }
    }

    private void txtChange(UpAndDownProcessConfig config, BigDecimal decimal) {
        HashMap<String, Object> diagramParamMap = new HashMap<String, Object>();
        // With a blank text control name nothing is written, so any earlier entry in the param map
        // stays as it was.
        if (StringUtils.isBlank(config.getTextName())) {
            return;
        }
        if (decimal.compareTo(BigDecimal.ZERO) == 0) {
            applyZeroTxtStyle(config, diagramParamMap);
        } else if (decimal.compareTo(BigDecimal.ZERO) > 0) {
            applyPositiveTxtStyle(config, diagramParamMap);
        } else {
            applyNegativeTxtStyle(config, diagramParamMap);
        }
        diagramParamMap.put("tmp_decimal", decimal);

        // This entry replaces any earlier map stored under the same control name.
        config.getParamMap().put(config.getTextName(), diagramParamMap);
    }

    private void imgChange(UpAndDownProcessConfig config, BigDecimal decimal) {
        HashMap<String, Object> diagramParamMap = new HashMap<String, Object>();
        if (StringUtils.isBlank(config.getImgName())) {
            return;
        }
        if (decimal.compareTo(BigDecimal.ZERO) == 0) {
            applyZeroImgStyle(config, diagramParamMap);
        } else if (decimal.compareTo(BigDecimal.ZERO) > 0) {
            applyPositiveImgStyle(config, diagramParamMap);
        } else {
            applyNegativeImgStyle(config, diagramParamMap);
        }

        diagramParamMap.put("tmp_decimal", decimal);
        config.getParamMap().put(config.getImgName(), diagramParamMap);
    }

    private void applyZeroImgStyle(UpAndDownProcessConfig config, Map<String, Object> paramMap) {
        paramMap.put("content.backgroundImage", config.getzUrl());
    }

    private void applyPositiveImgStyle(UpAndDownProcessConfig config, Map<String, Object> paramMap) {
        paramMap.put("content.backgroundImage", config.getUpUrl());
    }

    private void applyNegativeImgStyle(UpAndDownProcessConfig config, Map<String, Object> paramMap) {
        paramMap.put("content.backgroundImage", config.getDownUrl());
    }

    private void applyZeroTxtStyle(UpAndDownProcessConfig config, Map<String, Object> paramMap) {
        paramMap.put("content.quota.fontColor", config.getTextzColor());
    }

    private void applyPositiveTxtStyle(UpAndDownProcessConfig config, Map<String, Object> paramMap) {
        paramMap.put("content.quota.fontColor", config.getTextGtzColor());
    }

    private void applyNegativeTxtStyle(UpAndDownProcessConfig config, Map<String, Object> paramMap) {
        paramMap.put("content.quota.fontColor", config.getTextLtzColor());
    }
}
