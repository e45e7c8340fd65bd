/*
 * Bulk-copies one chosen record of any form type. The user picks a form type in sourcebill,
 * chooses a record through a list popup whose result fills select, and sets count and the copy
 * options. The copy operation then clones the record in batches of up to 1000 and hands each batch
 * to a per-tenant thread pool, where TmcCopyDataTask saves it. Options can replace the number,
 * append random text to listed properties and multiply the first row of one entry.
 */
package kd.tmc.fbp.formplugin.tool;

import java.security.SecureRandom;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class TmcCopyDataPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener {

    private static final Log logger = LogFactory.getLog(TmcCopyDataPlugin.class);
    /**
     * Prefix of the pool name; the tenant id is appended when a pool is created.
     */
    private static final String POOL_NAME_PREFIX = "__FBP_TmcCopyDataPlugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("select");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "select":
                selectShow();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "copy":
                execute();
                break;
            default:
                break;
        }
    }

    private void execute() {
        // Checks that sourcebill and select are filled in before either is read below.
        TmcViewInputHelper.checkMustInput(getView(), getModel(), true, new String[] {"sourcebill","select"});
        DynamicObject sourceBill = (DynamicObject)this.getModel().getValue("sourcebill");
        String formid = sourceBill.getString("number");
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(formid);
        // select is read as text and parsed to the id of the record to copy.
        Long id = Long.valueOf((String)getModel().getValue("select"));
        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, formid);
        //复制 
        int count = (int)getModel().getValue("count");

        // For example, count 2500 gives batches starting at 0, 1000 and 2000 with 1000, 1000 and
        // 500 copies. A count of 0 submits nothing but still shows success, and the start index is
        // passed only as a log label.
        int step = 1000;
        for (int i = 0; i < count; i += step) {
            int c = Math.min(i + step, count);
            DynamicObjectCollection colls = copy(mainEntity, bill, c - i);
            //持久化
            run(colls.toArray(new DynamicObject[colls.size()]), i);
        }
        // Shown once every batch has been submitted; the saves may still be running on the pool
        // threads.
        this.getView().showMessage(ResManager.loadKDString("复制成功", "TmcCopyDataPlugin_01", "tmc-fbp-formplugin"));
    }

    
    private DynamicObjectCollection copy(MainEntityType mainEntity, DynamicObject bill, int count) {
        DynamicObjectCollection colls = new DynamicObjectCollection();
        for (int i = 0; i < count; i++) {
            DynamicObject copy = TmcDataServiceHelper.clone(bill);
            // Every option is read from the model again for each copy.
            Boolean isramnumber = (Boolean) getModel().getValue("isramnumber");
            if (isramnumber) {
                if (mainEntity instanceof BillEntityType) {
                    // Bill types have their metadata-named bill number property replaced, and
                    // other entities their number property; the suffix is a random integer from 0
                    // to 999999.
                    copy.set(((BillEntityType)mainEntity).getBillNo(), "Tmc-Copy-" + genRandom());
                } else {
                    copy.set("number", "Tmc-Copy-" + genRandom());
                }
            }
            String ramprops = (String) getModel().getValue("ramprops");
            if (EmptyUtil.isNoEmpty(ramprops)) {
                // ramprops is a comma-separated list of property names. Each gets its current
                // value plus an MD5 hex of the current date text and a random number, followed by
                // that number, so a value A becomes A, then 32 hex characters, then the digits.
                String[] props = ramprops.split(",");
                for (String prop : props) {
                    String random = String.valueOf(genRandom());
                    String val = DigestUtils.md5Hex(new Date() + random) +random;
                    copy.set(prop, copy.get(prop) + val);
                }
            }
            
            int entc = (int)getModel().getValue("entc");
            String entprop = (String) getModel().getValue("entprop");
            // With entprop set and entc above 0, the entry's first row is cloned entc times and
            // appended, so a one-row entry ends with entc + 1 rows; the entry needs at least one
            // row.
            if (EmptyUtil.isNoEmpty(entprop) && entc > 0) {
                DynamicObjectCollection entrys = copy.getDynamicObjectCollection(entprop);
                DynamicObject entry = entrys.get(0);
                for (int j = 0; j < entc; j++) {
                    DynamicObject copye = TmcDataServiceHelper.clone(entry);
                    entrys.add(copye);
                }
            }
            
            colls.add(copy);
        }
        return colls;
    }

    private void run(DynamicObject[] data, int time) {
        ExecutorService executor = getExecutorService(POOL_NAME_PREFIX);
        // execute returns at once; the batch is saved on a pool thread.
        executor.execute(new TmcCopyDataTask(data, time));
    }
    
    private static final Map<String, ExecutorService> EXECUTOR_MAP = new HashMap<>();
    private ExecutorService getExecutorService(String poolName) {
        // One pool per tenant is created on first use and kept in the static map. The lock stops
        // two concurrent requests from creating two pools for the same tenant, and both size
        // arguments come from getTaskCount.
        synchronized (EXECUTOR_MAP) {
            String tenantId = RequestContext.get().getTenantId();
            ExecutorService executorService = EXECUTOR_MAP.get(tenantId);
            if (executorService == null) {
                executorService = ThreadPools.newCachedExecutorService(poolName + "_" + tenantId, getTaskCount(),
                        getTaskCount());
                EXECUTOR_MAP.put(tenantId, executorService);
            }
            return executorService;
        }
    }
    
    /**
     * Reads TmcCopyDataTaskCount from the FBP app's custom parameters and falls back to 4; a
     * non-numeric value makes parseInt throw NumberFormatException.
     */
    public static int getTaskCount() {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(TmcAppEnum.FBP.getId());
        Map<String, String> paramValue = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        
        if (paramValue.containsKey("TmcCopyDataTaskCount")) {
            logger.info("获取计划编制任务数：{}", paramValue.get("TmcCopyDataTaskCount"));
            return Integer.parseInt(paramValue.get("TmcCopyDataTaskCount"));
        }
        return 4;
    }
    
    private int genRandom() {
        try {
            // A new SHA1PRNG instance per call returns 0 to 999999; if the algorithm can't be
            // obtained, the error is logged and 0 is used.
            return SecureRandom.getInstance("SHA1PRNG").nextInt(1000000);
        } catch (Exception e) {
            logger.error(e);
            return 0;
        }
    }
    
    private void selectShow() {
        // 弹出单据列表选择
        DynamicObject sourceBill = (DynamicObject)this.getModel().getValue("sourcebill");
        // Needs sourcebill chosen first; its number serves as the form id of the list shown.
        String formid = sourceBill.getString("number");
        ListShowParameter param = ShowFormHelper.createShowListForm(formid, false, 2);
        // The action id sourcebill routes the popup's result to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "sourcebill");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("sourcebill".equals(e.getActionId()) && e.getReturnData() != null) {
            ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) e.getReturnData() ;
            // Only the first selected row is used, and its primary key is stored in select for
            // execute.
            getModel().setValue("select", coreBillCollection.get(0).getPrimaryKeyValue());
        }
    }
}
