/*
 * Stand-in of the platform's parameter service: app parameters the host holds, per app id.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppCustomParam;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, String>> PARAMS = new ConcurrentHashMap<>();

    public static void setAppCustomParameter(String appId, String key, String value) {
        PARAMS.computeIfAbsent(appId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        return new HashMap<>(PARAMS.getOrDefault(param.getAppId(), new HashMap<>()));
    }
}
