/*
 * Maps function names to their handlers, pre-filled with the power and offset handlers, and
 * answers lookups and support checks.
 */
package kd.fi.psa.business.base.formula;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.psa.business.base.formula.exception.LogicErrorException;
import kd.fi.psa.business.base.formula.function.FunctionHandler;
import kd.fi.psa.business.base.formula.function.OffsetFunctionHandler;
import kd.fi.psa.business.base.formula.function.PowerFunctionHandler;

/**
 * 函数注册表 用于管理和查找函数处理器
 */
public class FunctionRegistry {
    // 函数处理器
    private static final Map<String, FunctionHandler> HANDLERS = new ConcurrentHashMap<>();
    public static final String FUNCTION_POWER = "power";
    public static final String FUNCTION_OFFSET = "offset";

    // 注册默认函数处理器
    static {
        // The static initializer fills the map before any lookup, and names match exactly, so
        // "Power" is not found.
        HANDLERS.put(FUNCTION_POWER, new PowerFunctionHandler());
        HANDLERS.put(FUNCTION_OFFSET, new OffsetFunctionHandler());
    }

    public static FunctionHandler getHandler(String functionName) {
        FunctionHandler handler = HANDLERS.get(functionName);
        // An unknown name fails with LogicErrorException, with zero for both numeric arguments;
        // isSupportedFunction tests a name without throwing.
        if (handler == null) {
            throw new LogicErrorException(0, 0, "Unsupported function: " + functionName);
        }
        return handler;
    }

    public static boolean isSupportedFunction(String functionName) {
        return HANDLERS.containsKey(functionName);
    }
}
