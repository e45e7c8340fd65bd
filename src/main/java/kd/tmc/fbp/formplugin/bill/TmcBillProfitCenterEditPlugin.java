/*
 * Makes the bill's profit center field required only when a remote profit center service reports
 * profit centers enabled for the selected company. After data binding, and again whenever company
 * changes, isProfitCenterEnable calls the "bd" ProfitCenterService and the answer sets the
 * mandatory flag on the profitcenter base-data control. A company change also clears any profit
 * center already chosen. Both paths do nothing when the bill entity has no profitcenter property.
 */
package kd.tmc.fbp.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * TMC单据利润中心编辑插件
 *
 */
public class TmcBillProfitCenterEditPlugin extends AbstractBillPlugIn {

    private static final String PROFIT_CENTER_FIELD = "profitcenter";
    private static final Log logger = LogFactory.getLog(TmcBillProfitCenterEditPlugin.class);

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        // Runs only when a company is already set, such as when a saved bill is opened, so the
        // mandatory flag matches the loaded company.
        if (company != null && getModel().getDataEntity().containsProperty(PROFIT_CENTER_FIELD)) {
            ((BasedataEdit) getControl(PROFIT_CENTER_FIELD)).setMustInput(isProfitCenterEnable(company.getLong("id")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        ChangeData[] changeData = args.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        if ("company".equals(args.getProperty().getName())
                && getModel().getDataEntity().containsProperty(PROFIT_CENTER_FIELD)) {
            // Cleared on every company change, including a change to null, so no profit center
            // chosen under the previous company stays on the bill.
            this.getModel().setValue(PROFIT_CENTER_FIELD, null);
            // When the company is cleared, the mandatory flag keeps its previous state.
            if (newValue != null){
                DynamicObject comp = (DynamicObject) newValue;
                ((BasedataEdit) getControl(PROFIT_CENTER_FIELD)).setMustInput(isProfitCenterEnable(comp.getLong("id")));
            }
        }
    }

    /**
     * 判断是否启用利润中心
     *
     * @param companyId 公司id
     * @return 结果
     */
    private Boolean isProfitCenterEnable(Long companyId) {
        // Starts as false, so a failed service call leaves the field optional.
        Boolean isProfitCenterEnable = false;
        try {
            isProfitCenterEnable = (Boolean) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService",
                    "enableProfitCenter", new Object[] {companyId});
            logger.info("TmcBillProfitCenter isProfitCenterEnable: " + isProfitCenterEnable);
        } catch (Exception e) {
            // The exception is logged and swallowed, and the method returns the false default.
            logger.warn("TmcBillProfitCenter ProfitCenterServiceException: " + e.getMessage(), e);
        }
        return isProfitCenterEnable;
    }
}
