/*
 * Rewrites offset(index, n) calls in formula text into plain variable names and extracts their
 * arguments, both driven by one regular expression. A call becomes of_<index>_p<n> for zero or
 * positive n and of_<index>_n<|n|> for negative n, so a formula with offsets can be evaluated as
 * ordinary variables.
 */
package kd.fi.psa.business.base.formula;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringFunctionHelper {
    public static final String SEPARATOR = "_";
    public static final String PLUS = "p";
    public static final String MINUS = "n";
    /**
     * 匹配offset函数的正则表达式
     * group(1): 指标编码, 如 "AMOUNT"
     * group(2): 偏移量参数, 如 1, -2
     */
    private static final Pattern OFFSET_PATTERN = Pattern.compile("offset\\s*\\(\\s*([^,]+?)\\s*,\\s*(-?\\d+)\\s*\\)");
    public static final String OF_PREFIX = "of";
    public static final String OFFSET = "offset";
    public static final String INDEX_NUMBER = "indexNumber";
    public static final String OFFSET_FUN_STR = "offsetFunStr";

    /**
     * 将包含offset的表达式转为可计算格式
     * eg:
     * 转换前：offset(AMOUNT,1)+offset(xxx,-2)
     * 转换后：of_AMOUNT_p1+of_xxx_n2
     *
     * @param input offset表达式
     * @return 替换后的表达式
     */
    public static String getOffsetCalExp(String input) {
        if (input == null) {
            return null;
        }

        // The pattern allows spaces around the parentheses, the arguments and the comma. It takes
        // the first argument as the shortest run without a comma and accepts only an integer
        // second argument, so "offset(A, 1.5)" or "offset(A,+1)" do not match and stay unchanged.
        Matcher matcher = OFFSET_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String param1 = matcher.group(1).trim();
            String param2 = matcher.group(2).trim();

            String replacement;
            // A zero offset keeps the p form, so "offset( AMOUNT , 0 )" becomes "of_AMOUNT_p0".
            if (param2.startsWith("-")) {
                // 负数：of_A_n1
                replacement = OF_PREFIX + SEPARATOR + param1 + SEPARATOR + MINUS + param2.substring(1);
            } else {
                // 0和正数：of_A_p1
                replacement = OF_PREFIX + SEPARATOR + param1 + SEPARATOR + PLUS + param2;
            }

            // quoteReplacement keeps any "$" or "\" in an index code as literal text instead of
            // reading it as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Text after the last match is copied unchanged, and so is the whole input when nothing
        // matched.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 提取offset函数参数
     * eg:
     * 转换前：offset(AMOUNT,1)+offset(xxx,-2)
     * 转换后：
     * [{
     * "offsetFunStr": "offset(AMOUNT,1)"
     * "indexNumber": "AMOUNT"
     * "offset": "1"
     * },
     * {
     * "offsetFunStr": "offset(xxx,-2)"
     * "indexNumber": "xxx"
     * "offset": "-2"
     * }]
     *
     * @param input offset表达式
     * @return 每个offset函数的参数
     */
    public static List<Map<String, String>> getOffsetParams(String input) {
        List<Map<String, String>> result = new ArrayList<>();

        // Null or empty input gives an empty list.
        if (input == null || input.isEmpty()) {
            return result;
        }

        Matcher matcher = OFFSET_PATTERN.matcher(input);

        while (matcher.find()) {
            Map<String, String> paramMap = new LinkedHashMap<>();
            // Whitespace is removed from the full match, so "offset( AMOUNT , 1 )" is stored as
            // "offset(AMOUNT,1)"; LinkedHashMap keeps the three keys in insertion order.
            String fullMatch = matcher.group(0).replaceAll("\\s+", "");
            paramMap.put(OFFSET_FUN_STR, fullMatch);
            String indexNumber = matcher.group(1).trim();
            paramMap.put(INDEX_NUMBER, indexNumber);
            String offset = matcher.group(2).trim();
            paramMap.put(OFFSET, offset);
            result.add(paramMap);
        }
        return result;
    }

    /**
     * 获取所有offset函数对应的计算表达式
     *
     * @param input 公式
     * @return eg: [of_AMOUNT_p1，of_xxx_n2]
     */
    public static Set<String> getAllOffsetCalExps(String input) {
        List<Map<String, String>> offsetParams = StringFunctionHelper.getOffsetParams(input);
        // Each whitespace-stripped call is converted on its own, and the set removes repeats, so
        // "offset(A,1)*offset(A, 1)" gives just "of_A_p1".
        return offsetParams.stream().map(offsetParamMap -> getOffsetCalExp(offsetParamMap.get(OFFSET_FUN_STR))).collect(Collectors.toSet());
    }
}
