/*
 * Stand-in of the platform's app parameter key.
 */
package kd.bos.entity.param;

public class AppCustomParam {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
