// Stand-in for the host platform: calls a service of an application by name. Each application lists
// its services in the classpath resource "kd-services/<cloud>-<app>.properties" (service name = class
// name); the class is created once and the public method of that name taking the arguments is called.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.computeIfAbsent(cloudId + "/" + appId + "/" + serviceName, key -> create(cloudId, appId, serviceName));
        Object[] values = args == null ? new Object[0] : args;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), values)) {
                try {
                    return method.invoke(service, values);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new KDBizException(String.valueOf(cause));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("服务" + cloudId + "/" + appId + "/" + serviceName + "没有方法" + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null && !box(types[i]).isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type == double.class ? Double.class : Object.class;
    }

    private static Object create(String cloudId, String appId, String serviceName) {
        String resource = "kd-services/" + cloudId + "-" + appId + ".properties";
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                services.load(in);
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        String className = services.getProperty(serviceName);
        if (className == null) {
            throw new KDBizException("找不到服务" + cloudId + "/" + appId + "/" + serviceName);
        }
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("无法创建服务" + className + "：" + e);
        }
    }
}
