/*
 * Saves one batch of copied records on a pool thread and logs the batch's start index once the
 * save returns, so the form's thread never waits on persistence.
 */
package kd.tmc.fbp.formplugin.tool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class TmcCopyDataTask implements Runnable {

    private static final Log logger = LogFactory.getLog(TmcCopyDataPlugin.class);

    private int time;

    private DynamicObject[] data;

    TmcCopyDataTask(DynamicObject[] data, int time) {
        this.data = data;
        this.time = time;
    }

    @Override
    public void run() {
        TmcDataServiceHelper.save(data);
        logger.info("finish time " + time);
    }
}
