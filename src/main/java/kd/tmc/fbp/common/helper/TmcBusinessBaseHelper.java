package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Bill forms, exchange tables and rates, and internal orgs of business partners.
 */
public class TmcBusinessBaseHelper {

    /** The bill entity behind a form id, which may be a layout of it. */
    public static String getBillFormId(String formId) {
        try {
            return EntityMetadataCache.getDataEntityType(formId).getName();
        } catch (IllegalArgumentException e) {
            return formId;
        }
    }

    /** No bill here narrows its fee bills to inner orgs. */
    public static QFilter getCfmInnerOrgQfilter(String entityName) {
        return null;
    }

    /** The exchange table the org keeps in its cashier initialization (cas_init), or null. */
    public static Long getExchageTableId(Long orgId) {
        DynamicObject init = QueryServiceHelper.queryOne("cas_init", "exratetable", new QFilter("org", "=", orgId).toArray());
        return init == null ? null : (Long) init.get("exratetable");
    }

    public static BigDecimal getExchangeRate(Long srcCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        Long tableId = getExchageTableId(orgId);
        return tableId == null ? null : BaseDataServiceHelper.getExchangeRate(tableId, srcCurrencyId, targetCurrencyId, date);
    }

    /** The internal org a supplier or customer stands for, or null. */
    public static DynamicObject getInternalOrg(DynamicObject partner) {
        return partner.containsProperty("internal_company") ? partner.getDynamicObject("internal_company") : null;
    }
}
