package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Surety (margin) bills (fbd_suretybill) of business bills.
 */
public class SuretyHelper {

    /** Bill types that take a single surety. */
    private static final List<String> SINGLE_SURETY = Arrays.asList("cdm_payablebill", "lc_lettercredit", "lc_lettercredit_init");

    /** The bill's field for a logical name such as org; null when the bill has none. */
    public static String getBizPropName(String entityName, String prop) {
        return EntityMetadataCache.getDataEntityType(entityName).getProperty(prop) == null ? null : prop;
    }

    public static boolean isAllowMultipleSurety(String entityName) {
        return !SINGLE_SURETY.contains(entityName);
    }

    /** The audited surety bills linked to the debt bill. */
    public static DynamicObject[] loadSuretyBillsByDebit(Long debtBillId) {
        QFilter filter = new QFilter("entry.debtbillid", "=", debtBillId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return TmcDataServiceHelper.load("fbd_suretybill", "id", filter.toArray());
    }
}
