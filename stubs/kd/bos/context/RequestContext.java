/*
 * Stand-in of the platform's request context: the user's language and tenant.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private Lang lang = Lang.zh_CN;
    private final String tenantId = "tenant";

    public static RequestContext get() {
        return CURRENT;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTenantId() {
        return tenantId;
    }
}
