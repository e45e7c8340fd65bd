package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * Credit usage records (cfm_credituse) of bills.
 */
public class CreditLimitServiceHelper {

    /**
     * Occupies the chosen limit for the bill: one usage record, saved (pre-occupied) or audited
     * (occupied), of the amount times the credit ratio.
     */
    public static void autoUseCreditLimit(CreditLimitUseBean useBean) {
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("cfm_credituse");
        BigDecimal ratio = useBean.getCreditRatio() == null ? Constants.ONE_HUNDRED : useBean.getCreditRatio();
        BigDecimal amount = useBean.getBizAmt() == null ? Constants.ZERO : useBean.getBizAmt();
        use.set("creditlimit", useBean.getCreditLimitId());
        use.set("sourcebillid", useBean.getPkId());
        use.set("sourcebillentryid", useBean.getSourceBillEntryId());
        use.set("realamt", amount.multiply(ratio).divide(Constants.ONE_HUNDRED));
        use.set("currency", useBean.getCurrencyId());
        use.set("creditratio", ratio);
        use.set("creditrate", useBean.getRealScale() == null ? Constants.ONE : useBean.getRealScale());
        use.set("billstatus", useBean.isPreOccupy() ? BillStatusEnum.SAVE.getValue() : BillStatusEnum.AUDIT.getValue());
        use.set("isrelease", false);
        TmcDataServiceHelper.save(new DynamicObject[]{use});
    }

    /** The open usage record of the bill, or null. */
    public static DynamicObject getCreditUseBill(Long billId, String entityName) {
        QFilter filter = new QFilter("sourcebillid", "=", billId).and("isrelease", "=", false);
        return TmcDataServiceHelper.loadSingle("cfm_credituse", "creditratio", filter.toArray());
    }
}
