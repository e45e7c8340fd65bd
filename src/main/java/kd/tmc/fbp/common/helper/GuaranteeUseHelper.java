package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Guarantee use (gm_guaranteeuse) of bills and credit limits, and what guarantee contracts still
 * cover.
 */
public class GuaranteeUseHelper {

    private static final Map<String, String> BIZ_PROPS = new HashMap<>();

    static {
        BIZ_PROPS.put("head_creditlimit", "creditlimit");
        BIZ_PROPS.put("entry_creditlimit", "entrycreditlimit");
        BIZ_PROPS.put("bizamount", "amount");
        BIZ_PROPS.put("bizcurrency", "currency");
        BIZ_PROPS.put("debtor", "org");
    }

    /** The bill's field for a logical name such as head_creditlimit, bizamount or debtor. */
    public static String getBizPropName(String entityName, String prop) {
        return BIZ_PROPS.get(prop);
    }

    /**
     * The creditor and amount a bank-synchronized credit limit (synccreditlimit) brings; empty
     * when the bill carries none.
     */
    public static Map<String, Object> getBankSyncMap(String entityName, IDataModel model, int rowIdx) {
        Map<String, Object> map = new HashMap<>();
        if (model.getProperty("synccreditlimit") == null || model.getValue("synccreditlimit") == null) {
            return map;
        }
        Object creditor = model.getValue("creditor");
        map.put("gcreditortype", model.getValue("creditortype"));
        map.put("gcreditor", creditor instanceof DynamicObject ? ((DynamicObject) creditor).getPkValue() : creditor);
        map.put("gcreditortext", model.getValue("creditortext"));
        map.put("gsrcbizamount", model.getValue("syncdrawamount"));
        return map;
    }

    /** The guarantee records of a credit limit, of the debtor org when one is given. */
    public static DynamicObjectCollection getGuaconBills(Long creditLimitId, Long orgId) {
        QFilter filter = new QFilter("gsrcbillid", "=", creditLimitId);
        if (orgId != null && orgId != 0L) {
            filter.and("gdebtorg", "=", orgId);
        }
        return QueryServiceHelper.query("gm_guaranteeuse", "gcontract,gratio,gcomment,gcontract.currency", filter.toArray());
    }

    /** Each contract's amount less what audited guarantee use already holds on it. */
    public static Map<Long, BigDecimal> getGContractAvailableDutyAmt(List<Long> gcIds, List<Long> debtOrgIds) {
        Map<Long, BigDecimal> available = new HashMap<>();
        for (DynamicObject contract : QueryServiceHelper.query("gm_guaranteecontract", "id,amount",
                new QFilter("id", "in", gcIds).toArray())) {
            BigDecimal amount = (BigDecimal) contract.get("amount");
            QFilter used = new QFilter("gcontract", "=", contract.get("id")).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            for (DynamicObject use : QueryServiceHelper.query("gm_guaranteeuse", "gdebtbalance,gexchrate", used.toArray())) {
                amount = amount.subtract(use.getBigDecimal("gdebtbalance").multiply(use.getBigDecimal("gexchrate")));
            }
            available.put((Long) contract.get("id"), amount);
        }
        return available;
    }
}
