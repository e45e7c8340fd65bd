/*
 * Stand-in of the platform's service dispatcher. Services are registered under
 * "cloud.service.method"; the base-data ProfitCenterService answers whether the store holds a
 * bd_profitcenter of the company (field org), and fails when that entity is not declared.
 */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    static {
        register("bd.ProfitCenterService.enableProfitCenter",
                params -> QueryServiceHelper.exists("bd_profitcenter", new QFilter("org", "=", params[0]).toArray()));
    }

    /** Registers a service and gives back the one it replaces. */
    public static Function<Object[], Object> register(String key, Function<Object[], Object> service) {
        return SERVICES.put(key, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> service = SERVICES.get(cloudId + "." + serviceName + "." + methodName);
        if (service == null) {
            throw new IllegalStateException("no service " + serviceName + "." + methodName);
        }
        return service.apply(params);
    }
}
